/*
 * Overrides XmlParserTrampoline hooks for InputSource, StreamSource and XMLInputFactory stream and
 * reader inputs, replacing the reader or byte stream with a ReaderProxy or InputStreamProxy built
 * from the two backends. Wrapping happens only while the deserial backend reports external XML
 * enabled, and never for null or already proxied inputs. The getter hooks return the possibly
 * wrapped object, while the createXMLStreamReader hooks pass it with the other arguments on to
 * XMLParserAccess.
 */
package valvirel.core.xml;

import valvirel.core.access.XMLParserAccess;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.security.io.InputStreamProxy;
import valvirel.core.security.io.ReaderProxy;
import valvirel.core.trampolines.XmlParserTrampoline;

public class XmlParserTrampolineImpl extends XmlParserTrampoline {

	private final DeserialBackend deserialBackend;
	private final SanitizationBackend sanitizationBackend;

	public XmlParserTrampolineImpl(DeserialBackend deserialBackend,
			SanitizationBackend sanitizationBackend) {
		this.deserialBackend = deserialBackend;
		this.sanitizationBackend = sanitizationBackend;
	}


	/**
	 * The caller receives the object from getImpl, not the ReaderProxy itself.
	 */
	private Object makeReaderProxy(Object reader) {
		ReaderProxy r = new ReaderProxy(reader, deserialBackend, sanitizationBackend);
		return r.getImpl();
	}

	@Override
	protected Object inputSource_getCharacterStream_impl(Object inputSource, Object reader) {
		// The inputSource argument is not consulted; only the reader decides whether to wrap.
		if (shouldUseSecureProxy(reader)) return makeReaderProxy(reader);
		return reader;
	}

	@Override
	protected Object streamSource_getReader_impl(Object streamSource, Object reader) {
		if (shouldUseSecureProxy(reader)) return makeReaderProxy(reader);
		return reader;
	}

	private Object makeInputStreamProxy(Object inputStream) {
		InputStreamProxy s = new InputStreamProxy(inputStream, deserialBackend, sanitizationBackend);
		return s.getImpl();
	}

	@Override
	protected Object inputSource_getByteStream_impl(Object inputSource, Object inputStream) {
		if (shouldUseSecureProxy(inputStream)) return makeInputStreamProxy(inputStream);
		return inputStream;
	}

	@Override
	protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(
			Object impl, Object inputStream) {
		// The parameter is reassigned so the factory call below receives the proxy when one is
		// made, or the original stream otherwise.
		if (shouldUseSecureProxy(inputStream)) {
			inputStream = makeInputStreamProxy(inputStream);
		}
		// XMLParserAccess.get() is looked up on each call instead of being kept in a field.
		return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(impl, inputStream);
	}

	@Override
	protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(
			Object impl, String systemId, Object inputStream) {
		if (shouldUseSecureProxy(inputStream)) {
			inputStream = makeInputStreamProxy(inputStream);
		}
		return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(impl, systemId, inputStream);
	}

	@Override
	protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(
			Object impl, Object inputStream, String encoding) {
		if (shouldUseSecureProxy(inputStream)) {
			inputStream = makeInputStreamProxy(inputStream);
		}
		return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(impl, inputStream, encoding);
	}

	@Override
	protected Object xmlInputFactory_createXMLStreamReader_reader_impl(
			Object impl, Object reader) {
		if (shouldUseSecureProxy(reader)) {
			reader = makeReaderProxy(reader);
		}
		return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(impl, reader);
	}

	@Override
	protected Object xmlInputFactory_createXMLStreamReader_reader_impl(
			Object impl, String systemId, Object reader) {
		if (shouldUseSecureProxy(reader)) {
			reader = makeReaderProxy(reader);
		}
		return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(impl, systemId, reader);
	}

	@Override
	protected Object xmlInputFactory_createXMLStreamReader_reader_impl(
			Object impl, Object reader, String encoding) {
		if (shouldUseSecureProxy(reader)) {
			reader = makeReaderProxy(reader);
		}
		return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(impl, reader, encoding);
	}


	private boolean shouldUseSecureProxy(Object instance) {
		// When external XML is disabled, every hook returns or forwards its input unchanged.
		if (!deserialBackend.isExternalXmlEnabled()) return false;
		// Skipping existing proxies keeps a stream from being wrapped again when it passes through
		// more than one hook, and null stays null.
		if (isNullOrIsSecureProxyClass(instance)) return false;
		return true;
	}

	private static boolean isNullOrIsSecureProxyClass(Object o) {
		if (o == null) return true;
		if (InputStreamProxy.isInstanceOfInputStreamProxy(o)) return true;
		if (ReaderProxy.isInstanceOfReaderProxy(o)) return true;
		return false;
	}
}
