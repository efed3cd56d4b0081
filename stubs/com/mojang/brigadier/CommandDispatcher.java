// Stand-in for Brigadier, which no registry here serves: holds the registered command tree, runs typed
// lines against it and lists the completions of partly typed ones.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs the command of the node where the input ends; arguments are separated by one space. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (node.getChildren().isEmpty()) {
                    throw new CommandSyntaxException("Unexpected input after the command:" + reader.getRemaining());
                }
                reader.skip();
            }
            node = parseChild(node, reader, arguments, source);
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> parseChild(ArgumentBuilder<S, ?> node, StringReader reader,
                                             Map<String, Object> arguments, S source) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // The first child in registration order that parses wins, where Brigadier lets a literal
        // matching the text take precedence over argument siblings.
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                if (child.parse(reader, arguments) && (!reader.canRead() || reader.peek() == ' ')) return child;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        if (error != null) throw error;
        reader.setCursor(start);
        String token = reader.getRemaining().split(" ", 2)[0];
        throw new CommandSyntaxException((node == root ? "Unknown command: " : "Incorrect argument: ") + token);
    }

    /** The completions for the token that the input ends in: matching literal names, or an argument's own. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source)
            throws CommandSyntaxException {
        // Takes the raw line and source, where Brigadier's method of this name takes the
        // ParseResults of an earlier parse.
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (true) {
            int start = reader.getCursor();
            try {
                ArgumentBuilder<S, ?> next = parseChild(node, reader, arguments, source);
                if (reader.canRead()) {
                    reader.skip();
                    node = next;
                    continue;
                }
            } catch (CommandSyntaxException ignored) {
                // the token is still being typed
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            CommandContext<S> context = new CommandContext<>(source, arguments);
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (child.canUse(source)) child.listSuggestions(context, builder);
            }
            return builder.buildFuture();
        }
    }
}
