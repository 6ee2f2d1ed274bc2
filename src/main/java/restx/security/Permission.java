/*
 * Decides from an optional principal, absent when there is no session, whether access is granted.
 */
package restx.security;

import com.google.common.base.Optional;

public interface Permission {
    boolean has(Optional<Session.Principal> principal);
}
