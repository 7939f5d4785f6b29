package valvirel.core.security.xml;

import renlera.api.marshal.ArmrMarshal;

import java.io.IOException;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.marshal.MarshalRuleStorage;

/**
 * Checks an XML document against the XXE configuration of the marshal rules: external sources, circular entities,
 * entity reference counts and expansion lengths, and entity references in the body.
 */
public final class XxeInspector {

    private XxeInspector() {
    }

    /**
     * Logs an event for every rule the document meets.
     *
     * @return false if a protect rule refuses the document
     */
    public static boolean isAllowed(XML xml, MarshalRuleStorage storage) {
        for (Externable externable : xml.getExternables()) {
            ArmrMarshal rule = storage.getXXERuleForExternable(externable);
            if (rule != null && !apply(storage, rule, Messages.Xxe.xmlIsUsingExternalSource(externable.getSource().getUri()), xml)) {
                return false;
            }
        }
        DTD dtd = xml.getDtd();
        if (dtd != null) {
            for (Entity entity : dtd.getEntities()) {
                ArmrMarshal rule = storage.getXXERuleForCircularEntity(dtd, entity);
                if (rule != null && !apply(storage, rule, Messages.Xxe.xmlHasCircularReference(entity.getName()), xml)) {
                    return false;
                }
                long refs = dtd.getReferenceCount(entity);
                rule = storage.getXXERuleForRefCount(refs);
                if (rule != null && !apply(storage, rule, Messages.Xxe.referenceLimit(entity.getName(), refs,
                        MarshalRuleStorage.getConfiguredRefLimitMessage(rule)), xml)) {
                    return false;
                }
                long length = dtd.getExpansionLength(entity);
                rule = storage.getXXERuleForExpansionLength(length);
                if (rule != null && !apply(storage, rule, Messages.Xxe.referenceExpansionLimit(entity.getName(), length,
                        MarshalRuleStorage.getConfiguredRefExpansionLimitMessage(rule)), xml)) {
                    return false;
                }
            }
        }
        long refs = xml.getBodyReferenceCount();
        ArmrMarshal rule = storage.getXXERuleForRefCount(refs);
        return rule == null || apply(storage, rule, Messages.Xxe.bodyReferenceLimit(refs,
                MarshalRuleStorage.getConfiguredRefLimitMessage(rule)), xml);
    }

    /**
     * Checks a document an XML parser is about to read.
     *
     * @throws IOException if a protect rule refuses the document
     */
    public static void checkAllowed(String document, MarshalRuleStorage storage) throws IOException {
        if (storage != null && !isAllowed(XML.parse(document), storage)) {
            throw new IOException(Messages.Xxe.DEFAULT_MESSAGE);
        }
    }

    private static boolean apply(MarshalRuleStorage storage, ArmrMarshal rule, String message, XML xml) {
        storage.logEvent(rule, message, xml);
        return !ArmrRuleReader.isProtect(rule);
    }
}
