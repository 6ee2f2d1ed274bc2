/*
 * Handles login, lookup of the current session and logout for a single admin account. The
 * constructor hashes the configured password once. authenticate compares the hash sent by the
 * client with it, opens a session through Sessions and binds that session to the calling thread.
 * logout closes sessions in Sessions and unbinds the thread's session.
 */
package restx.security;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import restx.Status;
import restx.WebException;
import restx.http.HttpStatus;

public class SessionResource {
    private final Sessions sessions;
    private final Optional<String> adminPasswordHash;

    public SessionResource(Sessions sessions, Optional<String> adminPassword) {
        this.sessions = sessions;
        // The hash is stored as lowercase hex MD5 of the UTF-8 password. An absent password leaves
        // this absent, and then every login is refused.
        this.adminPasswordHash = adminPassword.transform(password -> Hashing.md5().hashString(password, StandardCharsets.UTF_8).toString());
    }

    public Session authenticate(Map session) {
        // A missing or non-map principal becomes an empty map, so a body like {} fails the name
        // check with 401 instead of throwing.
        Map<?, ?> principal = session.get("principal") instanceof Map ? (Map<?, ?>) session.get("principal") : ImmutableMap.of();
        if (!adminPasswordHash.isPresent() || !"admin".equals(principal.get("name"))
                || !adminPasswordHash.get().equals(principal.get("passwordHash"))) {
            throw new WebException(HttpStatus.UNAUTHORIZED);
        }
        // The session principal is always admin with only the restx-admin role, whatever else the
        // body held.
        Session opened = sessions.open(new Session.Principal("admin", ImmutableSet.of("restx-admin")));
        Session.setCurrent(Optional.of(opened));
        return opened;
    }

    public Optional<Session> currentSession() {
        return Session.current();
    }

    public Status logout(String sessionKey) {
        // The given key is closed even when it is unknown, which changes nothing, and the thread's
        // own session is closed as well.
        sessions.close(sessionKey);
        if (Session.current().isPresent()) {
            sessions.close(Session.current().get().key);
            Session.setCurrent(Optional.<Session>absent());
        }
        return Status.of("logout");
    }
}
