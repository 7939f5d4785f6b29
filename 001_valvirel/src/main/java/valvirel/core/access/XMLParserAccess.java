package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

/**
 * Access methods for javax.xml.stream.XMLInputFactory.
 *
 */
public final class XMLParserAccess extends Access {

  private static XMLParserAccess access;

  public static void install(XMLParserAccess access) {
    checkInstall(XMLParserAccess.access, access);
    XMLParserAccess.access = access;
  }

  public static XMLParserAccess get() {
    return access;
  }

  private static final String XML_INPUT_FACTORY = "javax/xml/stream/XMLInputFactory.createXMLStreamReader";
  private static final String XML_STREAM_READER = "Ljavax/xml/stream/XMLStreamReader;";

  // Methods
  private final MegamorphicMethod<Object> createXMLStreamReaderInputStream = new MegamorphicMethod<Object>(
      (ClassLoader) null, XML_INPUT_FACTORY + "(Ljava/io/InputStream;)" + XML_STREAM_READER);

  private final MegamorphicMethod<Object> createXMLStreamReaderSystemIdInputStream = new MegamorphicMethod<Object>(
      (ClassLoader) null, XML_INPUT_FACTORY + "(Ljava/lang/String;Ljava/io/InputStream;)" + XML_STREAM_READER);

  private final MegamorphicMethod<Object> createXMLStreamReaderInputStreamEncoding = new MegamorphicMethod<Object>(
      (ClassLoader) null, XML_INPUT_FACTORY + "(Ljava/io/InputStream;Ljava/lang/String;)" + XML_STREAM_READER);

  private final MegamorphicMethod<Object> createXMLStreamReaderReader = new MegamorphicMethod<Object>(
      (ClassLoader) null, XML_INPUT_FACTORY + "(Ljava/io/Reader;)" + XML_STREAM_READER);

  private final MegamorphicMethod<Object> createXMLStreamReaderSystemIdReader = new MegamorphicMethod<Object>(
      (ClassLoader) null, XML_INPUT_FACTORY + "(Ljava/lang/String;Ljava/io/Reader;)" + XML_STREAM_READER);

  public Object xmlInputFactory_createXMLStreamReader_inputStream(Object self, Object inputStream) {
    return createXMLStreamReaderInputStream.invoke(self, inputStream);
  }

  public Object xmlInputFactory_createXMLStreamReader_inputStream(Object self, String systemId, Object inputStream) {
    return createXMLStreamReaderSystemIdInputStream.invoke(self, systemId, inputStream);
  }

  public Object xmlInputFactory_createXMLStreamReader_inputStream(Object self, Object inputStream, String encoding) {
    return createXMLStreamReaderInputStreamEncoding.invoke(self, inputStream, encoding);
  }

  public Object xmlInputFactory_createXMLStreamReader_reader(Object self, Object reader) {
    return createXMLStreamReaderReader.invoke(self, reader);
  }

  public Object xmlInputFactory_createXMLStreamReader_reader(Object self, String systemId, Object reader) {
    return createXMLStreamReaderSystemIdReader.invoke(self, systemId, reader);
  }

  /**
   * XMLInputFactory has no createXMLStreamReader(Reader, String): a Reader has no encoding to declare.
   */
  public Object xmlInputFactory_createXMLStreamReader_reader(Object self, Object reader, String encoding) {
    return createXMLStreamReaderReader.invoke(self, reader);
  }

}
