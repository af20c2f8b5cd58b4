/*
 * Stand-in for the NGL screen-capture engine's NGLWorkerListener (the engine is not in this repo):
 * what a worker tells its owner.
 */
package io.vec.ngl;

/**
 * Hears a worker's status changes and the cast session that a live worker opens.
 */
public interface NGLWorkerListener {
    int STATUS_STOPPED = 0;
    int STATUS_STARTED = 2;
    int STATUS_STOP_FAILED = 3;
    int STATUS_START_FAILED = 4;
    int STATUS_ERROR_OCCURRED = 5;

    /**
     * @param status         one of the STATUS_ values
     * @param additionalInfo an error code for the failed statuses, otherwise 0
     */
    void onStatusChanged(int status, int additionalInfo);

    void onCastSessionCreated(String sessionId);
}
