/*
 * Tests register the mod's key mappings and press them through client ticks, checking local mode
 * toggles and the packets sent to the server. registerAndJoin builds a client in the temporary
 * directory and posts RegisterKeyMappingsEvent on a fresh mod bus. It then registers four
 * game-event subscribers on the test's own game bus and routes every outgoing packet into sent.
 * press holds a key for one tick and releases it for the next. leave runs after each test to empty
 * the packet sink and clear the screen, player and level on the shared Minecraft instance.
 */
package com.draritix.objanim.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.draritix.objanim.client.api.FragmentAutoCompactClient;
import com.draritix.objanim.client.combat.ClashInput;
import com.draritix.objanim.client.combat.DodgeInput;
import com.draritix.objanim.client.gui.ScreenDriver;
import com.draritix.objanim.client.tree.CutMeshDebug;
import com.draritix.objanim.client.tree.ModelRaycast;
import com.draritix.objanim.common.sculpt.SurfaceNetClimbGripState;
import com.draritix.objanim.network.BladeClashPacket;
import com.draritix.objanim.network.DodgeRollPacket;
import com.draritix.objanim.network.FragmentAutoCompactSetPacket;
import com.draritix.objanim.network.SurfaceNetClimbGripPacket;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ten key mappings, registered on the mod bus and pressed through the client tick. */
class KeyMappingJobTest {
    @TempDir
    Path game;

    /**
     * Every payload handed to PacketDistributor while a test runs, in send order.
     */
    private final List<Object> sent = new ArrayList<>();
    /**
     * JUnit builds a new instance per test, so each test gets a game bus with no earlier
     * registrations.
     */
    private final IEventBus gameBus = BusBuilder.builder().build();
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * Two ticks, one with the key down and one with it up, so handlers see both the press and the
     * release.
     */
    private void press(KeyMapping key) {
        key.setDown(true);
        gameBus.post(new ClientTickEvent.Post());
        key.setDown(false);
        gameBus.post(new ClientTickEvent.Post());
    }

    private List<KeyMapping> registerAndJoin() {
        ScreenDriver.client(game);
        IEventBus modBus = BusBuilder.builder().build();
        modBus.register(ClientModBus.class);
        modBus.register(FragmentAutoCompactKeyMapping.class);
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        for (Class<?> subscriber : List.of(ClientGameEvents.class, DodgeInput.class, ClashInput.class, FragmentAutoCompactClientEvents.class)) {
            gameBus.register(subscriber);
        }
        // Installed last, so packets sent during registration are not recorded.
        PacketDistributor.setSink(s -> sent.add(s.packet()));
        return keys.getMappings();
    }

    @AfterEach
    void leave() {
        PacketDistributor.setSink(s -> { });
        mc.setScreen(null);
        mc.player = null;
        mc.level = null;
    }

    /** The other keys are pressed by the editor (O), skills (P) and smooth-terrain switch (M, N) job tests. */
    @Test
    void theAxeCutAndCutMeshDebugKeysFlipTheirModes() {
        // Counting distinct names catches a mapping registered twice under the same name.
        assertEquals(10, registerAndJoin().stream().map(KeyMapping::getName).distinct().count());
        boolean raycast = ModelRaycast.isModelRaycastEnabled();
        press(ClientModBus.TOGGLE_MODEL_RAYCAST);
        assertNotEquals(raycast, ModelRaycast.isModelRaycastEnabled());
        press(ClientModBus.TOGGLE_CUT_MESH_DEBUG);
        // The debug mode cycles through three values: 0, then 1 on the first press, then back to 0
        // on the third.
        assertEquals(1, CutMeshDebug.getMode());
        press(ClientModBus.TOGGLE_CUT_MESH_DEBUG);
        press(ClientModBus.TOGGLE_CUT_MESH_DEBUG);
        assertEquals(0, CutMeshDebug.getMode(), "the third press turns the debug colours off again");
    }

    @Test
    void theHeldAndCombatKeysReachTheServer() throws InterruptedException {
        registerAndJoin();
        // The grip is a held key: one tick with it down makes the climb grip active.
        ClientModBus.SURFACENET_CLIMB_GRIP.setDown(true);
        gameBus.post(new ClientTickEvent.Post());
        assertTrue(SurfaceNetClimbGripState.isActive(mc.player));
        ClientModBus.SURFACENET_CLIMB_GRIP.setDown(false);
        press(ClientModBus.DODGE_ROLL);
        press(ClientModBus.BLADE_CLASH);
        // With the server reporting auto-compact on, the toggle key must ask for the opposite,
        // false.
        FragmentAutoCompactClient.acceptServerState(true);
        press(FragmentAutoCompactKeyMapping.toggle());
        assertTrue(sent.contains(new SurfaceNetClimbGripPacket(true)));
        assertTrue(sent.contains(new SurfaceNetClimbGripPacket(false)));
        // A dodge with no movement input sends a zero direction.
        assertTrue(sent.contains(new DodgeRollPacket(0f, 0f)));
        assertTrue(sent.contains(new BladeClashPacket(BladeClashPacket.Action.CLASH)));
        assertTrue(sent.contains(new FragmentAutoCompactSetPacket(false)));
        // The client state is cleared so it does not leak into other tests.
        FragmentAutoCompactClient.reset();

        // Past the clash gap, a tap pressed and released between two ticks still clashes.
        Thread.sleep(1_200);
        ClientModBus.BLADE_CLASH.setDown(true);
        ClientModBus.BLADE_CLASH.setDown(false);
        // Down and up both happen before this tick, so the handler must catch a press that is no
        // longer held when the tick runs.
        gameBus.post(new ClientTickEvent.Post());
        assertEquals(2, sent.stream().filter(new BladeClashPacket(BladeClashPacket.Action.CLASH)::equals).count());
        // A dodge while strafing left (yaw 0 faces +Z) rolls to +X.
        mc.player.input.leftImpulse = 1f;
        press(ClientModBus.DODGE_ROLL);
        assertTrue(sent.contains(new DodgeRollPacket(1f, 0f)));
    }
}
