// Stand-in for Minecraft's KeyMapping (Minecraft is not served here): only what objanim calls.
package net.minecraft.client;

/** Keeps its name, whether it is held and how many presses wait; a host or test presses it with setDown. */
public class KeyMapping {
    private final String name;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
    }

    public String getName() { return name; }

    public boolean isDown() { return down; }

    /** Holds or releases the key; a press also counts one click. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
