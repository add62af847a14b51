// Stand-in for Minecraft's DamageTypeTags (Minecraft is not served here): only what objanim calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_ARMOR = bind("bypasses_armor");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = bind("bypasses_invulnerability");
    public static final TagKey<DamageType> IS_DROWNING = bind("is_drowning");
    public static final TagKey<DamageType> IS_FALL = bind("is_fall");
    public static final TagKey<DamageType> IS_PROJECTILE = bind("is_projectile");

    private static TagKey<DamageType> bind(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
