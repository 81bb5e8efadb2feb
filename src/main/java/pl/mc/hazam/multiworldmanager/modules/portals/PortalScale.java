/*
 * Represents a conversion ratio written as source:destination and applies it to coordinates by
 * multiplying them by destination divided by source. parse accepts only plain decimals on each
 * side, and the constructor bounds their size and the ratio. toString writes back the same text
 * form that parse reads.
 */
package pl.mc.hazam.multiworldmanager.modules.portals;

import java.math.BigDecimal;
import java.math.MathContext;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Validated ratio written as {@code source:destination}. */
public record PortalScale(BigDecimal source, BigDecimal destination) {
    private static final BigDecimal MAX_FACTOR = new BigDecimal("1000000");
    private static final BigDecimal MIN_FACTOR = new BigDecimal("0.000001");

    public PortalScale {
        // Each side is limited to 24 digits of precision and a scale of at most 24 in absolute
        // value; zero or negative sides are refused.
        if (source == null || destination == null || source.signum() <= 0 || destination.signum() <= 0
                || source.precision() > 24 || destination.precision() > 24
                || Math.abs((long) source.scale()) > 24 || Math.abs((long) destination.scale()) > 24) {
            throw invalid();
        }
        // The ratio must lie between 0.000001 and 1000000 inclusive: 1:8 gives 8 and passes, while
        // 1:2000000 is refused.
        BigDecimal ratio = destination.divide(source, MathContext.DECIMAL128);
        if (ratio.compareTo(MAX_FACTOR) > 0 || ratio.compareTo(MIN_FACTOR) < 0) {
            throw invalid();
        }
        // Trailing zeros are stripped only after validation, so 8.0:1.00 is stored and printed as
        // 8:1.
        source = source.stripTrailingZeros();
        destination = destination.stripTrailingZeros();
    }

    /** Returns the identity conversion. */
    public static PortalScale identity() {
        return new PortalScale(BigDecimal.ONE, BigDecimal.ONE);
    }

    /** Parses an optional decimal ratio; {@code null} yields the identity conversion. */
    public static PortalScale parse(String value) {
        if (value == null) {
            return identity();
        }
        if (value.length() > 80) {
            throw invalid();
        }
        // The -1 limit keeps empty pieces, so "8:" yields an empty second part that fails the
        // decimal check, and "1:2:3" yields three parts.
        String[] parts = value.trim().split(":", -1);
        if (parts.length != 2 || !decimal(parts[0]) || !decimal(parts[1])) {
            throw invalid();
        }
        try {
            return new PortalScale(new BigDecimal(parts[0]), new BigDecimal(parts[1]));
        } catch (NumberFormatException exception) {
            throw invalid();
        }
    }

    /** Accepts only fixed-format {@code integer} or {@code integer.fraction} numbers. */
    private static boolean decimal(String text) {
        return text.matches("[0-9]+(?:\\.[0-9]+)?");
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(Messages.english("portals.invalid_scale"));
    }

    /** Returns destination/source as a double, dividing in decimal arithmetic first. */
    public double factor() {
        return destination.divide(source, MathContext.DECIMAL128).doubleValue();
    }

    /** Scales one coordinate component by the factor, rejecting non-finite values. */
    public double scale(double coordinate) {
        if (!Double.isFinite(coordinate)) {
            throw invalid();
        }
        // With factor 8 the coordinate 100.5 becomes 804.0; a product that overflows to infinity
        // is refused.
        double result = coordinate * factor();
        if (!Double.isFinite(result)) {
            throw invalid();
        }
        return result;
    }

    @Override
    public String toString() {
        return source.toPlainString() + ":" + destination.toPlainString();
    }
}
