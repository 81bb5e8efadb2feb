package pl.mc.hazam.multiworldmanager.api.catalog;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fingerprints worldgen facts, so an accepted worldgen can be recognised when the same facts are
 * detected again. The fingerprint does not depend on map order or number type: the facts are
 * written in a canonical form (keys sorted, numbers by value) and hashed with SHA-256. The
 * top-level "origin" only tells where the facts were read from (a created world's facts and those
 * detected from its loaded definition differ there), so it is left out.
 */
public final class WorldgenApproval {
    private WorldgenApproval() {}

    /**
     * Lowercase SHA-256 hex, or null for null or empty facts, non-text keys, non-finite numbers
     * and values other than maps, lists, text, numbers, booleans and null.
     */
    public static String fingerprint(Map<?, ?> facts) {
        if (facts == null || facts.isEmpty()) return null;
        Map<Object, Object> worldgen = new HashMap<>(facts);
        worldgen.remove("origin");
        StringBuilder canonical = new StringBuilder();
        if (!append(canonical, worldgen)) return null;
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static boolean append(StringBuilder out, Object value) {
        switch (value) {
            case null -> out.append("null");
            case Boolean flag -> out.append(flag);
            case String text -> quote(out, text);
            case Double number when !Double.isFinite(number) -> { return false; }
            case Float number when !Float.isFinite(number) -> { return false; }
            case Double number -> out.append(plain(new BigDecimal(number.toString())));
            case Float number -> out.append(plain(new BigDecimal(number.toString())));
            case BigDecimal number -> out.append(plain(number));
            case BigInteger number -> out.append(number);
            case Long number -> out.append(number.longValue());
            case Integer number -> out.append(number.intValue());
            case Short number -> out.append(number.shortValue());
            case Byte number -> out.append(number.byteValue());
            case Map<?, ?> map -> {
                TreeMap<String, Object> sorted = new TreeMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (!(entry.getKey() instanceof String key)) return false;
                    sorted.put(key, entry.getValue());
                }
                out.append('{');
                for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                    if (out.charAt(out.length() - 1) != '{') out.append(',');
                    quote(out, entry.getKey());
                    out.append(':');
                    if (!append(out, entry.getValue())) return false;
                }
                out.append('}');
            }
            case List<?> list -> {
                out.append('[');
                for (int index = 0; index < list.size(); index++) {
                    if (index > 0) out.append(',');
                    if (!append(out, list.get(index))) return false;
                }
                out.append(']');
            }
            default -> { return false; }
        }
        return true;
    }

    /** 1, 1.0 and 1.00 all give "1". */
    private static String plain(BigDecimal number) {
        return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"').append(text.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }
}
