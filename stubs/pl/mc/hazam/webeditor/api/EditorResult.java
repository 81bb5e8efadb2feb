// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.EditorResult; not its code.
package pl.mc.hazam.webeditor.api;

import java.util.List;
import java.util.Map;

/**
 * A product's answer: a status, a message key with its arguments (none on success), a JSON payload
 * as text and the fields that failed validation.
 */
public record EditorResult(Status status, String messageKey, Map<String, Object> messageArguments,
        String payloadJson, List<FieldError> fieldErrors) {
    public EditorResult {
        messageArguments = Map.copyOf(messageArguments);
        fieldErrors = List.copyOf(fieldErrors);
    }

    public static EditorResult ok(String payloadJson) {
        return new EditorResult(Status.OK, null, Map.of(), payloadJson, List.of());
    }

    public static EditorResult error(Status status, String messageKey) {
        return new EditorResult(status, messageKey, Map.of(), "{}", List.of());
    }

    public enum Status {
        OK,
        VALIDATION_FAILED,
        NOT_FOUND,
        FORBIDDEN,
        CONFLICT,
        UNAVAILABLE,
        CANCELLED,
        FAILED
    }

    public record FieldError(String field, String messageKey, Map<String, Object> messageArguments) {
        public FieldError {
            messageArguments = Map.copyOf(messageArguments);
        }
    }
}
