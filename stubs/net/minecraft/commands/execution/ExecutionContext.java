// Stand-in for Minecraft's net.minecraft.commands.execution.ExecutionContext (a queue of command runs); not the game's code.
package net.minecraft.commands.execution;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.brigadier.context.ContextChain;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * Runs are queued, then run in order by {@link #runCommandQueue}. A run tells each source's own
 * callback how its command ended, and the run's callback the total result. A syntax failure is
 * reported to the source; any other exception leaves the queue to the caller.
 */
public class ExecutionContext<T> {
    private final Deque<Runnable> queue = new ArrayDeque<>();

    public static <T> void queueInitialCommandExecution(ExecutionContext<T> context, String command,
            ContextChain<T> chain, T source, CommandResultCallback callback) {
        context.queue.add(() -> {
            try {
                int result = chain.executeAll(source, (ran, success, value) -> {
                    if (ran.getSource() instanceof CommandSourceStack stack) {
                        stack.callback().onResult(success, value);
                    }
                });
                callback.onResult(true, result);
            } catch (CommandSyntaxException failure) {
                if (source instanceof CommandSourceStack stack) {
                    stack.sendFailure(Component.literal(failure.getMessage()));
                }
                callback.onResult(false, 0);
            }
        });
    }

    public void runCommandQueue() {
        Runnable next;
        while ((next = queue.poll()) != null) {
            next.run();
        }
    }
}
