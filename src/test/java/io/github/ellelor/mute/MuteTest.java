/*
 * Checks the Mute mod end to end: each test loads it into a server rooted at a fresh temporary
 * folder, feeds it console lines, and compares the printed lines and the saved mute file with what
 * is expected. run clears out before each batch, so an assertion sees only the latest batch. uuid
 * finds a player's entry in the file by name.
 */
package io.github.ellelor.mute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs console lines on the stand-in server; out gets what it prints, marked if off its thread. */
public class MuteTest {
    private static final String MUTED = "[Mute] You are muted. Minutes left: ";
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Filled from the server thread and others while the test thread reads it.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();
    private MinecraftServer server;

    private void start(String... lines) {
        server = new MinecraftServer(line -> out.add(Thread.currentThread().getName().equals("Server thread") ? line : "off thread: " + line));
        server.start(Mute.class.getName(), dir.getRoot().toPath());
        run(lines);
    }

    private void run(String... lines) {
        out.clear();
        for (String line : lines) {
            server.console(line);
        }
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private Path file() {
        return dir.getRoot().toPath().resolve("config/mute-muted_players.json");
    }

    private static String uuid(String name) {
        // Its null server is never used, since only the name-based UUID is read.
        return new ServerPlayer(null, name, 0).getUUID().toString();
    }

    @Test
    public void consoleMuteTellsThePlayerAndSavesTheMute() throws Exception {
        long now = System.currentTimeMillis();
        // Muting is checked after a restart cycle, and "mute bob" matches Bob ignoring case.
        start("join Alice", "join Bob", "restart", "mute Alice 5 spamming links", "mute bob");
        assertEquals(List.of("to Alice: " + MUTED + "5. Reason: spamming links", "[Mute] Muted Alice",
                "to Bob: " + MUTED + "infinite. Reason: None", "[Mute] Muted Bob"), out);
        JsonObject alice = JsonParser.parseString(Files.readString(file())).getAsJsonObject().getAsJsonObject(uuid("Alice"));
        // Five minutes is 300,000 ms, allowed 1,000 ms of drift; removing time leaves the rest to
        // compare exactly.
        assertEquals(now + 300_000, alice.remove("time").getAsLong(), 1000);
        assertEquals("{\"name\":\"Alice\",\"reason\":\"spamming links\"}", alice.toString());
    }

    @Test
    public void badMuteArgumentsFailAndMuteNobody() {
        // Each bad line is rejected, so Alice can still chat and no file is written.
        start("join Alice", "mute Nobody", "mute Alice 1.5", "mute Alice 10m", "mute Alice 0", "chat Alice hi");
        String invalid = ": give whole minutes above 0, or infinite";
        assertEquals(List.of("[Mute] Player Nobody is not online", "[Mute] Invalid time 1.5" + invalid,
                "[Mute] Invalid time 10m" + invalid, "[Mute] Invalid time 0" + invalid, "<Alice> hi"), out);
        assertFalse(Files.exists(file()));
    }

    @Test
    public void unmuteLetsThePlayerChatAndForgetsThem() throws Exception {
        start("join Alice", "mute Alice");
        run("unmute Alice", "chat Alice hi", "unmute Nobody");
        assertEquals(List.of("to Alice: [Mute] You are no longer muted", "[Mute] Unmuted Alice", "<Alice> hi",
                "[Mute] Player Nobody is not online"), out);
        assertFalse(Files.readString(file()).contains(uuid("Alice")));
    }

    @Test
    public void onlyMutedPlayersBelowLevelFourAreSilenced() {
        start("join Alice", "join Bob 3", "join Op 4", "mute Alice", "mute Op");
        // Op at level 4 chats although muted, and Bob at level 3 is not offered unmute, so the
        // command is unknown to him.
        run("chat Alice hi", "chat Bob hi", "chat Op hi", "run Bob unmute Alice");
        assertEquals(List.of("to Alice: " + MUTED + "infinite. Reason: None", "<Bob> hi", "<Op> hi",
                "Error: Unknown or incomplete command: unmute Alice"), out);
    }

    @Test
    public void startReadsMutesBackAndTimedOnesLiftOnTheServerThread() throws Exception {
        long now = System.currentTimeMillis();
        Files.createDirectories(file().getParent());
        // The entries are a key that is no UUID, Alice and Bob ending in 3 s, Carol in 90 s with a
        // reason, and Dave already ended.
        Files.writeString(file(), String.format("{'not-a-uuid': {}, '%s': {'time': %d}, '%s': {'time': %d}, '%s': {'time': %d, 'reason': 'flood'},"
                + " '%s': {'time': %d}}", uuid("Alice"), now + 3000, uuid("Bob"), now + 3000, uuid("Carol"), now + 90_000, uuid("Dave"), now - 1));
        // Alice's new mute without time replaces her timed one.
        start("restart", "join Alice", "join Bob", "join Carol", "join Dave", "mute Alice");
        run("chat Carol hi", "chat Dave hi");
        Thread.sleep(Math.max(0, now + 3500 - System.currentTimeMillis()));
        List<String> before = List.copyOf(out);
        run("chat Alice hi", "chat Bob hi");
        // After the 3.5 s wait, Carol's 90 s show as 2 minutes, so part minutes round up; Bob's
        // lift was printed on the server thread.
        assertEquals(List.of("to Carol: " + MUTED + "2. Reason: flood", "<Dave> hi", "to Bob: [Mute] You are no longer muted"), before);
        assertEquals(List.of("to Alice: " + MUTED + "infinite. Reason: None", "<Bob> hi"), out);
        assertFalse(Files.readString(file()).contains(uuid("Bob")));
        server.stop();
        server = null;
        // Default-named pool- executor threads must end within a second of stop.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("pool-")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void playerAndTimeArgumentsSuggest() {
        // Bob joined first yet comes second; "a" finds Alice ignoring case; after a name only
        // infinite is offered.
        start("join Bob", "join Alice", "tab mute ", "tab unmute a", "tab mute Alice ");
        assertEquals(List.of("Alice Bob", "Alice", "infinite"), out);
    }
}
