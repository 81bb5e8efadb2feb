// Stand-in for Fabric's server launcher: loads the mods, runs their main entrypoints and drives the stand-in server.
package net.fabricmc.loader.launch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.server.MinecraftServer;

/**
 * Started with the Mixin agent: applies every mixin, runs the mods' {@code main} entrypoints, starts the
 * server on {@code ./world}, ticks it twenty times a second and runs each line of standard input as a
 * console command. {@code stop} or the end of input stops the server.
 */
public final class ServerLauncher {
    private static final String STOP = "stop";

    private ServerLauncher() {
    }

    public static void main(String[] arguments) throws Exception {
        MixinAgent.applyAll();
        for (EntrypointContainer<ModInitializer> mod : FabricLoader.getInstance()
                .getEntrypointContainers("main", ModInitializer.class)) {
            mod.getEntrypoint().onInitialize();
        }
        MinecraftServer server = new MinecraftServer(Path.of("world"));
        server.start();
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) console.add(line.strip());
            } catch (Exception ignored) {
                // A closed input ends the console like the end of input.
            }
            console.add(STOP);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            server.tickServer(() -> System.nanoTime() < next);
            String command = console.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (STOP.equals(command)) break;
            if (command != null && !command.isEmpty()) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
            }
        }
        server.stopServer();
        System.exit(0);
    }
}
