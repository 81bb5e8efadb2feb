// Stand-in for Minecraft's net.minecraft.util.RandomSource (a seeded random number source); not the game's code.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }
        };
    }

    /** A number from 0 (inclusive) to bound (exclusive). */
    int nextInt(int bound);

    /** A number from 0 (inclusive) to 1 (exclusive). */
    float nextFloat();
}
