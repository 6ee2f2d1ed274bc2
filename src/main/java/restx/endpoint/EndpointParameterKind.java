/*
 * Where a named parameter is read from: the captured path segments or the query string.
 */
package restx.endpoint;

public enum EndpointParameterKind {
    PATH, QUERY
}
