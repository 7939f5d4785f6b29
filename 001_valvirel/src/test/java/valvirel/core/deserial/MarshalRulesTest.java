package valvirel.core.deserial;

import org.junit.jupiter.api.Test;

import renlera.api.marshal.ArmrMarshal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrText;
import valvirel.core.armr.RuleBackendFixture;
import valvirel.core.security.xml.XML;
import valvirel.core.security.xml.XxeInspector;
import valvirel.core.trampolines.XmlParserTrampoline;
import valvirel.core.xml.XmlParserTrampolineImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Marshal rules read from ARMR text, through the deserialization backend.
 */
class MarshalRulesTest {

    private static final String XXE =
            "marshal(\"x\"):\n xxe(reference: {limit: 10, expansion-limit: 1000})\n protect(message: \"xxe\", severity: 9)\nendmarshal";

    private final RuleBackendFixture fixture = new RuleBackendFixture();

    private DeserialBackend backend(String rules, String... allowedPrivileges) throws Exception {
        DeserialBackend backend = new DeserialBackend(fixture.services, allowedPrivileges, new DeserialConfiguration(1024));
        assertTrue(backend.applyRules(ArmrText.rules(ArmrMarshal.class, rules)));
        return backend;
    }

    @Test
    void systemAccessWhileDeserializingIsRefusedUnlessAllowed() throws Exception {
        String rce = "marshal(\"m\"):\n deserialize(java, rce)\n protect(message: \"rce\", severity: 9)\nendmarshal";
        DeserialBackend backend = backend(rce);
        DeserialBackend allowing = backend(rce, "Runtime.exec");

        assertTrue(backend.checkSystemAccess("java.lang.Runtime.exec()"));
        backend.boundaryEntered();
        allowing.boundaryEntered();
        try {
            assertThrows(IOException.class, () -> backend.checkSystemAccess("java.lang.Runtime.exec()"));
            assertTrue(allowing.checkSystemAccess("java.lang.Runtime.exec()"));
        } finally {
            backend.boundaryExited();
            allowing.boundaryExited();
        }
    }

    @Test
    void documentWithExternalEntityIsRefusedWhenTheApplicationParsesIt() throws Exception {
        new XmlParserTrampolineImpl(backend(XXE), null);
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        IOException refused = assertThrows(IOException.class, () -> parser.parse(hookedSource(
                "<!DOCTYPE r [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><r>&x;</r>")));
        assertEquals(Messages.Xxe.DEFAULT_MESSAGE, refused.getMessage());
        assertEquals("plain", parser.parse(hookedSource("<r>plain</r>")).getDocumentElement().getTextContent());
    }

    /** An input source whose getByteStream() returns what the XML parser hook makes of the stream. */
    private static InputSource hookedSource(String xml) {
        return new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
            @Override
            public InputStream getByteStream() {
                return (InputStream) XmlParserTrampoline.inputSource_getByteStream(null, this, super.getByteStream());
            }
        };
    }

    @Test
    void documentWithTooManyReferencesIsRefused() throws Exception {
        DeserialBackend backend = backend(XXE);

        assertTrue(backend.isExternalXmlEnabled());
        assertFalse(XxeInspector.isAllowed(XML.parse(
                "<!DOCTYPE r [<!ENTITY a \"0123456789\"><!ENTITY b \"&a;&a;&a;&a;&a;&a;&a;&a;&a;&a;&a;\">]><r>&b;</r>"),
                backend.getMarshalStorage()));
        assertTrue(XxeInspector.isAllowed(XML.parse(
                "<!DOCTYPE r [<!ENTITY a \"0123456789\">]><r>&a;&a;</r>"), backend.getMarshalStorage()));
        assertFalse(fixture.events.isEmpty());
    }
}
