/*
 * Holds a session's key and principal. A thread-local that starts absent binds at most one session
 * to each thread.
 */
package restx.security;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

public class Session {
    public static final String COOKIE = "RestxSession";
    /**
     * The value is per thread, so a session set here is not seen by other threads and stays until
     * it is reset to absent.
     */
    private static final ThreadLocal<Optional<Session>> CURRENT = ThreadLocal.withInitial(Optional::absent);

    public final String key;
    public final Principal principal;

    public Session(String key, Principal principal) {
        this.key = key;
        this.principal = principal;
    }

    public static Optional<Session> current() {
        return CURRENT.get();
    }

    public static void setCurrent(Optional<Session> session) {
        CURRENT.set(session);
    }

    public static class Principal {
        public final String name;
        /**
         * Role names are matched exactly by PermissionFactory.hasRole.
         */
        public final ImmutableSet<String> roles;

        public Principal(String name, ImmutableSet<String> roles) {
            this.name = name;
            this.roles = roles;
        }
    }
}
