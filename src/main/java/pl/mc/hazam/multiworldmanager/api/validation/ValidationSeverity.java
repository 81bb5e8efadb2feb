package pl.mc.hazam.multiworldmanager.api.validation;

/**
 * Severity assigned to a validation finding.
 */
public enum ValidationSeverity {
    /**
     * Declared most severe first, so natural enum order ranks ERROR before INFO.
     */
    ERROR, WARNING, INFO
}
