/*
 * Replaces the root logger's plain "SysOut" console appender with a copy whose pattern is wrapped
 * in %highlight, so console lines get ANSI colors by level. This is skipped when the NO_COLOR
 * environment variable is set or the multiworld.console.plain system property is true. install()
 * runs a chain of guards and returns quietly whenever the Log4j setup is not the expected shape.
 * Any runtime or linkage failure is logged as a warning instead of being thrown to the caller.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class ConsoleLogColors {
    /**
     * The name also marks a finished install: if an appender with this name is already registered,
     * later calls return without changing anything.
     */
    private static final String COLORED_APPENDER = "MultiWorldColoredSysOut";

    private ConsoleLogColors() {
    }

    public static void install() {
        if (System.getenv("NO_COLOR") != null || Boolean.getBoolean("multiworld.console.plain")) {
            return;
        }
        try {
            // Only a Log4j core LoggerContext exposes a Configuration that can be changed; with
            // any other logging backend the console output stays as it is.
            if (!(LogManager.getContext(false) instanceof LoggerContext context)) {
                return;
            }
            Configuration configuration = context.getConfiguration();
            if (configuration.getAppender(COLORED_APPENDER) != null) {
                return;
            }
            if (!(configuration.getAppender("SysOut") instanceof ConsoleAppender original)
                    || original.getTarget() != ConsoleAppender.Target.SYSTEM_OUT
                    || !(original.getLayout() instanceof PatternLayout originalLayout)) {
                return;
            }
            LoggerConfig root = configuration.getRootLogger();
            if (!root.getAppenders().containsKey("SysOut")) {
                return;
            }

            String originalPattern = originalLayout.getConversionPattern();
            // The trailing %n is moved outside the highlighted block, so "[%d] %msg%n" becomes
            // "%highlight{[%d] %msg}%n".
            String body = originalPattern.endsWith("%n")
                    ? originalPattern.substring(0, originalPattern.length() - 2)
                    : originalPattern;
            // Turning off both ANSI switches keeps the escape codes even when no interactive
            // console is detected.
            PatternLayout coloredLayout = PatternLayout.newBuilder()
                    .withConfiguration(configuration)
                    .withPattern("%highlight{" + body + "}%n")
                    .withDisableAnsi(false)
                    .withNoConsoleNoAnsi(false)
                    .build();
            ConsoleAppender colored = ConsoleAppender.newBuilder()
                    .setName(COLORED_APPENDER)
                    .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
                    .setConfiguration(configuration)
                    .setLayout(coloredLayout)
                    .build();
            // The appender is started before it is attached, so events routed to it never reach a
            // stopped appender.
            colored.start();

            // The colored appender is added before SysOut is removed, so the root logger always
            // has a console target; updateLoggers makes existing loggers pick up the change.
            configuration.addAppender(colored);
            root.addAppender(colored, null, null);
            root.removeAppender("SysOut");
            context.updateLoggers();
            LoggerFactory.getLogger("HazamMultiworldMenager")
                    .info(Messages.english("messages.console_log_colors.64b1db8c9a"));
        } catch (RuntimeException | LinkageError failure) {
            LoggerFactory.getLogger("HazamMultiworldMenager")
                    .warn(Messages.english("messages.console_log_colors.f50b1f32dd"), failure.toString());
        }
    }
}
