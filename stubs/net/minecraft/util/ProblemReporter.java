// Stand-in for Minecraft's net.minecraft.util.ProblemReporter (collects serialization problems); not the game's code.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(Problem problem);

    interface Problem {
        String description();
    }

    /** Names what was being read or written, for the report. */
    @FunctionalInterface
    interface PathElement {
        String get();
    }

    /** Keeps every reported problem, so a caller can refuse a partial result. */
    class Collector implements ProblemReporter {
        private final List<Problem> problems = new ArrayList<>();

        @Override
        public void report(Problem problem) {
            problems.add(problem);
        }

        public boolean isEmpty() {
            return problems.isEmpty();
        }

        public String getReport() {
            return problems.stream().map(Problem::description).collect(Collectors.joining("\n"));
        }
    }

    /** A collector that logs what it collected when closed. */
    class ScopedCollector extends Collector implements AutoCloseable {
        private final PathElement path;
        private final Logger logger;

        public ScopedCollector(PathElement path, Logger logger) {
            this.path = path;
            this.logger = logger;
        }

        @Override
        public void close() {
            if (!isEmpty()) logger.warn("Problems found while processing {}:\n{}", path.get(), getReport());
        }
    }
}
