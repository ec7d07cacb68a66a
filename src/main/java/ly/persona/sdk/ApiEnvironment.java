/*
 * Enumerates the API environments, each tied to one base URL; the MOCK URL can be overridden
 * through the api.mock.url system property.
 */
package ly.persona.sdk;

enum ApiEnvironment {
    MOCK(System.getProperty("api.mock.url", "https://mock.com")),
    DEV("http://203.0.113.10:3000/api"),
    PROD("https://sdk.vendor.example/api"),
    PERSONA("https://vendor.example");

    private String baseUrl;

    ApiEnvironment(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
