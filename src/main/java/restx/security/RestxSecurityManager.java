/*
 * Checks a permission against the principal of the session bound to the current thread.
 */
package restx.security;

import com.google.common.base.Optional;

import restx.RestxRequest;
import restx.RestxRequestMatch;
import restx.WebException;
import restx.http.HttpStatus;

public class RestxSecurityManager {
    public void check(RestxRequest request, RestxRequestMatch match, Permission permission) {
        Optional<Session> session = Session.current();
        Optional<Session.Principal> principal = session.isPresent() ? Optional.of(session.get().principal) : Optional.<Session.Principal>absent();
        if (!permission.has(principal)) {
            // A refusal with no session gives 401. A refusal of a principal that is present, such
            // as a guest lacking restx-admin under hasRole, gives 403.
            throw new WebException(principal.isPresent() ? HttpStatus.FORBIDDEN : HttpStatus.UNAUTHORIZED);
        }
    }
}
