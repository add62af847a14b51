// Stand-in for Minecraft's MutableComponent (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.chat;

// Text only: a literal or a translation key (shown as the key, no language is loaded), then the
// appended siblings. Styles do nothing.
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final java.util.List<Component> siblings = new java.util.ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : key);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(net.minecraft.ChatFormatting... formats) {
        return this;
    }

    @Override
    public String toString() { return getString(); }

    // Components compare by content, as item components holding names do.
    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent that && java.util.Objects.equals(text, that.text)
                && java.util.Objects.equals(key, that.key) && java.util.Arrays.deepEquals(args, that.args)
                && siblings.equals(that.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(text, key, java.util.Arrays.deepHashCode(args), siblings);
    }
}
