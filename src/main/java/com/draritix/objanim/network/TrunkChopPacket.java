/*
 * Server handling of an axe hit on a settled, felled tree entity. The client sends the entity's
 * identity, its collision revision and its claimed hit. handleServer first lets TreeWorkService
 * try the packet. Otherwise it re-finds the entity and recasts the player's own view ray. It
 * requires the nearest tree hit to be this entity and to agree with the client's claims. It then
 * checks world line of sight and chop permission, and rechecks that the entity was not replaced.
 * Only after that does it apply the notch and settle the axe cost. A completed notch splits the
 * trunk at the root, or detaches a group of components. The group is computed by detachedGroup
 * through pieceAnchor and reachable.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.collision.TreeComponentConnectivity;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.draritix.objanim.common.tree.TreeDiagnosticTrace;
import com.draritix.objanim.common.tree.TreePieceMass;

import java.util.BitSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * C2S: Axt traf einen gefällten VRRW-Stamm.
 *
 * Der Client schickt Entity-ID, UUID, Kollisionsrevision, lokale Höhe und exakten Weltpunkt;
 * der Server löst den Treffer selbst erneut auf und prüft ihn gegen diese Angaben.
 */
public record TrunkChopPacket(int entityId,
                              UUID entityUuid,
                              long collisionRevision,
                              float localY,
                              double hitX,
                              double hitY,
                              double hitZ) implements CustomPacketPayload {
    /**
     * Limits on how far the client's claims may differ from the server hit. The local Y may differ
     * by at most 0.5. The world distance is compared squared, so 1.0 allows one block: a claim 0.8
     * away gives 0.64 and passes, while 1.2 away gives 1.44 and is rejected.
     */
    private static final float CLIENT_LOCAL_TOLERANCE = 0.5f;
    private static final double CLIENT_WORLD_TOLERANCE_SQR = 1.0;

    /** Schaltet Debug-Chatnachrichten an den Spieler ein. */
    public static volatile boolean DEBUG = false;

    /**
     * Sends nothing unless DEBUG is on and a player is given.
     */
    public static void debug(Player p, String m) {
        if (DEBUG && p != null) p.displayClientMessage(Component.literal("[Stamm] " + m), false);
    }

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("objanim", "trunk_chop");
    public static final Type<TrunkChopPacket> TYPE = new Type<>(ID);

    public static final StreamCodec<FriendlyByteBuf, TrunkChopPacket> STREAM_CODEC = StreamCodec.ofMember(
            TrunkChopPacket::encode, TrunkChopPacket::decode);

    /**
     * The field order here must match the argument order in decode.
     */
    public static void encode(TrunkChopPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeUUID(p.entityUuid);
        buf.writeVarLong(p.collisionRevision);
        buf.writeFloat(p.localY);
        buf.writeDouble(p.hitX);
        buf.writeDouble(p.hitY);
        buf.writeDouble(p.hitZ);
    }

    /**
     * Java evaluates the arguments left to right, so the reads happen in the same order as the
     * writes in encode.
     */
    public static TrunkChopPacket decode(FriendlyByteBuf buf) {
        return new TrunkChopPacket(buf.readVarInt(), buf.readUUID(), buf.readVarLong(), buf.readFloat(),
                buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Clientseitige Sendehilfe mit exaktem finalem Kollisionspunkt. */
    public static void sendToServer(FallingBlockClusterEntity e, float localY, Vec3 exactWorldHit) {
        if (e == null || exactWorldHit == null) return;
        PacketDistributor.sendToServer(new TrunkChopPacket(e.getId(), e.getUUID(), e.getTreeCollisionRevision(),
                localY, exactWorldHit.x, exactWorldHit.y, exactWorldHit.z));
    }

    /** Server-Entry: Treffer, Sichtlinie und Baurecht prüfen, dann Kerbe anwenden und Axtkosten abrechnen. */
    public static void handleServer(TrunkChopPacket p, IPayloadContext ctx) {
        // These checks are cheap and run before the rate limiter, so malformed or impossible
        // packets use no rate budget. The finiteness check rejects NaN and infinity in any
        // coordinate.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        if (!player.isAlive() || player.isSpectator()) return;
        if (!player.getMainHandItem().is(ItemTags.AXES)) return;
        if (!finite(p.localY, p.hitX, p.hitY, p.hitZ)) return;

        if (!SculptPacketRateLimiter.allowAxe(player, 3)) { debug(player, "Server: Rate-Limit"); return; }
        try (TreeDiagnosticTrace.Action actionTrace = TreeDiagnosticTrace.beginPlayerAction(player, "trunk_packet")) {
            // TreeWorkService gets the first chance. A non-null result means it handled the packet
            // and nothing below runs. The try block closes the trace before the fallback path.
            if (TreeWorkService.workFelledPacket(player, p) != null) return;
        }

        ServerLevel level = player.serverLevel();
        Entity raw = level.getEntity(p.entityId());
        if (!(raw instanceof FallingBlockClusterEntity e) || !e.isSettled()) {
            debug(player, "Server: Entity fehlt oder ruht noch nicht"); return;
        }
        // A matching id alone is not enough. The UUID must match as well, in case the id was
        // reused, and the collision revision must match, so a hit computed against older collision
        // data is refused.
        if (p.entityUuid() == null || !p.entityUuid().equals(e.getUUID())
                || p.collisionRevision() != e.getTreeCollisionRevision()) {
            debug(player, "Server: Entity fehlt oder ruht noch nicht"); return;
        }
        CompoundTag tag = e.getDataTag();
        if (tag == null || !tag.getBoolean("VrrwTree") || tag.getBoolean("VrrwProcedural")) {
            debug(player, "Server: kein VRRW-OBJ-Holz"); return;
        }

        // The server ray reaches 2 blocks beyond the player's interaction range.
        double reach = player.entityInteractionRange() + 2.0;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 rayEnd = eye.add(look.scale(reach));
        ObjCollisionInstance coll = e.getAxeCollisionInstance();
        if (coll == null) { debug(player, "Server: keine autoritative Axt-BVH"); return; }
        // Der nächste Baum-Treffer auf dem Strahl muss genau dieser Stamm sein.
        ObjCollisionSpatialIndex.TreeToolRayQuery q =
                ObjCollisionSpatialIndex.queryNearestTreeToolHit(level, eye, rayEnd);
        ObjCollisionSpatialIndex.TreeToolRayHit nearest = q.hit();
        // An incomplete query or any closer tree object rejects the hit, so a player cannot chop
        // through another tree.
        if (!q.complete() || nearest == null || !nearest.matchesFelled(e)) {
            debug(player, "Server: ein naeheres Baum-OBJ verdeckt den Stamm"); return;
        }
        // coll now holds the instance the query hit. The recheck further down compares it by
        // reference against the entity's current instance.
        coll = nearest.instance();
        ObjCollisionRaycaster.Hit loosePhysicsRayHit = nearest.hit();
        if (loosePhysicsRayHit == null || eye.distanceToSqr(loosePhysicsRayHit.position()) > reach * reach) {
            debug(player, "Server: exakter Rinden-Ray verfehlt"); return;
        }
        // Die Client-Angaben müssen innerhalb der Toleranzen zum serverseitig aufgelösten Treffer passen.
        Vec3 claimedHit = new Vec3(p.hitX, p.hitY, p.hitZ);
        FallingBlockClusterEntity.CanonicalAxeHit a = e.resolveCanonicalAxeHit(loosePhysicsRayHit);
        // The client's world point and local Y are only compared here. From this line on, the
        // server-resolved point is used.
        if (a == null || a.worldPosition().distanceToSqr(claimedHit) > CLIENT_WORLD_TOLERANCE_SQR
                || Math.abs(a.localPosition().y - p.localY) > CLIENT_LOCAL_TOLERANCE) {
            debug(player, "Server: Client- und Server-Dreieck sind uneinig"); return;
        }
        Vec3 hit = a.worldPosition();

        // Sichtlinie durch die Welt und Baurecht am autoritativen Trefferpunkt prüfen.
        BlockPos lineProbe = BlockPos.containing(hit);
        // The chunk must be loaded, the world must not block the ray, and mayChop must permit the
        // action. permissionState gives mayChop the block state to judge.
        if (!level.hasChunkAt(lineProbe) || !hasWorldLineOfSight(level, player, eye, hit)
                || !AxeChopPacket.mayChop(level, player, lineProbe, lineProbe, permissionState(tag))) {
            debug(player, "Server: Sichtlinie oder Baurecht verweigert"); return;
        }

        // The permission checks sit between the first checks and this one, so the entity is
        // re-verified here. It must be the same live object, with the same UUID and revision,
        // still settled, and still using the same collision instance.
        if (e.isRemoved() || level.getEntity(p.entityId()) != e
                || !p.entityUuid().equals(e.getUUID())
                || p.collisionRevision() != e.getTreeCollisionRevision()
                || !e.isSettled() || e.getAxeCollisionInstance() != coll) {
            debug(player, "Server: Stamm wurde waehrend Rechtepruefung ersetzt"); return;
        }
        Direction face = faceFromNormal(a.localNormal());
        AxeChoppedBlockEntity.Notch notch = e.getActiveTreeNotch();
        int ringBefore = notch == null ? 0 : notch.ringProgress;
        // The cost is captured before the hit and committed after it, so the charge can depend on
        // whether the notch ring advanced. A null capture ends the action before any hit is
        // applied.
        AxeChopCostPolicy.Pending axeCost = AxeChopCostPolicy.capture(player);
        if (axeCost == null) return;
        FallingBlockClusterEntity.AxeOutcome outcome = e.applyCanonicalAxeHit(a, face);
        // ringAfter is -1 when no notch resulted. Together with ringBefore, which is 0 without a
        // prior notch, it decides whether the notch advanced.
        int ringAfter = outcome.notch() == null ? -1 : outcome.notch().ringProgress;
        axeCost.commit(player, AxeChopCostPolicy.activeNotchAdvanced(ringBefore, ringAfter, 8),
                outcome.notch() != null && !e.isRemoved() && e.isSettled()
                        && level.getEntity(p.entityId()) == e
                        && p.entityUuid().equals(e.getUUID()));
        if (outcome.notch() == null) return;
        // An unfinished notch only plays the hit sound.
        if (!outcome.completed()) {
            play(level, a.worldPosition(), SoundEvents.WOOD_HIT, 0.7f); return;
        }

        // Schnitt in der Root-Komponente eines ungeteilten Stamms: Stamm an der Kerbhöhe teilen.
        int root = a.rootComponent();
        // A hit on the root component of an entity with no included-component list splits the
        // trunk at the quantized notch height. A null result means the split was refused.
        if (a.componentId() == root && e.getVrrwIncludedComponents() == null) {
            float scriptedCut = FelledTrunkCollisionMesh.quantizeCut(outcome.notch().hitY);
            FallingBlockClusterEntity cap = e.splitRoot(scriptedCut, outcome.notch());
            if (cap == null) {
                debug(player, String.format("Server: Root-Schnitt %.3f abgelehnt", scriptedCut));
                return;
            }
            play(level, a.worldPosition(), SoundEvents.WOOD_BREAK, 0.9f);
            return;
        }

        // Sonst die abgetrennte Komponentengruppe als eigenes Fragment abspalten.
        FelledTrunkCollisionMesh.Canonical source = FelledTrunkCollisionMesh.canonical(
                tag.getString("VrrwWood"), tag.getInt("VrrwVariant"), false);
        // The canonical mesh must be the one the hit was resolved against. Otherwise the method
        // stops without splitting, after the cost was already committed.
        if (source == null || source.meshSignature() != a.meshSignature()) return;
        int[] detached = detachedGroup(e, TreeComponentConnectivity.forMesh(source.mesh()), a.componentId());
        FallingBlockClusterEntity cap = e.splitVrrwComponentFragment(a.componentId(), detached, outcome.notch());
        if (cap == null) {
            debug(player, "Server: Astgruppe konnte nicht uebertragen werden"); return;
        }
        TreePieceMass.Mass tm = cap.pieceMass();
        debug(player, String.format("Server: Komponente %d + Untergruppe (%d IDs), %.3f Holz, COM %.2f/%.2f/%.2f",
                a.componentId(), detached.length, tm.woodVolume(),
                tm.localCenter().x, tm.localCenter().y, tm.localCenter().z));
        play(level, a.worldPosition(), SoundEvents.WOOD_BREAK, 0.9f);
    }

    /** Komponenten, die durch den Schnitt an der gegebenen Komponente vom Anker getrennt werden, inklusive dieser. */
    static int[] detachedGroup(FallingBlockClusterEntity e, TreeComponentConnectivity.Graph graph, int rootComponent) {
        int components = graph.componentCount();
        // An out-of-range component or one this entity does not own yields an empty array.
        if (rootComponent < 0 || rootComponent >= components || !e.ownsVrrwComponent(rootComponent)) {
            return new int[0];
        }
        BitSet mine = new BitSet(components);
        int[] allowed = e.getVrrwIncludedComponents();
        for (int component = 0; component < components; component++) {
            if (e.ownsVrrwComponent(component)) mine.set(component);
        }
        int before = allowed == null ? graph.rootComponent() : pieceAnchor(graph, mine);
        BitSet kernel = reachable(graph, mine, before);
        boolean islandCut = !kernel.get(rootComponent);
        // Example: the entity owns {0,2,3}, with 2-3 not linked to 0, and the cut is at 3. The
        // kernel from 0 is {0}. The island becomes {2,3} and 3 becomes the anchor.
        if (islandCut) {
            // Ist die geschnittene Komponente vom Anker aus nicht erreichbar, wird ihre eigene Insel
            // genommen und sie selbst zum Anker.
            kernel = reachable(graph, mine, rootComponent);
            before = rootComponent;
        }
        BitSet retainedCandidate = (BitSet) mine.clone();
        retainedCandidate.clear(rootComponent);
        // Ohne aktuellen Restanker bleibt die bereits isolierte Cut-Komponente ganz.
        BitSet retainedAfter = before == rootComponent ? new BitSet(components)
                : reachable(graph, retainedCandidate, before);
        if (TreeDiagnosticTrace.hasActiveAction()) {
            TreeDiagnosticTrace.topologyFelled(e, graph, rootComponent, before, islandCut,
                    mine, kernel, retainedAfter);
        }
        // The cut component is added back explicitly. The BitSet stream returns ids in ascending
        // order.
        kernel.andNot(retainedAfter);
        kernel.set(rootComponent);
        return kernel.stream().toArray();
    }

    /**
     * Deterministischer Anker: Komponente mit geringster Tiefe, bei Gleichstand die kleinste ID;
     * Komponenten ohne bekannte Tiefe kommen zuletzt.
     */
    private static int pieceAnchor(TreeComponentConnectivity.Graph graph, BitSet included) {
        // A negative depth maps to MAX_VALUE - 1, so unknown depths lose to every known depth.
        // Example: depths 4→2, 1→2 and 7→-1 give component 1. An empty set returns -1, and
        // reachable turns that into an empty set.
        int best = -1;
        int bestDepth = Integer.MAX_VALUE;
        for (int component = included.nextSetBit(0); component >= 0;
             component = included.nextSetBit(component + 1)) {
            int depth = graph.depth(component);
            int comparableDepth = depth < 0 ? Integer.MAX_VALUE - 1 : depth;
            if (best < 0 || comparableDepth < bestDepth
                    || (comparableDepth == bestDepth && component < best)) {
                best = component;
                bestDepth = comparableDepth;
            }
        }
        return best;
    }

    /**
     * Breadth-first search that moves only through allowed components. An invalid start, or a
     * start outside the allowed set, gives an empty result. Each component is queued at most once,
     * so a queue of componentCount slots is enough.
     */
    private static BitSet reachable(TreeComponentConnectivity.Graph graph, BitSet allowed, int start) {
        BitSet result = new BitSet(graph.componentCount());
        if (start < 0 || start >= graph.componentCount() || !allowed.get(start)) return result;
        int[] queue = new int[graph.componentCount()];
        int read = 0;
        int write = 0;
        result.set(start);
        queue[write++] = start;
        while (read < write) {
            int current = queue[read++];
            for (int next : graph.neighborsOf(current)) {
                if (allowed.get(next) && !result.get(next)) {
                    result.set(next);
                    queue[write++] = next;
                }
            }
        }
        return result;
    }

    public static Vec3 worldPoint(FallingBlockClusterEntity e, float y) {
        return TrunkChopGeometry.worldPoint(e, y);
    }

    /**
     * Picks the axis with the largest absolute component. Ties prefer x, then y. For example,
     * (0.6, -0.6, 0.2) gives EAST, and a zero vector also gives EAST.
     */
    private static Direction faceFromNormal(Vec3 n) {
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        if (ax >= ay && ax >= az) return n.x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return n.y >= 0 ? Direction.UP : Direction.DOWN;
        return n.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * With a null player argument, the sound is sent to every nearby client, the sender included.
     */
    private static void play(Level level, Vec3 at, SoundEvent sound, float volume) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, 1.0f);
    }

    /**
     * localY is widened from float to double for this check.
     */
    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }

    /**
     * Uses collision shapes and ignores fluids. A block hit counts as blocking only if it is
     * strictly nearer than the target, with 1e-6 of slack, so a block exactly at the hit distance
     * does not fail the check.
     */
    private static boolean hasWorldLineOfSight(ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 exactHit) {
        BlockHitResult blocker = level.clip(new ClipContext(eye, exactHit,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blocker.getType() == HitResult.Type.MISS) return true;
        return eye.distanceToSqr(blocker.getLocation()) + 1.0e-6 >= eye.distanceToSqr(exactHit);
    }

    /**
     * The stored CutState compound decides the block state used for permission checks. Without it,
     * the default oak log state is used.
     */
    static BlockState permissionState(CompoundTag tag) {
        if (tag != null && tag.contains("CutState", Tag.TAG_COMPOUND)) {
            return NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("CutState"));
        }
        return Blocks.OAK_LOG.defaultBlockState();
    }
}
