// Stand-in for Minecraft's NonNullList (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A list without nulls; a fixed-size list clears by refilling with its default value. */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, defaultValue)), defaultValue);
    }

    @Override public E get(int index) { return list.get(index); }

    @Override public E set(int index, E value) { return list.set(index, Objects.requireNonNull(value)); }

    @Override public void add(int index, E value) { list.add(index, Objects.requireNonNull(value)); }

    @Override public E remove(int index) { return list.remove(index); }

    @Override public int size() { return list.size(); }

    @Override
    public void clear() {
        Collections.fill(list, defaultValue);
    }
}
