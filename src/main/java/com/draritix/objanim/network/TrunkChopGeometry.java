package com.draritix.objanim.network;

import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/** Where a height on a felled trunk's axis lies in the world. */
final class TrunkChopGeometry {
    private TrunkChopGeometry() {}

    /**
     * World position of the trunk axis at local height y. The heavy-tool collision pose is used
     * when the piece has one; otherwise the hinge transform is applied: the trunk falls about the
     * pivot, turned to the fall yaw, at the current fall angle.
     */
    static Vec3 worldPoint(FallingBlockClusterEntity e, float y) {
        ObjCollisionInstance pose = e.getAxeCollisionInstance();
        FelledTrunkCollisionMesh.Section section = e.getAxeCollisionSection();
        if (pose != null && section != null) {
            // The instance's local frame starts at the section's cut height.
            return pose.localPointToWorld(0.0, y - section.cutY(), 0.0);
        }
        CompoundTag data = e.getDataTag();
        float rawScale = data != null && data.contains("VrrwScale") ? data.getFloat("VrrwScale") : 1.0F;
        double scale = Float.isFinite(rawScale) ? Math.max(0.01F, rawScale) : 1.0;
        double treeYaw = FallingBlockClusterEntity.treeYaw(data);
        double fallYaw = data == null ? 0.0 : FallingBlockClusterEntity.yaw(data);
        double angle = FallingBlockClusterEntity.fallAnimationAngle(data, e.getAgeTicks(), 0.0F);
        Vec3 pivot = FallingBlockClusterEntity.fallPivot(data);
        // The axis point relative to the pivot, turned by the tree yaw, then tilted in the frame
        // turned to the fall yaw.
        Vec3 arm = rotateY(rotateY(new Vec3(-pivot.x, y - pivot.y, -pivot.z), treeYaw), -fallYaw);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        arm = FallingBlockClusterEntity.fallAroundX(data)
                ? new Vec3(arm.x, arm.y * c - arm.z * s, arm.y * s + arm.z * c)
                : new Vec3(arm.x * c - arm.y * s, arm.x * s + arm.y * c, arm.z);
        arm = rotateY(arm, fallYaw);
        Vec3 hinge = rotateY(pivot, treeYaw);
        return new Vec3(e.getX() + 0.5 + (hinge.x + arm.x) * scale,
                e.getY() + (hinge.y + arm.y) * scale,
                e.getZ() + 0.5 + (hinge.z + arm.z) * scale);
    }

    /** Same turn as a pose rotation about +Y by the given radians. */
    private static Vec3 rotateY(Vec3 v, double radians) {
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }
}
