package valvirel.core.trampolines;

import java.io.InputStream;
import java.io.Reader;

import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;

/**
 * The inputs XML parsers read: the streams and readers of SAX input sources and stream sources, and
 * those a StAX stream reader is created on, which the core may wrap to watch external entities.
 */
public abstract class XmlParserTrampoline extends BootstrapTrampoline {
    private static XmlParserTrampoline impl;

    protected XmlParserTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object inputSource_getCharacterStream_impl(Object inputSource, Object reader);

    protected abstract Object streamSource_getReader_impl(Object streamSource, Object reader);

    protected abstract Object inputSource_getByteStream_impl(Object inputSource, Object inputStream);

    protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object impl, Object inputStream);

    protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object impl, String systemId, Object inputStream);

    protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object impl, Object inputStream, String encoding);

    protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object impl, Object reader);

    protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object impl, String systemId, Object reader);

    protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object impl, Object reader, String encoding);

    @ExitHookFor(method = "org/xml/sax/InputSource.getCharacterStream()Ljava/io/Reader;")
    public static Object inputSource_getCharacterStream(Object tag, Object inputSource, Object reader) {
        return impl.inputSource_getCharacterStream_impl(inputSource, reader);
    }

    @ExitHookFor(method = "javax/xml/transform/stream/StreamSource.getReader()Ljava/io/Reader;")
    public static Object streamSource_getReader(Object tag, Object streamSource, Object reader) {
        return impl.streamSource_getReader_impl(streamSource, reader);
    }

    @ExitHookFor(method = "org/xml/sax/InputSource.getByteStream()Ljava/io/InputStream;")
    public static Object inputSource_getByteStream(Object tag, Object inputSource, Object inputStream) {
        return impl.inputSource_getByteStream_impl(inputSource, inputStream);
    }

    @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;")
    public static Object xmlInputFactory_createXMLStreamReader(Object factory, InputStream inputStream) {
        return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(factory, inputStream);
    }

    @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;")
    public static Object xmlInputFactory_createXMLStreamReader(Object factory, String systemId, InputStream inputStream) {
        return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(factory, systemId, inputStream);
    }

    @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;")
    public static Object xmlInputFactory_createXMLStreamReader(Object factory, InputStream inputStream, String encoding) {
        return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(factory, inputStream, encoding);
    }

    @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;")
    public static Object xmlInputFactory_createXMLStreamReader(Object factory, Reader reader) {
        return impl.xmlInputFactory_createXMLStreamReader_reader_impl(factory, reader);
    }

    @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;")
    public static Object xmlInputFactory_createXMLStreamReader(Object factory, String systemId, Reader reader) {
        return impl.xmlInputFactory_createXMLStreamReader_reader_impl(factory, systemId, reader);
    }
}
