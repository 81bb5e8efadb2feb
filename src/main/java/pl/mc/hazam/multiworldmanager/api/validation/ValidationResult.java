package pl.mc.hazam.multiworldmanager.api.validation;

import java.util.List;

/** All findings of one validation run, in the order found. */
public record ValidationResult(List<ValidationIssue> issues) {
    public ValidationResult {
        issues = List.copyOf(issues);
    }

    /** Valid means no ERROR; warnings and information are allowed. */
    public boolean valid() {
        return errorCount() == 0;
    }

    public long errorCount() {
        return issues.stream().filter(issue -> issue.severity() == ValidationSeverity.ERROR).count();
    }

    public long warningCount() {
        return issues.stream().filter(issue -> issue.severity() == ValidationSeverity.WARNING).count();
    }
}
