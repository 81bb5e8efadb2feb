// Stand-in for Brigadier's com.mojang.brigadier.context.StringRange; not the library's code.
package com.mojang.brigadier.context;

/** A span of the input, start inclusive, end exclusive. */
public class StringRange {
    /**
     * Here equal ranges hash equally too, but the value differs from Brigadier, whose hashCode is
     * Objects.hash(start, end).
     */
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static StringRange at(int position) {
        return new StringRange(position, position);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    /** The smallest range covering both. */
    public static StringRange encompassing(StringRange a, StringRange b) {
        return new StringRange(Math.min(a.start, b.start), Math.max(a.end, b.end));
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Brigadier also has get(ImmutableStringReader); this stub only takes a String.
     */
    public String get(String input) {
        return input.substring(start, end);
    }

    public boolean isEmpty() {
        return start == end;
    }

    public int getLength() {
        return end - start;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringRange range && range.start == start && range.end == end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return "StringRange{start=" + start + ", end=" + end + "}";
    }
}
