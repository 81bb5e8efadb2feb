// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate (climate parameters that pick biomes); not the game's code.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/** Values are quantized: 1.0 is stored as 10000. */
public final class Climate {
    private Climate() {
    }

    public static long quantizeCoord(float value) {
        return (long) (value * 10000.0F);
    }

    public static float unquantizeCoord(long value) {
        return value / 10000.0F;
    }

    public static ParameterPoint parameters(float temperature, float humidity, float continentalness, float erosion,
            float depth, float weirdness, float offset) {
        return new ParameterPoint(Parameter.point(temperature), Parameter.point(humidity), Parameter.point(continentalness),
                Parameter.point(erosion), Parameter.point(depth), Parameter.point(weirdness), quantizeCoord(offset));
    }

    /** The climate at one place. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
    }

    /** A closed range of one climate value; written as one number or as [min, max]. */
    public record Parameter(long min, long max) {
        private static final Codec<List<Float>> RANGE = Codec.FLOAT.listOf();
        /**
         * Accepts only a single number or a two-element list. The game's codec also reads a map
         * with min and max fields, and it rejects values outside -2 to 2, which this one lets
         * through.
         */
        public static final Codec<Parameter> CODEC = new Codec<>() {
            @Override
            public <T> DataResult<Parameter> parse(DynamicOps<T> ops, T input) {
                if (ops.getNumberValue(input).result().isPresent()) return Codec.FLOAT.parse(ops, input).map(Parameter::point);
                // A range with min above max throws IllegalArgumentException out of span during
                // parsing here, whereas the game's codec returns a DataResult error.
                return RANGE.parse(ops, input).flatMap(range -> range.size() == 2
                        ? DataResult.success(span(range.get(0), range.get(1)))
                        : DataResult.error(() -> "Climate parameter range needs 2 values: " + range));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Parameter input) {
                return input.min == input.max ? Codec.FLOAT.encodeStart(ops, unquantizeCoord(input.min))
                        : RANGE.encodeStart(ops, List.of(unquantizeCoord(input.min), unquantizeCoord(input.max)));
            }
        };

        public static Parameter point(float value) {
            return span(value, value);
        }

        public static Parameter span(float min, float max) {
            if (min > max) throw new IllegalArgumentException("min > max: " + min + " " + max);
            return new Parameter(quantizeCoord(min), quantizeCoord(max));
        }

        long distance(long target) {
            return target < min ? min - target : target > max ? target - max : 0;
        }
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion,
            Parameter depth, Parameter weirdness, long offset) {
        public static final Codec<ParameterPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
                Parameter.CODEC.fieldOf("temperature").forGetter(ParameterPoint::temperature),
                Parameter.CODEC.fieldOf("humidity").forGetter(ParameterPoint::humidity),
                Parameter.CODEC.fieldOf("continentalness").forGetter(ParameterPoint::continentalness),
                Parameter.CODEC.fieldOf("erosion").forGetter(ParameterPoint::erosion),
                Parameter.CODEC.fieldOf("depth").forGetter(ParameterPoint::depth),
                Parameter.CODEC.fieldOf("weirdness").forGetter(ParameterPoint::weirdness),
                Codec.FLOAT.fieldOf("offset").forGetter(point -> unquantizeCoord(point.offset()))
        ).apply(i, (temperature, humidity, continentalness, erosion, depth, weirdness, offset) -> new ParameterPoint(
                temperature, humidity, continentalness, erosion, depth, weirdness, quantizeCoord(offset))));

        /** The squared distance to a target point, plus the squared offset; lower fits better. */
        long fitness(TargetPoint point) {
            return square(temperature.distance(point.temperature())) + square(humidity.distance(point.humidity()))
                    + square(continentalness.distance(point.continentalness())) + square(erosion.distance(point.erosion()))
                    + square(depth.distance(point.depth())) + square(weirdness.distance(point.weirdness())) + square(offset);
        }

        private static long square(long value) {
            return value * value;
        }
    }

    /** Values, each with the climate it belongs to; a target point picks the best fitting value. */
    public static class ParameterList<T> {
        private final List<Pair<ParameterPoint, T>> values;

        public ParameterList(List<Pair<ParameterPoint, T>> values) {
            if (values.isEmpty()) throw new IllegalArgumentException("Need at least one value");
            this.values = List.copyOf(values);
        }

        public List<Pair<ParameterPoint, T>> values() {
            return values;
        }

        public T findValue(TargetPoint point) {
            Pair<ParameterPoint, T> best = values.getFirst();
            long bestFitness = best.getFirst().fitness(point);
            for (Pair<ParameterPoint, T> candidate : values) {
                long fitness = candidate.getFirst().fitness(point);
                if (fitness < bestFitness) {
                    best = candidate;
                    bestFitness = fitness;
                }
            }
            return best.getSecond();
        }
    }

    /**
     * Climate values from the seed: smooth value noise over cells of 64 quarts (256 blocks), one
     * independent noise per value. Depth is 0 at every height.
     */
    public static final class Sampler {
        private final long seed;

        public Sampler(long seed) {
            this.seed = seed;
        }

        /**
         * quartY is ignored, and the values come from seeded value noise. The game's sampler
         * instead evaluates one density function per value at the position, so its depth changes
         * with height.
         */
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            return new TargetPoint(noise(1, quartX, quartZ), noise(2, quartX, quartZ), noise(3, quartX, quartZ),
                    noise(4, quartX, quartZ), 0, noise(5, quartX, quartZ));
        }

        private long noise(int channel, int quartX, int quartZ) {
            int cellX = Math.floorDiv(quartX, 64);
            int cellZ = Math.floorDiv(quartZ, 64);
            double fx = smooth(Math.floorMod(quartX, 64) / 64.0);
            double fz = smooth(Math.floorMod(quartZ, 64) / 64.0);
            double top = lerp(fx, corner(channel, cellX, cellZ), corner(channel, cellX + 1, cellZ));
            double bottom = lerp(fx, corner(channel, cellX, cellZ + 1), corner(channel, cellX + 1, cellZ + 1));
            return quantizeCoord((float) lerp(fz, top, bottom));
        }

        private double corner(int channel, int cellX, int cellZ) {
            long hash = seed ^ channel * 0x9E3779B97F4A7C15L ^ cellX * 0xC2B2AE3D27D4EB4FL ^ cellZ * 0x165667B19E3779F9L;
            hash = (hash ^ (hash >>> 33)) * 0xFF51AFD7ED558CCDL;
            hash = (hash ^ (hash >>> 33)) * 0xC4CEB9FE1A85EC53L;
            hash ^= hash >>> 33;
            return (hash >>> 11) / (double) (1L << 53) * 2.0 - 1.0;
        }

        private static double smooth(double value) {
            return value * value * (3 - 2 * value);
        }

        private static double lerp(double delta, double from, double to) {
            return from + delta * (to - from);
        }
    }
}
