// Stand-in for Minecraft's ServerPlayer, with an offline-mode UUID derived from the name.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerPlayer {
    private final MinecraftServer server;
    private final GameProfile profile;
    private final int level;

    public ServerPlayer(MinecraftServer server, String name, int level) {
        this.server = server;
        this.profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.level = level;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public UUID getUUID() {
        return profile.getId();
    }

    /**
     * Uses the level fixed at construction; Minecraft reads the player's current op level from the
     * server.
     */
    public boolean hasPermissions(int level) {
        return this.level >= level;
    }

    public void sendSystemMessage(Component message) {
        server.print("to " + profile.getName() + ": " + message.getString());
    }
}
