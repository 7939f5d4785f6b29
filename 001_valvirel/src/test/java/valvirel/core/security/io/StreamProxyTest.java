package valvirel.core.security.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The proxies the XML parser hooks and the request traps hand out instead of the application's streams. */
class StreamProxyTest {

    @Test
    void anInputStreamProxyReadsTheWrappedStreamAndIsRecognisedAsOne() throws Exception {
        InputStream body = new ByteArrayInputStream("<a>&x;</a>".getBytes(StandardCharsets.UTF_8));
        Object proxy = new InputStreamProxy(body, null, null).getImpl();

        InputStream in = (InputStream) proxy;
        assertEquals('<', in.read());
        assertEquals("a>&x;</a>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(-1, in.read());
        assertTrue(InputStreamProxy.isInstanceOfInputStreamProxy(proxy));
        assertFalse(InputStreamProxy.isInstanceOfInputStreamProxy(body));
        assertFalse(ReaderProxy.isInstanceOfReaderProxy(proxy));
    }

    @Test
    void aBufferedReaderProxyReadsLinesOfTheWrappedReader() throws Exception {
        BufferedReader body = new BufferedReader(new StringReader("first\nsecond\nthird"));
        Object proxy = new BufferedReaderProxy(body, null, null).getImpl();

        BufferedReader reader = (BufferedReader) proxy;
        assertEquals("first", reader.readLine());
        assertEquals('s', reader.read());
        assertEquals(List.of("econd", "third"), reader.lines().collect(Collectors.toList()));
        assertTrue(ReaderProxy.isInstanceOfReaderProxy(proxy));
    }
}
