// Stand-in for Minecraft's RandomSource (Minecraft is not served here): only what objanim calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** Seeded and deterministic: the same seed gives the same sequence. */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt() { return random.nextInt(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public long nextLong() { return random.nextLong(); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public double nextDouble() { return random.nextDouble(); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
            @Override public void setSeed(long s) { random.setSeed(s); }
        };
    }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();
    void setSeed(long seed);
}
