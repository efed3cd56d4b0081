// Stand-in for Brigadier, which no registry here serves: a cursor over a typed command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Reads up to the next space or the end of the line. */
    public String readWord() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        if (cursor == start) throw new CommandSyntaxException("Expected a value at position " + start);
        return string.substring(start, cursor);
    }

    /** Reads a word, or a "quoted phrase" in which \" and \\ stand for " and \. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"') return readWord();
        StringBuilder result = new StringBuilder();
        for (cursor++; canRead(); cursor++) {
            char c = peek();
            if (c == '"') {
                cursor++;
                return result.toString();
            }
            if (c == '\\' && cursor + 1 < string.length()) c = string.charAt(++cursor);
            result.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
