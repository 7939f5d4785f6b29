package valvirel.core.security.io;

import java.io.IOException;
import java.io.InputStream;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.Namespace;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyImpl;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.ClassName;

/**
 * Proxy of an InputStream handed to an XML parser or read as a request body: the generated proxy class extends
 * the stream's type and passes every read to the wrapped stream. {@link #getImpl()} is what the application gets.
 */
public class InputStreamProxy extends ObjectProxy {

	private static final ClassName INPUT_STREAM = ClassName.fromDotName("java.io.InputStream");

	protected final InputStream in;

	public InputStreamProxy(final Object inputStream, final DeserialBackend deserialBackend, final SanitizationBackend sanitizationBackend) {
		this(inputStream, INPUT_STREAM);
	}

	protected InputStreamProxy(final Object inputStream, final ClassName objectClass) {
		super(Namespace.of(inputStream), objectClass);
		this.in = (InputStream) inputStream;
	}

	public static boolean isInstanceOfInputStreamProxy(final Object o) {
		return o instanceof ObjectProxyImpl && ((ObjectProxyImpl) o).getProxy() instanceof InputStreamProxy;
	}

	@ObjectProxyMethod
	public int read() throws IOException {
		return in.read();
	}

	@ObjectProxyMethod
	public int read(final byte[] b) throws IOException {
		return in.read(b);
	}

	@ObjectProxyMethod
	public int read(final byte[] b, final int off, final int len) throws IOException {
		return in.read(b, off, len);
	}

	@ObjectProxyMethod
	public long skip(final long n) throws IOException {
		return in.skip(n);
	}

	@ObjectProxyMethod
	public int available() throws IOException {
		return in.available();
	}

	@ObjectProxyMethod
	public void close() throws IOException {
		in.close();
	}

	@ObjectProxyMethod
	public void mark(final int readlimit) {
		in.mark(readlimit);
	}

	@ObjectProxyMethod
	public void reset() throws IOException {
		in.reset();
	}

	@ObjectProxyMethod
	public boolean markSupported() {
		return in.markSupported();
	}
}
