package valvirel.core.security.io;

import java.io.BufferedReader;
import java.io.IOException;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.ClassName;

/**
 * Proxy of the BufferedReader of a request body ({@code ServletRequest.getReader()}); adds readLine to the
 * reads of {@link ReaderProxy}.
 */
public final class BufferedReaderProxy extends ReaderProxy {

	private static final ClassName BUFFERED_READER = ClassName.fromDotName("java.io.BufferedReader");

	public BufferedReaderProxy(final BufferedReader reader, final DeserialBackend deserialBackend, final SanitizationBackend sanitizationBackend) {
		super(reader, BUFFERED_READER);
	}

	@ObjectProxyMethod
	public String readLine() throws IOException {
		return ((BufferedReader) reader).readLine();
	}
}
