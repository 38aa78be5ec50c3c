// Stand-in for the Minecraft server and the NeoForge loader: one mod, one server thread.
package net.minecraft.server;

import com.google.gson.Gson;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Consumer<String> printer;
    private Object mod;

    public MinecraftServer(Consumer<String> printer) {
        this.printer = printer;
    }

    /** Loads the mod class named by the argument and runs console lines until "stop" or their end. */
    public static void main(String[] args) throws IOException {
        MinecraftServer server = new MinecraftServer(System.out::println);
        server.start(args[0], Path.of(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            server.console(line);
        }
        server.stop();
    }

    /** Loads the mod as the loader does, with gameDir as working directory. */
    public void start(String modClass, Path gameDir) {
        FMLPaths.gameDir = gameDir;
        run(() -> {
            Class<?> type = Class.forName(modClass);
            mod = type.getConstructor().newInstance();
            String lang = "/assets/" + type.getAnnotation(Mod.class).value() + "/lang/en_us.json";
            try (Reader in = new InputStreamReader(type.getResourceAsStream(lang), StandardCharsets.UTF_8)) {
                Component.LANGUAGE.putAll(new Gson().fromJson(in, Map.class));
            }
            // Posts ServerStartingEvent before RegisterCommandsEvent; a real server registers
            // commands first, while its resources load.
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
            return NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        });
    }

    /** Posts ServerStoppingEvent and ends the server thread; the mod leaves the bus with it. */
    public void stop() {
        run(() -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent()));
        NeoForge.EVENT_BUS.unregister(mod);
        thread.shutdown();
    }

    /** Runs one console line (see the README) on the server thread and waits for it. */
    public void console(String line) {
        run(() -> {
            String[] words = line.split(" ", 3);
            try {
                switch (words[0]) {
                    // Joining and leaving post no PlayerLoggedInEvent or PlayerLoggedOutEvent,
                    // which NeoForge fires on a real server.
                    case "join" -> playerList.getPlayers().add(new ServerPlayer(this, words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0));
                    case "leave" -> playerList.getPlayers().remove(player(words[1]));
                    case "chat" -> {
                        if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(player(words[1]))).isCanceled()) {
                            print("<" + words[1] + "> " + words[2]);
                        }
                    }
                    case "restart" -> {
                        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
                        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
                    }
                    case "run" -> dispatcher.execute(words[2], new CommandSourceStack(this, player(words[1])));
                    case "tab" -> print(String.join(" ", dispatcher.getCompletionSuggestions(line.substring(4), new CommandSourceStack(this, null)).list()));
                    default -> dispatcher.execute(line, new CommandSourceStack(this, null));
                }
            } catch (RuntimeException e) {
                print("Error: " + e.getMessage());
            }
            return null;
        });
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void execute(Runnable task) {
        thread.execute(task);
    }

    public void print(String line) {
        printer.accept(line);
    }

    private void run(Callable<?> work) {
        try {
            thread.submit(work).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ServerPlayer player(String name) {
        return Objects.requireNonNull(playerList.getPlayerByName(name), "No player named " + name);
    }
}
