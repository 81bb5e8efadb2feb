/*
 * Holds one finding; toString renders it as e.g. "ERROR [code] location: message".
 */
package pl.mc.hazam.multiworldmanager.api.validation;

/**
 * An immutable validation finding.
 */
public record ValidationIssue(ValidationSeverity severity, String code, String location, String message) {
    @Override public String toString() { return severity + " [" + code + "] " + location + ": " + message; }
}
