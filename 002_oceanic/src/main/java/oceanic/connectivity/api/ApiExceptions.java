/*
 * Builds the error text and exception that the response handlers throw when a response has an
 * unexpected status.
 */
package oceanic.connectivity.api;

import java.io.IOException;

import oceanic.connectivity.http.HttpResponse;

final class ApiExceptions
{
	static IOException badStatusCode(HttpResponse response) throws IOException {
		return new IOException(responseMessage(response));
	}

	static String responseMessage(HttpResponse response) throws IOException {
		// For example, code 503 gives "Response code [503] for URL[<destination>] - <server
		// message>".
		return String.format("Response code [%s] for URL[%s] - %s", response.getResponseCode(), response.getDestination(), response.getResponseMessage());
	}
}
