package valvirel.core.armr.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import renlera.api.core.ArmrVersion;
import renlera.api.library.ArmrLibrary;
import valvirel.core.armr.ArmrText;
import valvirel.core.env.FileSystem;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.SystemEventService;

/** Library rules read from ARMR text, as LibraryLoadingBackend stores them. */
class LibraryRuleStorageTest {

    private final List<String> executed = new ArrayList<>();

    private LibraryRuleStorage storage(String rules) throws Exception {
        LibraryRuleStorage storage = new LibraryRuleStorage(ArmrVersion.parse("ARMR/2.12"), rule -> false,
                new ArmrRuleEventService() {
                    @Override
                    public void processEvent(ArmrRuleEvent event, boolean critical) {
                        if (event.getSystemExtensions().containsKey("path")) { // not the rule's link event
                            executed.add(event.getSystemExtensions().get("path"));
                        }
                    }
                }, SystemEventService.NOOP, FileSystem.UNIX);
        for (ArmrLibrary rule : ArmrText.rules(ArmrLibrary.class, rules)) {
            storage.addRule(rule);
        }
        storage.activate();
        return storage;
    }

    @Test
    void protectRuleBlocksTheNamedLibraryAndReportsIt() throws Exception {
        LibraryRuleStorage storage = storage("  library(\"no evil\"):\n    load(\"/opt/native/libevil.so\")\n"
                + "    protect(severity: 6)\n  endlibrary\n");
        assertFalse(storage.checkAccess("/opt/native/libevil.so"));
        assertEquals(List.of("/opt/native/libevil.so"), executed);
        assertTrue(storage.checkAccess("/opt/native/libgood.so"));
    }

    @Test
    void allowRulesMakeEveryOtherLibraryBlocked() throws Exception {
        LibraryRuleStorage storage = storage("  library(\"only zip\"):\n    load(\"/usr/lib/libzip.so\")\n"
                + "    allow()\n  endlibrary\n");
        assertTrue(storage.checkAccess("/usr/lib/libzip.so"));
        assertFalse(storage.checkAccess("/opt/native/libevil.so"));
    }
}
