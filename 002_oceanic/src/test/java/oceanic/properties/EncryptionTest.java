package oceanic.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oceanic.logger.Logger;

class EncryptionTest {
    private final List<String> debug = new ArrayList<>();
    private final Logger logger = new Logger() {
        @Override public void severe(Throwable error) { }
        @Override public void severe(String message) { }
        @Override public void warning(String message) { }
        @Override public void info(String message) { }
        @Override public void config(String message) { }
        @Override public void debug(String message) { debug.add(message); }
        @Override public void debugStackTrace(Throwable t) { }
        @Override public void prompt(String message) { }
        @Override public boolean isDebugMC() { return true; }
    };

    @Test
    void valuesAreDecryptedWithTheAlgorithmTheyNameAndOthersStayAsGiven() {
        Encryption legacy = Encryption.make(logger, Algorithm.fromName("pbeWithMD5AndDES"));
        Encryption fallback = Encryption.make(logger, Algorithm.fromName(null));

        assertEquals(Algorithm.LEGACY, legacy.algorithm());
        assertEquals(Algorithm.DEFAULT, fallback.algorithm());
        assertEquals("s3cret", fallback.decryptIfEncrypted(" ENC(" + legacy.encrypt("s3cret") + ") "));
        assertEquals("s3cret", legacy.decryptIfEncrypted(
            PropertyValueEncryptionUtils.wrap(fallback.encrypt("s3cret"), Algorithm.DEFAULT)));
        assertEquals("plain", legacy.decryptIfEncrypted("plain"));
    }

    @Test
    void anUnknownAlgorithmIsReportedAndTheValueKept() {
        Encryption unknown = Encryption.make(logger, Algorithm.fromName("PBEWITHNOTHING"));

        assertEquals("abc", unknown.decryptIfEncrypted("ENC_PBEWITHNOTHING(abc)"));
        assertTrue(debug.get(0).startsWith("Encryption operation failed. "), debug.toString());
        assertTrue(debug.get(0).contains("PBEWITHNOTHING"), debug.toString());
    }
}
