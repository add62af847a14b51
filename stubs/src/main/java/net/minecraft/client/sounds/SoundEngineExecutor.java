// Stand-in for Minecraft's SoundEngineExecutor (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.sounds;

/** There is no sound thread here: tasks run at once on the caller's thread. */
public class SoundEngineExecutor {
    public void execute(Runnable task) { task.run(); }

    public boolean isSameThread() { return true; }
}
