/*
 * Checks that a mace landing, an explosion detonation and the /shockwave command each produce a
 * ShockwavePacket, by reading the packets TestHost has recorded as sent. Each test builds a fresh
 * server in a temporary world folder, places players at chosen coordinates and posts the
 * triggering event straight onto the NeoForge bus instead of playing the action out. The trigger
 * and dispatcher classes are subscribed before every test and removed after it, and both must be
 * on the bus for a wave to be raised and delivered.
 */
package com.draritix.objanim.common.shockwave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.CommonEventHandler;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.network.ShockwavePacket;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mace landings, explosions and /shockwave raise shockwaves that the dispatcher sends to nearby players and pushes them with. */
class ShockwaveJobTest {
    /**
     * A new directory for each test, handed to TestHost.server as the world folder.
     */
    @TempDir
    Path world;

    @BeforeEach
    void subscribe() {
        // Registering the classes subscribes their static handlers: the triggers turn game events
        // into waves and the dispatcher sends them, so without either one the packet list stays
        // empty.
        NeoForge.EVENT_BUS.register(ShockwaveTriggers.class);
        NeoForge.EVENT_BUS.register(ServerShockwaveDispatcher.class);
    }

    @AfterEach
    void unsubscribe() {
        // Unregistering keeps these static handlers from firing while other test classes post on
        // the same bus.
        NeoForge.EVENT_BUS.unregister(ShockwaveTriggers.class);
        NeoForge.EVENT_BUS.unregister(ServerShockwaveDispatcher.class);
    }

    @Test
    void aMaceLandingSendsItsWaveOnlyToPlayersInReach() {
        MinecraftServer server = TestHost.server(this.world);
        ServerPlayer slammer = TestHost.player(server, 0.5, 64, 0.5);
        // 400 blocks along x from the slammer, far outside the wave's reach, so the test shows
        // that delivery is filtered by distance.
        ServerPlayer faraway = TestHost.player(server, 400.5, 64, 0.5);
        TestHost.hold(slammer, new ItemStack(new MaceItem(new Item.Properties())));

        // The fall event is posted directly, with a fall distance of 10 and a damage multiplier of
        // 1, so no real fall has to be simulated.
        NeoForge.EVENT_BUS.post(new LivingFallEvent(slammer, 10.0F, 1.0F));
        // Only shockwave packets are counted, because other kinds of packet can also be in the
        // record.
        List<PacketDistributor.Sent> waves = TestHost.SENT.stream()
                .filter(sent -> sent.packet() instanceof ShockwavePacket).toList();
        // Exactly one send, and it goes to the slammer: the player at x 400.5 receives nothing.
        assertEquals(1, waves.size());
        assertEquals(slammer, waves.get(0).player());
        // The packet carries the kind as an ordinal, so it is mapped back through
        // ShockwaveKind.byOrdinal before the comparison.
        assertEquals(ShockwaveKind.MACE_GROUND, ShockwaveKind.byOrdinal(((ShockwavePacket) waves.get(0).packet()).kind()));
    }

    @Test
    void anExplosionBlastPushesThePlayersItsFrontReachesButAWindChargeBurstMakesNoBlast() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        // Stone from -8 to 8 on x and z at y 63 gives the bystander ground to stand on at y 64.
        TestHost.fill(level, new BlockPos(-8, 63, -8), new BlockPos(8, 63, 8), Blocks.STONE.defaultBlockState());
        // Four blocks east of the blast centre at x 0.5, so a push away from the blast shows up as
        // positive x velocity.
        ServerPlayer bystander = TestHost.player(server, 4.5, 64, 0.5);

        // The raw cast lets the mod's shockwave charge type be passed where the wind charge
        // constructor expects its own generic entity type. The empty anonymous body is needed
        // because AbstractWindCharge is abstract.
        @SuppressWarnings({"unchecked", "rawtypes"})
        AbstractWindCharge windCharge = new AbstractWindCharge((EntityType) ModRegistries.SHOCKWAVE_CHARGE_ENTITY.get(), level) {
        };
        // An explosion whose source is a wind charge must raise no blast wave, so nothing is sent.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, new Explosion(windCharge, 0.5, 64, 0.5, 1.2F), List.of()));
        assertTrue(TestHost.sent(ShockwavePacket.class).isEmpty());

        // A null source with a radius of 4 counts as an ordinary blast and sends one wave of kind
        // BLAST.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, new Explosion(null, 0.5, 64, 0.5, 4.0F), List.of()));
        List<ShockwavePacket> waves = TestHost.sent(ShockwavePacket.class);
        assertEquals(1, waves.size());
        assertEquals(ShockwaveKind.BLAST, ShockwaveKind.byOrdinal(waves.get(0).kind()));

        // Ticks one at a time for up to 40 ticks and stops as soon as the bystander moves in +x,
        // which gives the front time to cross the four blocks.
        for (int tick = 0; tick < 40 && bystander.getDeltaMovement().x <= 0.0; tick++) TestHost.tick(server, 1);
        // Both components must be positive: the bystander is pushed outward from the blast and
        // also lifted.
        assertTrue(bystander.getDeltaMovement().x > 0.0 && bystander.getDeltaMovement().y > 0.0,
                "the front never pushed the bystander outward");
    }

    @Test
    void theShockwaveCommandRaisesTheNamedKindAtThePlayer() throws Exception {
        MinecraftServer server = TestHost.server(this.world);
        ServerPlayer player = TestHost.player(server, 2.5, 64, 2.5);
        // The commands are registered by hand, by calling the handler with a new event built on
        // the server's dispatcher.
        CommonEventHandler.onRegisterCommands(new RegisterCommandsEvent(server.getCommandDispatcher()));
        // The source is the player at its own position in the overworld, with permission level 0.
        CommandSourceStack source = new CommandSourceStack(player, player.position(), server.overworld(), 0);

        // The command refuses this kind name: it returns 0 and sends no packet.
        assertEquals(0, server.getCommandDispatcher().execute("shockwave tremor", source));
        assertTrue(TestHost.sent(ShockwavePacket.class).isEmpty());
        // An accepted kind returns 1. The argument 150 is expected to arrive as strength 1.5, one
        // hundredth of the number given.
        assertEquals(1, server.getCommandDispatcher().execute("shockwave wind_charge 150", source));
        ShockwavePacket wave = TestHost.sent(ShockwavePacket.class).get(0);
        assertEquals(ShockwaveKind.WIND_CHARGE, ShockwaveKind.byOrdinal(wave.kind()));
        // The wave is raised at the player's own x of 2.5.
        assertEquals(2.5, wave.x(), 1.0E-9);
        assertEquals(1.5F, wave.strength(), 1.0E-6);
    }
}
