/*
 * Checks how ConsoleLogColors.install treats the multiworld.console.plain system property on the
 * root logger. With the property set, only the SysOut appender stays. With it cleared, a single
 * coloured appender replaces it, even after two installs.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

class ConsoleLogColorsTest {
    @Test
    void plainRequestLeavesSysOutElseAColouredCopyReplacesItOnce() {
        // The test is skipped whenever NO_COLOR exists in the environment at all, even with an
        // empty value.
        assumeTrue(System.getenv("NO_COLOR") == null);
        LoggerConfig root = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger();
        System.setProperty("multiworld.console.plain", "true");
        ConsoleLogColors.install();
        assertEquals(Set.of("SysOut"), root.getAppenders().keySet());

        System.clearProperty("multiworld.console.plain");
        ConsoleLogColors.install();
        // The second install checks repeat calls: the root logger must still hold exactly one
        // appender, not two coloured copies.
        ConsoleLogColors.install();
        assertEquals(Set.of("MultiWorldColoredSysOut"), root.getAppenders().keySet());
        // The whole line sits inside %highlight, and the trailing %n stays outside it.
        assertEquals("%highlight{[%d{HH:mm:ss}] [%t/%level]: %msg}%n", ((PatternLayout) root.getAppenders()
                .get("MultiWorldColoredSysOut").getLayout()).getConversionPattern());
    }
}
