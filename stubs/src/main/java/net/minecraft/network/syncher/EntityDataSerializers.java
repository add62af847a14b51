// Stand-in for Minecraft's EntityDataSerializers (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
