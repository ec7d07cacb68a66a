/*
 * Keeps one process-wide instance, created on first use, that holds a RestClient, an error
 * reporter that passes exceptions to that client asynchronously, and the placement list. Callers
 * reach the backend through getInstance().restClient, and the placements stay null until
 * setPlacements runs.
 */
package ly.persona.sdk;

import java.util.List;

/**
 * Holds what the ads share: the backend client, the placements from init and the error reporter.
 */
final class AdService {

    private static AdService instance;

    final RestClient restClient = new RestClient();
    final ErrorLogger errorLogger = new ErrorLogger();

    private volatile List<InitResult.Placement> placements;

    private AdService() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    static synchronized AdService getInstance() {
        if (instance == null) {
            instance = new AdService();
        }
        return instance;
    }

    List<InitResult.Placement> getPlacements() {
        return placements;
    }

    void setPlacements(List<InitResult.Placement> placements) {
        this.placements = placements;
    }

    String getLogTag() {
        return "AdService";
    }

    final class ErrorLogger {

        void logError(Throwable throwable, String description) {
            restClient.reportExceptionAsync(throwable, description);
        }
    }
}
