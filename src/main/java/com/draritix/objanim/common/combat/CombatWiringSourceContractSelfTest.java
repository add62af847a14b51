package com.draritix.objanim.common.combat;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Source contract for the combat wiring, checked by reading the source files.
 *
 * <p>These assertions pin the parts that a later edit could silently undo without any test
 * noticing:</p>
 *
 * <ul>
 *   <li>the mixin that blocked eating with a sword is absent,</li>
 *   <li>sword blocking still runs off the clash key rather than off item use,</li>
 *   <li>attacking cancels an active grapple pull, and</li>
 *   <li>every combat payload is actually registered on the wire.</li>
 * </ul>
 */
public final class CombatWiringSourceContractSelfTest {

    private CombatWiringSourceContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // Paths are relative to the working directory, so this must run from the project root. A
        // missing file throws before any check runs.
        Path root = Path.of("src/main/java/com/draritix/objanim");
        String mixinConfig = Files.readString(Path.of("src/main/resources/objanim.mixins.json"));
        String registry = Files.readString(root.resolve("network/NetworkRegistry.java"));
        String footing = Files.readString(root.resolve("common/combat/FootingEvents.java"));
        String parry = Files.readString(root.resolve("common/combat/ParryEvents.java"));
        String piercer = Files.readString(root.resolve("common/combat/TerrainPiercer.java"));
        String swordEvents = Files.readString(root.resolve("common/combat/SwordBlockEvents.java"));
        String clashInput = Files.readString(root.resolve("client/combat/ClashInput.java"));

        // the block mixin blocked eating too; nothing may put it back
        require(!Files.exists(root.resolve("mixin/SwordBlockMixin.java")),
                "SwordBlockMixin is back. Hooking Item#use for swords blocks the off hand: with a sword "
                        + "equipped the player can no longer eat, drink or throw");
        // Plain substring match: any mention of the name in the mixin config fails, even outside
        // the mixin list.
        require(!mixinConfig.contains("SwordBlockMixin"),
                "objanim.mixins.json still lists SwordBlockMixin");
        require(swordEvents.contains("SwordGuardState.isGuarding("),
                "sword blocking no longer reads the dedicated guard state; if it went back to "
                        + "player.isUsingItem() it is competing with item use again");
        require(!swordEvents.contains("player.isUsingItem()"),
                "sword blocking is keyed off item use again, which breaks eating mid fight");
        require(clashInput.contains("GUARD_HOLD") && clashInput.contains("GUARD_RELEASE"),
                "the clash key no longer carries the sword guard; there is nothing left to raise "
                        + "a sword with");

        // payload ids only travel if the type is registered
        for (String payload : new String[]{"ShockwavePacket", "ParryResultPacket", "PiercingBoltPacket",
                "DodgeRollPacket"}) {
            // Matches the text PayloadName.TYPE anywhere in NetworkRegistry.java.
            require(registry.contains(payload + ".TYPE"),
                    payload + " is not registered in NetworkRegistry");
        }

        // identity alone breaks modded shields; the ability is the real test, and a raised shield
        // must never be double-blocked
        require(swordEvents.contains("ItemAbilities.SHIELD_BLOCK"),
                "the shield check uses item identity instead of the SHIELD_BLOCK ability; modded "
                        + "shields would be ignored");
        require(swordEvents.contains("player.isBlocking()"),
                "sword blocking no longer yields to a raised shield and would double-block");

        // the creative tab block has to sit BEFORE the CLIENT_SAFE_BOOT early return, or the
        // combat items vanish from the menu whenever that gate is on
        String clientBus = Files.readString(root.resolve("client/ClientModBus.java"));
        int combatTab = clientBus.indexOf("CreativeModeTabs.COMBAT");
        int safeBootReturn = clientBus.indexOf("if (CLIENT_SAFE_BOOT) return;");
        // indexOf gives -1 when the text is absent. The two > 0 checks reject that before the
        // order comparison below, which would otherwise pass with -1.
        require(combatTab > 0, "the combat creative tab block is gone");
        require(safeBootReturn > 0, "the CLIENT_SAFE_BOOT gate moved or was renamed");
        // Compares first occurrences only.
        require(combatTab < safeBootReturn,
                "the combat creative tab block sits behind the CLIENT_SAFE_BOOT early return; with "
                        + "safe boot on, none of the combat items reach the menu");
        // Presence anywhere in ClientModBus.java passes; this does not check which tab the item
        // lands in.
        for (String item : new String[]{"SPEAR_ITEM", "SHOCKWAVE_CHARGE_ITEM", "PIERCING_BOLT_ITEM",
                "GRAPPLE_ITEM"}) {
            require(clientBus.contains(item),
                    item + " is not added to any creative tab");
        }

        // attacking must cancel an active grapple pull
        require(footing.contains("GrappleService.cancel(attacker)"),
                "attacking no longer cancels an active grapple pull; the hook becomes a charge attack");
        // the parry pulse keeps its own wave kind so bystanders are not knocked back
        require(parry.contains("ShockwaveKind.PARRY_PULSE"),
                "the parry pulse switched to another wave kind; any kind with knockback would throw "
                        + "bystanders on every successful parry");
        // terrain boring must respect its config switch
        require(piercer.contains("isCombatTerrainPiercingEnabled()"),
                "terrain boring no longer checks its config switch; a server that disabled world "
                        + "damage would still get holes");
        // the bore must keep a step ceiling
        require(piercer.contains("MAX_STEPS"),
                "the bore lost its step ceiling and can stall the server tick on odd terrain");

        // Reached only if every require passed. The first failure throws AssertionError, which
        // ends main and fails the run.
        System.out.println("CombatWiringSourceContractSelfTest: OK");
    }

    private static int countOccurrences(String source, String needle) {
        int count = 0;
        int at = source.indexOf(needle);
        while (at >= 0) {
            count++;
            at = source.indexOf(needle, at + needle.length());
        }
        return count;
    }

    /**
     * Throws directly rather than using assert, so the checks run without the -ea flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
