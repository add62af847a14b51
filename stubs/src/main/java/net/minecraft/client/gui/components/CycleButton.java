// Stand-in for Minecraft's CycleButton (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    public interface OnValueChange<T> { void onValueChange(CycleButton<T> button, T value); }

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange, boolean displayOnlyValue) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.displayOnlyValue = displayOnlyValue;
        setValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) { return new Builder<>(valueStringifier); }

    public static Builder<Boolean> booleanBuilder(Component on, Component off) {
        return new Builder<Boolean>(b -> b ? on : off).withValues(true, false);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        // Plain ON and OFF text here; Minecraft uses its translated on and off labels.
        return booleanBuilder(Component.literal("ON"), Component.literal("OFF")).withInitialValue(initialValue);
    }

    @Override
    public void onPress() {
        if (values.isEmpty()) return;
        int step = Screen.hasShiftDown() ? -1 : 1;
        index = Math.floorMod(index + step, values.size());
        value = values.get(index);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    public T getValue() { return value; }

    public void setValue(T value) {
        int i = values.indexOf(value);
        if (i >= 0) index = i;
        this.value = value;
        updateMessage();
    }

    private void updateMessage() {
        if (value == null) return;
        Component shown = valueStringifier.apply(value);
        // Plain joined text here; Minecraft builds a translatable name-and-value component.
        setMessage(displayOnlyValue ? shown : Component.literal(name.getString() + ": " + shown.getString()));
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) { this.valueStringifier = valueStringifier; }

        public Builder<T> withValues(Collection<T> values) { this.values = List.copyOf(values); return this; }

        @SafeVarargs
        public final Builder<T> withValues(T... values) { return withValues(Arrays.asList(values)); }

        public Builder<T> withInitialValue(T initialValue) { this.initialValue = initialValue; return this; }

        public Builder<T> displayOnlyValue() { this.displayOnlyValue = true; return this; }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> { });
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            // With no values this gives a null value here, while Minecraft's builder throws
            // instead.
            T value = initialValue != null ? initialValue : values.isEmpty() ? null : values.get(0);
            return new CycleButton<>(x, y, width, height, name, values, value, valueStringifier, onValueChange, displayOnlyValue);
        }
    }
}
