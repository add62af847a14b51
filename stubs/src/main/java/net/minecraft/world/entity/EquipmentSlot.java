// Stand-in for Minecraft's EquipmentSlot (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY;
}
