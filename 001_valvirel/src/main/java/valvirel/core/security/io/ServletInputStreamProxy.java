package valvirel.core.security.io;

import java.io.IOException;
import java.util.Arrays;

import valvirel.core.accessors.ServletInputStreamAccessor;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.multipart.MultiPartData;
import valvirel.core.security.multipart.MultiPartDataParser;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.ClassName;

/**
 * Proxy of a request's ServletInputStream. Besides the reads of {@link InputStreamProxy} it passes the servlet
 * methods to the wrapped stream; the lines read with readLine (how multipart/form-data bodies are read) are
 * parsed into form parameters and files, and each complete part is given to the sanitization rules.
 */
public final class ServletInputStreamProxy extends InputStreamProxy {

	private final SanitizationBackend sanitizationBackend;

	private final ServletInputStreamAccessor accessor;

	private MultiPartData part = new MultiPartData();

	public ServletInputStreamProxy(final Object inputStream,
								   final DeserialBackend deserialBackend,
								   final SanitizationBackend sanitizationBackend,
								   final ServletInputStreamAccessor accessor,
								   final ClassName servletInputStreamFqn) {
		super(inputStream, servletInputStreamFqn);
		this.sanitizationBackend = sanitizationBackend;
		this.accessor = accessor;
	}

	@ObjectProxyMethod
	public int readLine(final byte[] b, final int off, final int len) throws IOException {
		final int n = accessor.getServletInputStream_readLine().invokeInt(in, b, off, len);
		if (n > 0 && sanitizationBackend.isSanitizationEnabled()) {
			final MultiPartData next = MultiPartDataParser.parse(part, Arrays.copyOfRange(b, off, off + n));
			if (next != part) {
				sanitize(part);
				part = next;
			}
		}
		return n;
	}

	private void sanitize(final MultiPartData complete) throws IOException {
		final String uri = ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent());
		final SanitizerResult result;
		if (complete.isFileType()) {
			result = sanitizationBackend.logAndSanitize(new String(complete.getFileData()),
					LoggingDetails.multipartFormDataFile(complete.getFilename()), uri);
		} else {
			result = sanitizationBackend.logAndSanitize(complete.getParamValues().toArray(new String[0]),
					LoggingDetails.multipartFormDataParameter(complete.getName()), uri);
		}
		if (SanitizerResult.ATTACK.equals(result)) {
			throw new IOException("A payload has been classified as malicious");
		}
	}

	@ObjectProxyMethod
	public boolean isFinished() {
		return accessor.getServletInputStream_isFinished().invokeBoolean(in);
	}

	@ObjectProxyMethod
	public boolean isReady() {
		return accessor.getServletInputStream_isReady().invokeBoolean(in);
	}

	@ObjectProxyMethod({"setReadListener(Ljakarta/servlet/ReadListener;)V", "setReadListener(Ljavax/servlet/ReadListener;)V"})
	public void setReadListener(final Object readListener) {
		accessor.getServletInputStream_setReadListener().invoke(in, readListener);
	}
}
