// Stand-in for Minecraft's net.minecraft.CrashReport (a crash report); not the game's code.
package net.minecraft;

/**
 * Keeps just title and exception, without the game's report sections.
 */
public class CrashReport {
    private final String title;
    private final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport forThrowable(Throwable exception, String title) {
        return new CrashReport(title, exception);
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }
}
