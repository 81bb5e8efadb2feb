// Stand-in for Brigadier's com.mojang.brigadier.context.ParsedArgument; not the library's code.
package com.mojang.brigadier.context;

/** The value an argument node parsed, with the span of input it came from. */
public class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
