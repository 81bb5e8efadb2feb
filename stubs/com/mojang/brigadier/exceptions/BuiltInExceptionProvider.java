// Stand-in for Brigadier's com.mojang.brigadier.exceptions.BuiltInExceptionProvider; not the library's code.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/** The errors the reader, the nodes and the dispatcher raise themselves. */
public final class BuiltInExceptionProvider {
    /**
     * Several texts differ from Brigadier, which reads for example "Expected quote to start a
     * string", "Expected integer", "Invalid integer '…'" and "Unknown command".
     */
    private static final SimpleCommandExceptionType EXPECTED_START_OF_QUOTE = simple("Expected a quote to start a string");
    private static final SimpleCommandExceptionType EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    private static final DynamicCommandExceptionType INVALID_ESCAPE = dynamic("Invalid escape sequence in quoted string: \\");
    private static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected an integer");
    private static final DynamicCommandExceptionType INVALID_INT = dynamic("Invalid integer: ");
    private static final SimpleCommandExceptionType EXPECTED_DOUBLE = simple("Expected a number");
    private static final DynamicCommandExceptionType INVALID_DOUBLE = dynamic("Invalid number: ");
    private static final DynamicCommandExceptionType LITERAL_INCORRECT = dynamic("Expected literal ");
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");

    /**
     * In Brigadier, BuiltInExceptionProvider is an interface implemented by BuiltInExceptions,
     * with many more types (bounds, booleans, symbols, dispatcher parse errors) than this final
     * class offers.
     */
    BuiltInExceptionProvider() {
    }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String prefix) {
        return new DynamicCommandExceptionType(value -> new LiteralMessage(prefix + value));
    }

    public SimpleCommandExceptionType readerExpectedStartOfQuote() {
        return EXPECTED_START_OF_QUOTE;
    }

    public SimpleCommandExceptionType readerExpectedEndOfQuote() {
        return EXPECTED_END_OF_QUOTE;
    }

    public DynamicCommandExceptionType readerInvalidEscape() {
        return INVALID_ESCAPE;
    }

    public SimpleCommandExceptionType readerExpectedInt() {
        return EXPECTED_INT;
    }

    public DynamicCommandExceptionType readerInvalidInt() {
        return INVALID_INT;
    }

    public SimpleCommandExceptionType readerExpectedDouble() {
        return EXPECTED_DOUBLE;
    }

    public DynamicCommandExceptionType readerInvalidDouble() {
        return INVALID_DOUBLE;
    }

    public DynamicCommandExceptionType literalIncorrect() {
        return LITERAL_INCORRECT;
    }

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return UNKNOWN_COMMAND;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return UNKNOWN_ARGUMENT;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return EXPECTED_SEPARATOR;
    }
}
