package valvirel.core.security.io;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.Namespace;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyImpl;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.ClassName;

/**
 * Proxy of a Reader handed to an XML parser or read as a request body: the generated proxy class extends the
 * reader's type and passes every read to the wrapped reader. {@link #getImpl()} is what the application gets.
 */
public class ReaderProxy extends ObjectProxy {

	private static final ClassName READER = ClassName.fromDotName("java.io.Reader");

	protected final Reader reader;

	public ReaderProxy(final Object reader, final DeserialBackend deserialBackend, final SanitizationBackend sanitizationBackend) {
		this(reader, READER);
	}

	protected ReaderProxy(final Object reader, final ClassName objectClass) {
		super(Namespace.of(reader), objectClass);
		this.reader = (Reader) reader;
	}

	public static boolean isInstanceOfReaderProxy(final Object o) {
		return o instanceof ObjectProxyImpl && ((ObjectProxyImpl) o).getProxy() instanceof ReaderProxy;
	}

	@ObjectProxyMethod
	public int read() throws IOException {
		return reader.read();
	}

	@ObjectProxyMethod
	public int read(final char[] cbuf) throws IOException {
		return reader.read(cbuf);
	}

	@ObjectProxyMethod
	public int read(final char[] cbuf, final int off, final int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	@ObjectProxyMethod
	public int read(final CharBuffer target) throws IOException {
		return reader.read(target);
	}

	@ObjectProxyMethod
	public long skip(final long n) throws IOException {
		return reader.skip(n);
	}

	@ObjectProxyMethod
	public boolean ready() throws IOException {
		return reader.ready();
	}

	@ObjectProxyMethod
	public boolean markSupported() {
		return reader.markSupported();
	}

	@ObjectProxyMethod
	public void mark(final int readAheadLimit) throws IOException {
		reader.mark(readAheadLimit);
	}

	@ObjectProxyMethod
	public void reset() throws IOException {
		reader.reset();
	}

	@ObjectProxyMethod
	public void close() throws IOException {
		reader.close();
	}
}
