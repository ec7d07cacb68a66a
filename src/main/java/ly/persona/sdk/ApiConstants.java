package ly.persona.sdk;

/**
 * The backend the SDK talks to; the system property api.environment picks another one.
 */
final class ApiConstants {

    /**
     * Read once when the class loads. The value must name an ApiEnvironment constant, or valueOf
     * throws.
     */
    static final ApiEnvironment DEFAULT_ENVIRONMENT =
            ApiEnvironment.valueOf(System.getProperty("api.environment", "PROD"));

    private ApiConstants() {
    }
}
