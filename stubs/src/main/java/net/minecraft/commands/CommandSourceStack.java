// Stand-in for Minecraft's CommandSourceStack: the console (level 4, no player) or a player.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public boolean hasPermission(int level) {
        return player == null ? level <= 4 : player.hasPermissions(level);
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Ignores broadcastToOps; Minecraft can also relay the message to other operators when it is
     * true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        sendFailure(message.get());
    }

    public void sendFailure(Component message) {
        if (player == null) {
            server.print(message.getString());
        } else {
            player.sendSystemMessage(message);
        }
    }
}
