/*
 * Flies as a low-gravity thrown projectile and, on the server, ends its flight in one of two ways.
 * An entity hit deals fixed damage, plays a sound, notifies nearby clients and removes the bolt.
 * Each tick, after vanilla movement, tick raycasts that tick's segment against the surface mesh;
 * that hit, like a vanilla block hit, goes through impact. impact bores terrain only when the
 * owner is a ServerPlayer, picks the sound by whether terrain changed, optionally spawns a
 * shockwave, sends the packet and removes the bolt.
 */
package com.draritix.objanim.common.combat;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.common.shockwave.ServerShockwaveDispatcher;
import com.draritix.objanim.common.shockwave.ShockwaveKind;
import com.draritix.objanim.network.PiercingBoltPacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A slow bolt that bores into terrain where it lands.
 *
 * <p>Besides vanilla block collision, every tick's flight segment is also
 * raycast against the surface mesh via {@link SurfaceNetCollisionCache#raycast}.
 */
public class PiercingBoltEntity extends ThrowableItemProjectile {
	private static final Logger LOG = LoggerFactory.getLogger("ObjAnim");

	/** Low direct damage — the bolt's job is the hole, not the target. */
	private static final float DIRECT_DAMAGE = 7f;
	/** Depth of terrain a single bolt carves, along the flight path. */
	private static final double BORE_DEPTH = 2.0;
	/**
	 * Subtracted from vertical velocity each tick through getDefaultGravity, so the bolt's path
	 * stays nearly flat.
	 */
	private static final double GRAVITY = 0.004;

	/**
	 * Constructor taking only the entity type and level, used where the bolt is built from its
	 * type without a thrower.
	 */
	public PiercingBoltEntity(EntityType<? extends PiercingBoltEntity> type, Level level) {
		super(type, level);
	}

	/**
	 * Constructor for a live throw: the thrower is passed as the projectile's owner.
	 */
	public PiercingBoltEntity(Level level, LivingEntity thrower) {
		super(ModRegistries.PIERCING_BOLT_ENTITY.get(), thrower, level);
	}

	@Override
	protected Item getDefaultItem() {
		return ModRegistries.PIERCING_BOLT_ITEM.get();
	}

	@Override
	protected double getDefaultGravity() {
		return GRAVITY;
	}

	@Override
	protected void onHitEntity(EntityHitResult hit) {
		super.onHitEntity(hit);
		// Damage, sound and packets run only on the server; the client copy just runs the vanilla
		// hit handling.
		if (level().isClientSide) return;
		Entity target = hit.getEntity();
		// A missing or non-living owner becomes null, so the damage source names only the bolt.
		LivingEntity owner = getOwner() instanceof LivingEntity le ? le : null;
		DamageSource source = damageSources().thrown(this, owner);
		target.hurt(source, DIRECT_DAMAGE);
		if (level() instanceof ServerLevel sl) {
			sl.playSound(null, target.getX(), target.getY(), target.getZ(),
					SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.7f, 1.6f);
			// False tells clients that no terrain was changed by this hit.
			PiercingBoltPacket.sendNear(sl, position(), getDeltaMovement(), false);
		}
		// Removing the bolt stops it from passing through and hitting again.
		discard();
	}

	@Override
	public void tick() {
		// The position is captured before super.tick moves the bolt, so the difference is exactly
		// this tick's flight segment.
		Vec3 before = position();
		super.tick();
		// If vanilla collision already removed the bolt this tick, its hit was handled and the
		// mesh check must not run a second impact.
		if (isRemoved() || level().isClientSide) return;
		Vec3 after = position();
		Vec3 step = after.subtract(before);
		double length = step.length();
		// A near-zero step is skipped; this also keeps the direction normalisation below from
		// dividing by zero.
		if (length < 1.0E-4) return;
		// Our own raycast against the surface mesh, which vanilla collision can miss.
		// Any failure here must not take the bolt down with it; we simply keep flying.
		SurfaceNetCollisionCache.RayHit surface;
		try {
			// The step is split into a unit direction and a length, so the ray covers exactly the
			// distance flown this tick.
			surface = SurfaceNetCollisionCache.raycast(level(), before, step.scale(1.0 / length), length, -1.0);
		} catch (Throwable t) {
			// Any error from the mesh raycast is swallowed and the bolt carries on flying as if
			// nothing was hit.
			return;
		}
		if (surface == null || surface.position() == null) return;
		if (TerrainPiercer.DEBUG) {
			LOG.info("[Pierce] surface impact at {} (vanilla collision would have missed)", surface.position());
		}
		// The displacement for this tick serves as the travel direction for boring.
		impact(surface.position(), step);
	}

	@Override
	protected void onHitBlock(BlockHitResult hit) {
		super.onHitBlock(hit);
		if (level().isClientSide) return;
		// A vanilla block hit uses the current velocity as the travel direction.
		impact(hit.getLocation(), getDeltaMovement());
	}

	private void impact(Vec3 at, Vec3 travel) {
		if (!(level() instanceof ServerLevel sl)) return;
		// NONE is the default, so the sound and packet below still work when nothing was bored.
		TerrainPiercer.Result bored = TerrainPiercer.Result.NONE;
		// Only a player owner can bore, and the bolt's own item stack is passed along with the
		// impact point, direction and depth.
		if (getOwner() instanceof ServerPlayer shooter) {
			bored = TerrainPiercer.bore(sl, shooter, getItem(), at, travel, BORE_DEPTH);
		} else if (TerrainPiercer.DEBUG) {
			LOG.info("[Pierce] owner is {} — only a ServerPlayer can bore", getOwner() == null ? "null" : getOwner().getType());
		}
		// A changed surface gets the thunder sound at pitch 1.35; otherwise the plain hit sound
		// plays at pitch 1.7.
		sl.playSound(null, at.x, at.y, at.z,
				bored.changed() ? SoundEvents.TRIDENT_THUNDER.value() : SoundEvents.TRIDENT_HIT,
				SoundSource.PLAYERS, 0.9f, bored.changed() ? 1.35f : 1.7f);
		// Visual only, and only when enabled.
		if (SmoothTerrainConfigManager.isShockwaveEnabled()) {
			ServerShockwaveDispatcher.spawn(sl, at, ShockwaveKind.PARRY_PULSE, 1.0f);
		}
		// Clients learn the impact point, direction and whether terrain changed.
		PiercingBoltPacket.sendNear(sl, at, travel, bored.changed());
		discard();
	}
}
