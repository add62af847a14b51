// Stand-in for Minecraft's EquipmentSlotGroup (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY;
}
