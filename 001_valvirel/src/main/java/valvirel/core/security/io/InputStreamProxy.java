package valvirel.core.security.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.Namespace;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyImpl;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.xml.XxeInspector;
import valvirel.core.utils.ClassName;

/**
 * Proxy of an InputStream handed to an XML parser or read as a request body: the generated proxy class extends
 * the stream's type and passes every read to the wrapped stream. {@link #getImpl()} is what the application gets.
 * Given an XML parser's stream, the first read reads the whole document and checks it against the XXE rules.
 */
public class InputStreamProxy extends ObjectProxy {

	private static final ClassName INPUT_STREAM = ClassName.fromDotName("java.io.InputStream");

	protected final InputStream in;

	private InputStream document;

	private DeserialBackend deserialBackend;

	public InputStreamProxy(final Object inputStream, final DeserialBackend deserialBackend, final SanitizationBackend sanitizationBackend) {
		this(inputStream, INPUT_STREAM);
		this.deserialBackend = deserialBackend;
	}

	protected InputStreamProxy(final Object inputStream, final ClassName objectClass) {
		super(Namespace.of(inputStream), objectClass);
		this.in = (InputStream) inputStream;
		this.document = in;
	}

	private InputStream document() throws IOException {
		if (deserialBackend != null) {
			final byte[] read = in.readAllBytes();
			XxeInspector.checkAllowed(new String(read, StandardCharsets.UTF_8), deserialBackend.getMarshalStorage());
			document = new ByteArrayInputStream(read);
			deserialBackend = null;
		}
		return document;
	}

	public static boolean isInstanceOfInputStreamProxy(final Object o) {
		return o instanceof ObjectProxyImpl && ((ObjectProxyImpl) o).getProxy() instanceof InputStreamProxy;
	}

	@ObjectProxyMethod
	public int read() throws IOException {
		return document().read();
	}

	@ObjectProxyMethod
	public int read(final byte[] b) throws IOException {
		return document().read(b);
	}

	@ObjectProxyMethod
	public int read(final byte[] b, final int off, final int len) throws IOException {
		return document().read(b, off, len);
	}

	@ObjectProxyMethod
	public long skip(final long n) throws IOException {
		return document().skip(n);
	}

	@ObjectProxyMethod
	public int available() throws IOException {
		return document().available();
	}

	@ObjectProxyMethod
	public void close() throws IOException {
		in.close();
	}

	@ObjectProxyMethod
	public void mark(final int readlimit) {
		document.mark(readlimit);
	}

	@ObjectProxyMethod
	public void reset() throws IOException {
		document().reset();
	}

	@ObjectProxyMethod
	public boolean markSupported() {
		return document.markSupported();
	}
}
