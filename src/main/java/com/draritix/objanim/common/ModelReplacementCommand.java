/*
 * Registers an /objanim command tree and routes each subcommand to a handler that reports progress
 * and outcome in chat. reload and status work through ModelReplacementRegistry, while apply-all,
 * undo and clear-all call ApplyToAllManager and turn its ApplyResult into a success or failure
 * message. Every handler catches any exception, reports its message and returns 0; on success it
 * returns 1, which becomes the command's result for Brigadier.
 */
package com.draritix.objanim.common;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Commands for managing model replacements and Apply All/Undo functionality
 */
public class ModelReplacementCommand {

    /**
     * The permission check sits on the root literal, so a source without gamemaster level cannot
     * run any subcommand. The two model arguments are child nodes of their literals, so "apply" or
     * "undo" typed without a model name matches no executable node.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // StringArgumentType.string() takes either one unquoted word or a quoted string; a key
        // such as minecraft:cow contains a colon, which Brigadier does not allow in an unquoted
        // word, so it must be typed in quotes.
        dispatcher.register(
            Commands.literal("objanim")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS)) // Server ops only
                .then(
                    Commands.literal("reload")
                        .executes(ModelReplacementCommand::reloadReplacements)
                )
                .then(
                    Commands.literal("apply")
                        .then(
                            Commands.argument("model", StringArgumentType.string())
                                .executes(ModelReplacementCommand::applyModel)
                        )
                )
                .then(
                    Commands.literal("apply-all")
                        .executes(ModelReplacementCommand::applyAllModels)
                )
                .then(
                    Commands.literal("undo")
                        .then(
                            Commands.argument("model", StringArgumentType.string())
                                .executes(ModelReplacementCommand::undoModel)
                        )
                )
                .then(
                    Commands.literal("clear-all")
                        .executes(ModelReplacementCommand::clearAllApplications)
                )
                .then(
                    Commands.literal("status")
                        .executes(ModelReplacementCommand::showStatus)
                )
        );
    }

    /**
     * The progress line is sent before the reload runs, so a reload that throws leaves the user
     * with the progress line followed by the failure line. The false flag keeps the feedback from
     * being broadcast to other operators.
     */
    private static int reloadReplacements(CommandContext<CommandSourceStack> context) {
        try {
            context.getSource().sendSuccess(() -> 
                Component.literal("Reloading model replacements..."), false);
            
            ModelReplacementRegistry.getInstance().reload();
            
            context.getSource().sendSuccess(() -> 
                Component.literal("✅ Model replacements reloaded successfully"), false);
            
            return 1;
        } catch (Exception e) {
            // getMessage() can be null, in which case the text ends in "null".
            context.getSource().sendFailure(Component.literal("❌ Failed to reload replacements: " + e.getMessage()));
            return 0;
        }
    }

    private static int applyModel(CommandContext<CommandSourceStack> context) {
        try {
            // The name must match the argument declared in register; Brigadier throws
            // IllegalArgumentException for an unknown argument name, which the catch below would
            // report.
            String modelName = StringArgumentType.getString(context, "model");
            
            context.getSource().sendSuccess(() -> 
                Component.literal("Applying model '" + modelName + "' to all matching targets..."), false);
            
            // Apply functions have been removed - model configs now stored in individual JSON files
            context.getSource().sendFailure(Component.literal("❌ Apply functions have been removed - model configs are auto-saved to individual JSON files"));
            return 0;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("❌ Failed to apply model: " + e.getMessage()));
            return 0;
        }
    }

    private static int applyAllModels(CommandContext<CommandSourceStack> context) {
        try {
            context.getSource().sendSuccess(() -> 
                Component.literal("Applying ALL models to their respective targets..."), false);
            
            // The manager does the work; this method only relays the outcome, using result.success
            // to choose both the message channel and the return code.
            ApplyToAllManager.ApplyResult result = ApplyToAllManager.getInstance().applyAllModels();
            
            if (result.success) {
                context.getSource().sendSuccess(() -> 
                    Component.literal("✅ " + result.message), false);
                return 1;
            } else {
                // A failed ApplyResult is reported through sendFailure with its own message rather
                // than thrown, so the catch block only sees unexpected exceptions.
                context.getSource().sendFailure(Component.literal("❌ " + result.message));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("❌ Failed to apply all models: " + e.getMessage()));
            return 0;
        }
    }

    private static int undoModel(CommandContext<CommandSourceStack> context) {
        try {
            String modelName = StringArgumentType.getString(context, "model");
            
            context.getSource().sendSuccess(() -> 
                Component.literal("Undoing applications for model '" + modelName + "'..."), false);
            
            // The raw argument text is passed on unchanged, so its exact spelling, quotes aside,
            // is what the manager looks up.
            ApplyToAllManager.ApplyResult result = ApplyToAllManager.getInstance().undoApply(modelName);
            
            if (result.success) {
                context.getSource().sendSuccess(() -> 
                    Component.literal("✅ " + result.message), false);
                return 1;
            } else {
                context.getSource().sendFailure(Component.literal("❌ " + result.message));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("❌ Failed to undo model: " + e.getMessage()));
            return 0;
        }
    }

    private static int clearAllApplications(CommandContext<CommandSourceStack> context) {
        try {
            context.getSource().sendSuccess(() -> 
                Component.literal("Clearing ALL model applications..."), false);
            
            // Same relay pattern as apply-all: the manager's flag decides whether the user sees a
            // check mark or a cross and whether 1 or 0 is returned.
            ApplyToAllManager.ApplyResult result = ApplyToAllManager.getInstance().clearAll();
            
            if (result.success) {
                context.getSource().sendSuccess(() -> 
                    Component.literal("✅ " + result.message), false);
                return 1;
            } else {
                context.getSource().sendFailure(Component.literal("❌ " + result.message));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("❌ Failed to clear applications: " + e.getMessage()));
            return 0;
        }
    }

    private static int showStatus(CommandContext<CommandSourceStack> context) {
        try {
            // The registry is fetched once and reused for the statistics text and for all three
            // counts below.
            ModelReplacementRegistry registry = ModelReplacementRegistry.getInstance();
            String stats = registry.getStatistics();
            
            context.getSource().sendSuccess(() -> 
                Component.literal("📊 " + stats), false);
            
            context.getSource().sendSuccess(() -> 
                Component.literal("📋 No active applications (Apply functions removed)"), false);
            
            // Only entity, block and item replacement collections are counted; the line below
            // reports exactly these three sizes. Example: 3 entities, 0 blocks and 2 items prints
            // "3 entities, 0 blocks, 2 items".
            int entityCount = registry.getAllEntityReplacements().size();
            int blockCount = registry.getAllBlockReplacements().size();
            int itemCount = registry.getAllItemReplacements().size();
            
            context.getSource().sendSuccess(() -> 
                Component.literal("🎯 Available models: " + entityCount + " entities, " + blockCount + " blocks, " + itemCount + " items"), false);
            
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("❌ Failed to show status: " + e.getMessage()));
            return 0;
        }
    }
}
