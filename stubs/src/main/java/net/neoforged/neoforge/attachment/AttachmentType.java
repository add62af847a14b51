// Stand-in for NeoForge's AttachmentType (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import net.neoforged.neoforge.common.util.INBTSerializable;

/** A kind of saved data attached to a holder (an entity here) and its default value. */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
    }

    public T createDefault() { return this.defaultValue.get(); }

    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValue) { return new Builder<>(defaultValue); }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> copyOnDeath() {
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
