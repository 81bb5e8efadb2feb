/*
 * A closeable handle whose close() throws no checked exception, so try-with-resources needs no
 * catch.
 */
package pl.mc.hazam.multiworldmanager.api.lifecycle;

@FunctionalInterface
public interface WorldUseToken extends AutoCloseable {
    @Override
    void close();
}
