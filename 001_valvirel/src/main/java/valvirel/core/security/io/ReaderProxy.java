package valvirel.core.security.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.CharBuffer;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.Namespace;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyImpl;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.xml.XxeInspector;
import valvirel.core.utils.ClassName;

/**
 * Proxy of a Reader handed to an XML parser or read as a request body: the generated proxy class extends the
 * reader's type and passes every read to the wrapped reader. {@link #getImpl()} is what the application gets.
 * Given an XML parser's reader, the first read reads the whole document and checks it against the XXE rules.
 */
public class ReaderProxy extends ObjectProxy {

	private static final ClassName READER = ClassName.fromDotName("java.io.Reader");

	protected final Reader reader;

	private Reader document;

	private DeserialBackend deserialBackend;

	public ReaderProxy(final Object reader, final DeserialBackend deserialBackend, final SanitizationBackend sanitizationBackend) {
		this(reader, READER);
		this.deserialBackend = deserialBackend;
	}

	protected ReaderProxy(final Object reader, final ClassName objectClass) {
		super(Namespace.of(reader), objectClass);
		this.reader = (Reader) reader;
		this.document = this.reader;
	}

	private Reader document() throws IOException {
		if (deserialBackend != null) {
			final StringWriter read = new StringWriter();
			reader.transferTo(read);
			XxeInspector.checkAllowed(read.toString(), deserialBackend.getMarshalStorage());
			document = new StringReader(read.toString());
			deserialBackend = null;
		}
		return document;
	}

	public static boolean isInstanceOfReaderProxy(final Object o) {
		return o instanceof ObjectProxyImpl && ((ObjectProxyImpl) o).getProxy() instanceof ReaderProxy;
	}

	@ObjectProxyMethod
	public int read() throws IOException {
		return document().read();
	}

	@ObjectProxyMethod
	public int read(final char[] cbuf) throws IOException {
		return document().read(cbuf);
	}

	@ObjectProxyMethod
	public int read(final char[] cbuf, final int off, final int len) throws IOException {
		return document().read(cbuf, off, len);
	}

	@ObjectProxyMethod
	public int read(final CharBuffer target) throws IOException {
		return document().read(target);
	}

	@ObjectProxyMethod
	public long skip(final long n) throws IOException {
		return document().skip(n);
	}

	@ObjectProxyMethod
	public boolean ready() throws IOException {
		return document().ready();
	}

	@ObjectProxyMethod
	public boolean markSupported() {
		return document.markSupported();
	}

	@ObjectProxyMethod
	public void mark(final int readAheadLimit) throws IOException {
		document().mark(readAheadLimit);
	}

	@ObjectProxyMethod
	public void reset() throws IOException {
		document().reset();
	}

	@ObjectProxyMethod
	public void close() throws IOException {
		reader.close();
	}
}
