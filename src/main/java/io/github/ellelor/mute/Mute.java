/*
 * Blocks chat from muted players on a NeoForge server and adds operator-only /mute and /unmute
 * commands on top of a single MutedPlayersManager. The constructor registers this instance on the
 * event bus. On server start it gives the manager the server and loads saved mutes, and on stop it
 * closes the manager. Each chat event is checked against the manager and cancelled for muted
 * senders. The commands resolve the target by name, check the duration argument, then hand off to
 * the manager, which stores the mute, notifies the player and saves the file.
 */
package io.github.ellelor.mute;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

@Mod("mute")
public final class Mute {
    public static final String MOD_ID = "mute";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One manager per mod instance, so its mute map and scheduler last across server starts in the
     * same process.
     */
    public final MutedPlayersManager mutedPlayers = new MutedPlayersManager();

    public Mute() {
        // The object itself is registered, not the class, because the handlers below are instance
        // methods that use mutedPlayers.
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * The red style is set on the prefix literal; the appended component inherits it unless it
     * sets its own style, so the whole notice shows red.
     */
    public static Component prefixRed(Component inner) {
        return Component.literal("[Mute] ").withStyle(ChatFormatting.RED).append(inner);
    }

    public static Component prefix(Component inner) {
        return Component.literal("[Mute] ").append(inner);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // The server is set before loading so expiry tasks scheduled during the load can pass
        // their unmute to the server thread.
        mutedPlayers.setServer(event.getServer());
        mutedPlayers.loadConfig();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        mutedPlayers.close();
    }

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // Operators at permission level 4 are never treated as muted, and entries past their
        // expiry count as unmuted even if their task has not run yet.
        if (mutedPlayers.isPlayerMuted(player)) {
            // Cancelling stops the message from being broadcast; only the sender is shown the
            // notice with minutes left and the reason.
            event.setCanceled(true);
            player.sendSystemMessage(prefixRed(mutedPlayers.mutedMessage(player)));
        }
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        // The command takes the form /mute <player> [time] [reason]. Without a time it mutes with
        // "infinite", and without a reason it uses "None". The time is a single word, while the
        // reason is greedy and takes the rest of the line, spaces included.
        dispatcher.register(Commands.literal("mute")
                .requires(src -> src.hasPermission(4))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PLAYER_SUGGESTIONS)
                        .executes(ctx -> mute(ctx, "infinite", "None"))
                        .then(Commands.argument("time", StringArgumentType.word())
                                .suggests(TIME_SUGGESTIONS)
                                .executes(ctx -> mute(ctx, ctx.getArgument("time", String.class), "None"))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> mute(ctx, ctx.getArgument("time", String.class), ctx.getArgument("reason", String.class))))))
        );

        // Takes the same one-word player argument and permission level 4 as /mute.
        dispatcher.register(Commands.literal("unmute")
                .requires(src -> src.hasPermission(4))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PLAYER_SUGGESTIONS)
                        .executes(this::unmute))
        );
    }

    /**
     * Built on each request from the players online at that moment, sorted by name.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYER_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.suggest(
                    context.getSource().getServer().getPlayerList().getPlayers().stream()
                            .map(p -> p.getGameProfile().getName())
                            .sorted(),
                    builder
            );

    /**
     * Only "infinite" is offered, but any positive whole number of minutes is also accepted.
     */
    private static final SuggestionProvider<CommandSourceStack> TIME_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.suggest(List.of("infinite"), builder);

    /**
     * Returns 1 on success and 0 on any failure, as the Brigadier command result.
     */
    private int mute(CommandContext<CommandSourceStack> ctx, String time, String reason) {
        CommandSourceStack source = ctx.getSource();
        String targetName = ctx.getArgument("player", String.class);
        // The name is looked up only among online players, so the target must be connected.
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(targetName);
        if (target == null) {
            source.sendFailure(prefixRed(Component.translatable(
                    "mute.message.player_not_found",
                    targetName)));
            return 0;
        }

        // Validate time parameter: must be "infinite" or a positive integer (minutes)
        if (!"infinite".equalsIgnoreCase(time)) {
            long minutes;
            try {
                // Decimals such as "1.5" and numbers outside the long range throw here, and words
                // such as "abc" do too; all are reported as argument errors.
                minutes = Long.parseLong(time);
            } catch (NumberFormatException ex) {
                source.sendFailure(prefixRed(Component.translatable(
                        "mute.message.argument_error",
                        time)));
                return 0;
            }
            // "0" or "-5" parse fine but are rejected here with the same message as non-numeric
            // input.
            if (minutes <= 0) {
                source.sendFailure(prefixRed(Component.translatable(
                        "mute.message.argument_error",
                        time)));
                return 0;
            }
        }

        // The checks above make sure the manager's own Long.parseLong cannot throw on this path.
        mutedPlayers.mutePlayer(target, time, reason);
        // Passing true also broadcasts the feedback to other operators and the server log; the
        // supplier builds the message only when it is needed.
        source.sendSuccess(() -> prefix(Component.translatable("mute.command.mute_success", target.getGameProfile().getName())), true);
        return 1;
    }

    private int unmute(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String targetName = ctx.getArgument("player", String.class);
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(targetName);
        if (target == null) {
            source.sendFailure(prefixRed(Component.translatable(
                    "mute.message.player_not_found",
                    targetName)));
            return 0;
        }
        // The manager returns quietly if the player had no mute, and success is reported either
        // way.
        mutedPlayers.unmutePlayer(target);
        source.sendSuccess(() -> prefix(Component.translatable("mute.command.unmute_success", target.getGameProfile().getName())), true);
        return 1;
    }
}
