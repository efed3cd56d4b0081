// Stand-in for Brigadier, which no registry here serves: gathers the completions of the token being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> result = new ArrayList<>();

    /** start is where the token being typed begins in input. */
    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start).toLowerCase(Locale.ROOT);
    }

    /** Keeps the text when it begins with what is typed so far. */
    public SuggestionsBuilder suggest(String text) {
        if (text.toLowerCase(Locale.ROOT).startsWith(remaining) && !result.contains(text)) result.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
    }
}
