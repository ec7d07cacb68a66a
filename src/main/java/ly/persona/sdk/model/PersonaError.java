/*
 * A Throwable that carries a numeric error code; create picks a fixed message by code and appends
 * the cause's text when there is one.
 */
package ly.persona.sdk.model;

/**
 * An SDK failure with its error code; the message names the failure and its cause.
 */
public final class PersonaError extends Throwable {

    public static final int INIT_FAILED = 1;
    public static final int REQUEST_FAILED = 2;
    public static final int NO_AD = 3;
    public static final int NOT_READY = 4;

    /**
     * Each index matches its code constant; index 0 is the fallback for unknown codes.
     */
    private static final String[] MESSAGES = {
            "Unknown error", "Initialization failed", "Request failed", "No ad available", "Ad is not ready"
    };

    private final int errorCode;

    private PersonaError(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public static PersonaError create(int code, Throwable cause) {
        // Codes outside 1 to 4, such as 0 or 9, get "Unknown error" but keep their own code. With
        // a cause, code 3 reads "No ad available: " followed by the cause's toString.
        String message = code > 0 && code < MESSAGES.length ? MESSAGES[code] : MESSAGES[0];
        return new PersonaError(code, cause == null ? message : message + ": " + cause, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
