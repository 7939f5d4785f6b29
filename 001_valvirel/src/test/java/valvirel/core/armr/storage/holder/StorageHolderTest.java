package valvirel.core.armr.storage.holder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Switching the storage in force: a storage that fails to activate gives way to the previous one again.
 */
class StorageHolderTest {

    private static final class Storage implements ComplexStorage {
        final boolean activates;
        String calls = "";

        Storage(boolean activates) {
            this.activates = activates;
        }

        @Override
        public boolean activate() {
            calls += "+";
            return activates;
        }

        @Override
        public void deactivate() {
            calls += "-";
        }
    }

    @Test
    void failedActivationRestoresThePreviousStorage() {
        StorageHolder<Storage> holder = StorageHolder.createComplexHolder();
        Storage previous = new Storage(true);
        Storage failing = new Storage(false);

        assertTrue(holder.set(previous));
        assertTrue(holder.set(failing));

        assertSame(previous, holder.get());
        assertEquals("+-+", previous.calls);
        assertEquals("+", failing.calls);

        assertFalse(holder.set(null));
        assertEquals(null, holder.get());
        assertEquals("+-+-", previous.calls);
    }
}
