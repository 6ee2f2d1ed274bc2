package restx.monitor;

import restx.security.Sessions;

/**
 * Exposes every session held by the injected Sessions store through a single accessor.
 */
public class SessionsResource {
    private final Sessions sessions;

    public SessionsResource(Sessions sessions) {
        this.sessions = sessions;
    }

    public Iterable<Sessions.SessionData> metrics() {
        return sessions.getAll();
    }
}
