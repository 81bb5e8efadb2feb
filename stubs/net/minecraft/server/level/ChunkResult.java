// Stand-in for Minecraft's net.minecraft.server.level.ChunkResult (a chunk or why there is none); not the game's code.
package net.minecraft.server.level;

import java.util.function.Supplier;

public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) {
        return new Success<>(value);
    }

    static <T> ChunkResult<T> error(String error) {
        return error(() -> error);
    }

    static <T> ChunkResult<T> error(Supplier<String> error) {
        return new Fail<>(error);
    }

    boolean isSuccess();

    T orElse(T other);

    String getError();

    record Success<T>(T value) implements ChunkResult<T> {
        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public T orElse(T other) {
            return value;
        }

        @Override
        public String getError() {
            return null;
        }
    }

    record Fail<T>(Supplier<String> error) implements ChunkResult<T> {
        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public T orElse(T other) {
            return other;
        }

        @Override
        public String getError() {
            return error.get();
        }
    }
}
