/*
 * Keeps the muted players keyed by UUID, copies them to a pretty-printed JSON file in the config
 * directory, and lifts timed mutes when they expire. Each entry holds the player name, the reason
 * and an absolute expiry in epoch milliseconds, or -1 for no expiry. Every mute or unmute rewrites
 * the whole file, and loadConfig rebuilds the map from it, dropping expired entries and scheduling
 * the rest. Expiry tasks run on one scheduler thread and hand the unmute to the server thread once
 * a server is set. Close drops pending tasks, so setServer and loadConfig must run again to bring
 * timed expiry back.
 */
package io.github.ellelor.mute;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

public class MutedPlayersManager {
    /**
     * Real expiry times are epoch milliseconds, so the -1 marker stands for a mute with no end.
     */
    private static final long INFINITE = -1L;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Path configFile;
    /**
     * The map is concurrent because it is read on the server thread and may be changed on the
     * scheduler thread when no server is set.
     */
    private final Map<UUID, Entry> muted = new ConcurrentHashMap<>();
    /**
     * Not final, because close swaps in a new scheduler.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Volatile so the scheduler thread sees the server set on the startup thread.
     */
    private volatile MinecraftServer server;

    public MutedPlayersManager() {
        this.configFile = FMLPaths.CONFIGDIR.get().resolve("mute-muted_players.json");
    }

    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    public synchronized void loadConfig() {
        // The map is cleared before the file check, so a reload drops old entries and a missing
        // file leaves no mutes.
        muted.clear();
        if (!Files.exists(configFile)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            Type type = new TypeToken<Map<String, Entry>>() {
            }.getType();
            // Gson returns null for an empty file, which is treated as having no mutes.
            Map<String, Entry> saved = gson.fromJson(reader, type);
            if (saved == null) {
                return;
            }
            long now = System.currentTimeMillis();
            for (var e : saved.entrySet()) {
                UUID uuid;
                try {
                    // Keys that are not valid UUID strings are skipped, not treated as an error.
                    uuid = UUID.fromString(e.getKey());
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                Entry entry = e.getValue();
                // Entries already past their expiry are dropped; for example, an expiry of 1000
                // loaded at now 2000 is skipped.
                if (entry.time != INFINITE && entry.time <= now) {
                    continue;
                }
                muted.put(uuid, entry);
                if (entry.time != INFINITE) {
                    // The delay is the time left; for example, an expiry 90 s after now schedules
                    // the task in 90000 ms.
                    scheduleUnmute(uuid, entry, entry.time - now);
                }
            }
        } catch (Exception ex) {
            // Malformed JSON or a read error is only logged, and entries added before the failure
            // stay in the map.
            Mute.LOGGER.error("Failed to load muted players config", ex);
        }
    }

    /**
     * Synchronized so writes from the server and scheduler threads do not interleave. UUID keys
     * are written as their string form, which loadConfig parses back.
     */
    private synchronized void saveConfig() {
        try {
            Path parent = configFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (Writer writer = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
                gson.toJson(muted, writer);
            }
        } catch (IOException ex) {
            Mute.LOGGER.error("Failed to save muted players config", ex);
        }
    }

    private void scheduleUnmute(UUID uuid, Entry entry, long delayMillis) {
        scheduler.schedule(() -> {
            if (server != null) {
                server.execute(() -> unmuteIfCurrent(uuid, entry));
            } else {
                unmuteIfCurrent(uuid, entry);
            }
        }, Math.max(delayMillis, 1L), TimeUnit.MILLISECONDS);
    }

    // Skips the unmute when the mute this task belongs to has since been replaced or lifted
    private void unmuteIfCurrent(UUID uuid, Entry entry) {
        // Entries are compared by reference, so after a 10-minute mute is replaced by a 30-minute
        // one, the old task finds a different entry and does nothing.
        if (muted.get(uuid) == entry) {
            unmutePlayer(uuid, true);
        }
    }

    public boolean isPlayerMuted(ServerPlayer player) {
        if (player.hasPermissions(4)) {
            return false;
        }
        Entry entry = muted.get(player.getUUID());
        if (entry == null) {
            return false;
        }
        return entry.time == INFINITE || entry.time > System.currentTimeMillis();
    }

    public void mutePlayer(ServerPlayer player, String time, String reason) {
        UUID uuid = player.getUUID();
        Entry entry = new Entry();
        entry.name = player.getGameProfile().getName();
        entry.reason = reason == null ? "None" : reason;
        if ("infinite".equalsIgnoreCase(time)) {
            entry.time = INFINITE;
        } else {
            // The time is expected to be checked already; a bad value throws here before the map
            // is changed.
            long minutes = Long.parseLong(time);
            // For example, "15" gives an expiry of now + 900000 ms.
            entry.time = System.currentTimeMillis() + minutes * 60_000L;
        }
        // Replacing an existing entry leaves its old task running, and that task finds a different
        // entry and does nothing.
        muted.put(uuid, entry);
        if (entry.time != INFINITE) {
            scheduleUnmute(uuid, entry, entry.time - System.currentTimeMillis());
        }
        // This runs after the put because mutedMessage reads the entry from the map.
        player.sendSystemMessage(Mute.prefixRed(mutedMessage(player)));
        saveConfig();
    }

    public Component mutedMessage(ServerPlayer player) {
        Entry entry = muted.get(player.getUUID());
        if (entry == null) {
            return Component.empty();
        }
        if (entry.time == INFINITE) {
            return Component.translatable("mute.message.muted", "infinite", entry.reason);
        }
        // Partial minutes round up: 61 s left shows 2, and a fresh 15-minute mute shows 15.
        long minutesLeft = (long) Math.ceil((entry.time - System.currentTimeMillis()) / 60_000.0);
        return Component.translatable("mute.message.muted", String.valueOf(minutesLeft), entry.reason);
    }

    public void unmutePlayer(ServerPlayer player) {
        unmutePlayer(player.getUUID(), true);
    }

    private void unmutePlayer(UUID uuid, boolean notify) {
        // When there was no entry, nothing is sent and the file is not rewritten.
        if (muted.remove(uuid) == null) {
            return;
        }
        if (notify && server != null) {
            // Only a player who is online gets the unmuted notice.
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p != null) {
                p.sendSystemMessage(Mute.prefixRed(Component.translatable("mute.message.unmuted")));
            }
        }
        saveConfig();
    }

    public void close() {
        // Pending expiry tasks are discarded. Expiry times stay in the file and are rescheduled on
        // the next load, on a fresh scheduler, as a new server may start in this process.
        scheduler.shutdownNow();
        // A new scheduler keeps the manager usable for the next server start.
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Gson reads and writes these fields by reflection. The name is stored alongside each entry
     * but lookups use only the UUID key.
     */
    private static class Entry {
        String name;
        long time;
        String reason;
    }
}
