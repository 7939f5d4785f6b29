/*
 * The HTTP verbs available to request code.
 */
package oceanic.connectivity;

public enum HttpRequestMethod {
	GET,
	POST,
	PUT,
	DELETE,
	HEAD,
	PATCH,
}
