package valvirel.core.security.xml;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the XXE configuration is checked against: external sources, circular entities, reference counts and
 * expansion lengths.
 */
class XmlEntityTest {

    private static Entity entity(DTD dtd, String name) {
        for (Entity entity : dtd.getEntities()) {
            if (entity.toString().equals(name)) {
                return entity;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    void externalEntitiesAndSubsetAreExternables() {
        XML xml = XML.parse("<?xml version=\"1.0\"?>\n<!DOCTYPE foo SYSTEM \"http://evil.example/foo.dtd\" [\n"
                + "  <!-- <!ENTITY commented SYSTEM \"file:///nope\"> -->\n"
                + "  <!ENTITY xxe SYSTEM 'file:///etc/passwd'>\n"
                + "  <!ENTITY % pe PUBLIC \"-//X//EN\" \"http://evil.example/pe.dtd\">\n"
                + "  <!ENTITY name \"inline > value\">\n"
                + "]>\n<foo>&xxe;&name;&amp;&#65;</foo>");

        List<Externable> externables = xml.getExternables();
        assertEquals(3, externables.size());
        assertEquals("http://evil.example/foo.dtd", externables.get(0).getSource().getUri());
        assertEquals("http://evil.example/pe.dtd", externables.get(1).getSource().getUri());
        assertEquals("file:///etc/passwd", externables.get(2).getSource().getUri());
        assertFalse(entity(xml.getDtd(), "name").getSource().isExternal());
        assertEquals("inline > value".length(), xml.getDtd().getExpansionLength(entity(xml.getDtd(), "name")));
        assertEquals(2, xml.getBodyReferenceCount());
    }

    @Test
    void documentWithoutDoctypeHasNoDtd() {
        XML xml = XML.parse("<a>&lt;b&gt; &x;</a>");

        assertNull(xml.getDtd());
        assertTrue(xml.getExternables().isEmpty());
        assertEquals(1, xml.getBodyReferenceCount());
    }

    @Test
    void circularEntitiesAreFoundThroughOtherEntities() {
        DTD dtd = XML.parse("<!DOCTYPE r [<!ENTITY a \"x&b;\"><!ENTITY b \"&c;\"><!ENTITY c \"&a;\">"
                + "<!ENTITY d \"&a;\"><!ENTITY % p \"%p;\"><!ENTITY p \"plain\">]><r/>").getDtd();

        assertTrue(dtd.isCircularEntity(entity(dtd, "a")));
        assertTrue(dtd.isCircularEntity(entity(dtd, "c")));
        assertFalse(dtd.isCircularEntity(entity(dtd, "d")));
        assertTrue(dtd.isCircularEntity(entity(dtd, "%p")));
        assertFalse(dtd.isCircularEntity(entity(dtd, "p")));
        assertEquals(1, dtd.getExpansionLength(entity(dtd, "d")));
    }

    @Test
    void billionLaughsCountsReferencesAndExpansion() {
        StringBuilder doc = new StringBuilder("<!DOCTYPE lolz [<!ENTITY lol0 \"lol\">");
        for (int i = 1; i <= 9; i++) {
            doc.append("<!ENTITY lol").append(i).append(" \"");
            for (int j = 0; j < 10; j++) {
                doc.append("&lol").append(i - 1).append(';');
            }
            doc.append("\">");
        }
        DTD dtd = XML.parse(doc.append("]><lolz>&lol9;</lolz>").toString()).getDtd();

        assertEquals(10, dtd.getReferenceCount(entity(dtd, "lol3")));
        assertEquals(0, dtd.getReferenceCount(entity(dtd, "lol9")));
        assertEquals(3_000_000_000L, dtd.getExpansionLength(entity(dtd, "lol9")));
    }
}
