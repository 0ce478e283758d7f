package com.norvenia.photolab.events;

import java.util.Random;

/**
 * Base of the EventBus events that belong to one processing or sharing session. Receivers compare
 * sessionId with their own session and ignore events of other sessions.
 */
public class BaseEvent {

    private static final Random RANDOM = new Random();

    public final double sessionId;

    public BaseEvent(double sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * An event that belongs to no session gets a fresh id of its own, so it matches no receiver's
     * session by chance.
     */
    public BaseEvent() {
        this(nextRandom());
    }

    /**
     * Kotlin callers read the session id as _sessionId.
     */
    public final double get_sessionId() {
        return sessionId;
    }

    /**
     * A new random session id, in [0, 1).
     */
    public static double nextRandom() {
        synchronized (RANDOM) {
            return RANDOM.nextDouble();
        }
    }

    public static double newSessionId() {
        return nextRandom();
    }

    public static double generateSessionId() {
        return nextRandom();
    }
}
