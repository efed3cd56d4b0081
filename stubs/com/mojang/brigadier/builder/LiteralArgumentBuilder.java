// Stand-in for Brigadier, which no registry here serves: a node matched by its own name.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    public LiteralArgumentBuilder(String literal) {
        super(literal);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        // Matches a bare prefix; Brigadier's literal node also checks that a space or the end
        // follows.
        if (!reader.getRemaining().startsWith(getName())) return false;
        reader.setCursor(reader.getCursor() + getName().length());
        return true;
    }

    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        builder.suggest(getName());
    }
}
