// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher; not the library's code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ContextChain;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds a command tree; parses input against it, runs parsed commands and suggests completions. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    /** Adds the command to the root (merging with a same-named one) and returns its node in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed command and returns its result.
     *
     * @throws CommandSyntaxException when input is left over (unknown command or bad argument),
     *         when the input stops at a node without a command, or when the command fails
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw (parse.getContext().getRange().isEmpty()
                    ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()).createWithContext(reader);
        }
        var chain = ContextChain.tryFlatten(parse.getContext().build(reader.getString()));
        if (chain.isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        return chain.get().executeAll(parse.getContext().getSource(), (context, success, result) -> {
        });
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(this, source, root, command.getCursor()));
    }

    /**
     * Tries each usable child of {@code node} at the reader's position. Among the branches that
     * parse, the one that reads the whole input wins, then the one with fewest errors. With none,
     * the context so far is returned with the errors of every child.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> branches = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
            } catch (CommandSyntaxException failure) {
                errors.put(child, failure);
                continue;
            }
            context.withCommand(child.getCommand());
            CommandNode<S> redirect = child.getRedirect();
            // A separator followed by more input continues below this node, or at the redirect
            // target as a new stage; a redirect also continues after a bare trailing separator.
            if (!reader.canRead(redirect == null ? 2 : 1)) {
                branches.add(new ParseResults<>(context, reader, Map.of()));
                continue;
            }
            reader.skip();
            if (redirect == null) {
                branches.add(parseNodes(child, reader, context));
                continue;
            }
            ParseResults<S> rest = parseNodes(redirect, reader,
                    new CommandContextBuilder<>(this, source, redirect, reader.getCursor()));
            context.withChild(rest.getContext());
            branches.add(new ParseResults<>(context, rest.getReader(), rest.getExceptions()));
        }
        if (branches.isEmpty()) return new ParseResults<>(contextSoFar, original, errors);
        branches.sort(Comparator.<ParseResults<S>, Boolean>comparing(branch -> branch.getReader().canRead())
                .thenComparingInt(branch -> branch.getExceptions().size()));
        return branches.get(0);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /**
     * Suggestions for the input up to {@code cursor}: the node under the cursor is found in the
     * parsed stages, and every usable child of its parent suggests from the start of that node
     * (or from after the last parsed node).
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> stage = parse.getContext();
        CommandNode<S> parent;
        int start;
        while (true) {
            parent = stage.getRootNode();
            start = stage.getRange().getStart();
            boolean under = false;
            for (ParsedCommandNode<S> parsed : stage.getNodes()) {
                if (cursor <= parsed.getRange().getEnd()) {
                    start = Math.min(parsed.getRange().getStart(), cursor);
                    under = true;
                    break;
                }
                parent = parsed.getNode();
                start = parsed.getRange().getEnd() + 1;
            }
            if (under || stage.getChild() == null || stage.getChild().getRange().getStart() > cursor) break;
            stage = stage.getChild();
        }
        String full = parse.getReader().getString();
        String truncated = full.substring(0, cursor);
        int from = Math.min(start, cursor);
        var context = stage.build(truncated);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(stage.getSource())) continue;
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(truncated, from)));
            } catch (CommandSyntaxException ignored) {
                // A child that cannot suggest here adds nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).handle((done, failure) ->
                Suggestions.merge(full, futures.stream().filter(future -> !future.isCompletedExceptionally())
                        .map(CompletableFuture::join).toList()));
    }

    /** The names from the root down to {@code target}; empty when the node is not in the tree. */
    public Collection<String> getPath(CommandNode<S> target) {
        List<String> path = new ArrayList<>();
        return findPath(root, target, path) ? path : List.of();
    }

    private boolean findPath(CommandNode<S> node, CommandNode<S> target, List<String> path) {
        if (node == target) return true;
        for (CommandNode<S> child : node.getChildren()) {
            path.add(child.getName());
            if (findPath(child, target, path)) return true;
            path.remove(path.size() - 1);
        }
        return false;
    }

    /** The node reached by following {@code path} by name from the root, or null. */
    public CommandNode<S> findNode(Collection<String> path) {
        CommandNode<S> node = root;
        for (String name : path) {
            node = node.getChild(name);
            if (node == null) return null;
        }
        return node;
    }
}
