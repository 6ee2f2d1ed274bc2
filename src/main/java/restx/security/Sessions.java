/*
 * Keeps open sessions and their access records in two concurrent maps keyed by the same random
 * UUID key. open registers a session and records its first access through touch. touch refreshes
 * lastAccess for a live key, close drops both entries, and getAll takes a snapshot of the access
 * records.
 */
package restx.security;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Sessions {
    private final ConcurrentMap<String, Session> live = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, SessionData> data = new ConcurrentHashMap<>();

    public Session open(Session.Principal principal) {
        Session session = new Session(UUID.randomUUID().toString(), principal);
        live.put(session.key, session);
        touch(Optional.of(session.key));
        return session;
    }

    public Optional<Session> touch(Optional<String> key) {
        // An absent key, or one not in live (for example one already closed), returns absent and
        // leaves data untouched.
        final Session session = key.isPresent() ? live.get(key.get()) : null;
        if (session == null) {
            return Optional.absent();
        }
        final Date now = new Date();
        // On first touch the new record has firstAccess equal to lastAccess. Later touches keep
        // the old firstAccess and metadata and move only lastAccess to now.
        data.merge(session.key, new SessionData(session.key, now, now, ImmutableMap.of("principal", session.principal.name)),
                (old, fresh) -> new SessionData(old.key, old.firstAccess, now, old.metadata));
        return Optional.of(session);
    }

    public void close(String key) {
        live.remove(key);
        data.remove(key);
    }

    public ImmutableList<SessionData> getAll() {
        // The result is a copy of the records at call time, in the map's unspecified order.
        return ImmutableList.copyOf(data.values());
    }

    public static class SessionData {
        public final String key;
        public final Date firstAccess;
        public final Date lastAccess;
        public final ImmutableMap<String, String> metadata;

        public SessionData(String key, Date firstAccess, Date lastAccess, ImmutableMap<String, String> metadata) {
            this.key = key;
            this.firstAccess = firstAccess;
            this.lastAccess = lastAccess;
            this.metadata = metadata;
        }
    }
}
