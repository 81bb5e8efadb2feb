// Stand-in for Brigadier's com.mojang.brigadier.context.ContextChain; not the library's code.
package com.mojang.brigadier.context;

import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.ResultConsumer;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A parsed command as its redirect stages followed by the stage that runs the command. */
public class ContextChain<S> {
    private final List<CommandContext<S>> modifiers;
    private final CommandContext<S> executable;

    public ContextChain(List<CommandContext<S>> modifiers, CommandContext<S> executable) {
        if (executable.getCommand() == null) throw new IllegalArgumentException("Last command in chain must be executable");
        this.modifiers = modifiers;
        this.executable = executable;
    }

    /** Empty when the last stage has no command, i.e. the input stopped at a node that does not run. */
    public static <S> Optional<ContextChain<S>> tryFlatten(CommandContext<S> rootContext) {
        List<CommandContext<S>> modifiers = new ArrayList<>();
        CommandContext<S> stage = rootContext;
        while (stage.getChild() != null) {
            modifiers.add(stage);
            stage = stage.getChild();
        }
        return stage.getCommand() == null ? Optional.empty() : Optional.of(new ContextChain<>(modifiers, stage));
    }

    /** The first stage: where the command starts. */
    public CommandContext<S> getTopContext() {
        return modifiers.isEmpty() ? executable : modifiers.get(0);
    }

    /**
     * Runs the redirect stages for every source they give, then the command for each resulting
     * source, and returns the sum of the results. Once a stage forks, failures of single sources
     * are only reported to {@code consumer} and each successful run counts one; before that a
     * failure is thrown.
     */
    public int executeAll(S source, ResultConsumer<S> consumer) throws CommandSyntaxException {
        List<S> sources = List.of(source);
        boolean forked = false;
        for (CommandContext<S> stage : modifiers) {
            forked |= stage.isForked();
            RedirectModifier<S> modifier = stage.getRedirectModifier();
            if (modifier == null) continue;
            List<S> next = new ArrayList<>();
            for (S current : sources) {
                CommandContext<S> context = stage.copyFor(current);
                try {
                    next.addAll(modifier.apply(context));
                } catch (CommandSyntaxException failure) {
                    consumer.onCommandComplete(context, false, 0);
                    if (!forked) throw failure;
                }
            }
            if (next.isEmpty()) return 0;
            sources = next;
        }
        int total = 0;
        for (S current : sources) {
            CommandContext<S> context = executable.copyFor(current);
            try {
                int result = executable.getCommand().run(context);
                consumer.onCommandComplete(context, true, result);
                total += forked ? 1 : result;
            } catch (CommandSyntaxException failure) {
                consumer.onCommandComplete(context, false, 0);
                if (!forked) throw failure;
            }
        }
        return total;
    }
}
