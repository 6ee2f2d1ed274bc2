/*
 * Builds three permission checks: one always grants, one grants to any principal, and one grants
 * when the principal's role set contains the exact role name.
 */
package restx.security;

public class PermissionFactory {
    public Permission open() {
        return principal -> true;
    }

    public Permission isAuthenticated() {
        return principal -> principal.isPresent();
    }

    public Permission hasRole(String role) {
        return principal -> principal.isPresent() && principal.get().roles.contains(role);
    }
}
