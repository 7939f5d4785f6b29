/*
 * Turns a list of rapid patch rules into class patches and installs them once. The first non-empty
 * list is decoded class by class through Base64, a gzip check, decompression and ClassPatch.parse.
 * The resulting descriptions are handed to the configuration service, and the list is remembered
 * in appliedRapidPatches. A later call cannot reapply: the same list produces skipped events,
 * while a different one produces error events and false. Each outcome is reported through the rule
 * event service.
 */
package valvirel.core.patch.cg;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.rapidpatch.RapidPatchClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.patchfile.ClassPatch;
import valvirel.core.patch.cg.patchfile.PatchDescription;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.utils.Base64Helper;
import valvirel.core.utils.StreamUtils;
import valvirel.core.utils.StringUtils;

/**
 * Applicator of Rapid Patches.
 */
public class RapidPatchApplicator implements ArmrRulesBackend<RapidPatch>{
    private final ArmrRuleEventService armrRuleEventService;
    private final RapidPatchConfigurationService rapidPatchConfigurationService;
    /**
     * Starts empty; set once by apply and never reset here, so any later different non-empty list
     * is refused.
     */
    private Collection<RapidPatch> appliedRapidPatches = Collections.emptyList();

    public
    RapidPatchApplicator(ArmrRuleEventService armrRuleEventService,
                         RapidPatchConfigurationService rapidPatchConfigurationService) {
    this.armrRuleEventService = armrRuleEventService;
    this.rapidPatchConfigurationService = rapidPatchConfigurationService;
    }

    @Override
    public boolean applyRules(List<RapidPatch> rules) {
        // List equality is element-wise, so an empty list also equals the initial empty value: an
        // empty first call emits nothing and returns false.
        if (appliedRapidPatches.equals(rules)) return attemptToReApplyTheSame();
        if (!appliedRapidPatches.isEmpty()) return attemptToReApplyDifferent(rules);
        return apply(rules);
    }

    private boolean attemptToReApplyTheSame(){
        for (RapidPatch rp : appliedRapidPatches)
            armrRuleEventService.processRuleLinkSkipped(rp, "Rapid Patches can not be re-applied.");
        // True only when patches were applied before, signalling they are still in effect.
        return !appliedRapidPatches.isEmpty();
    }

    private boolean attemptToReApplyDifferent(List<RapidPatch> rules){
        for (RapidPatch rp : rules)
            armrRuleEventService.processRuleLinkError(rp, "Rapid Patches can not be re-applied.");
        return false;
    }

    private boolean apply(List<RapidPatch> rules){
        if (rules.isEmpty()) return false;
        List<PatchDescription> newPatches = extractPatches(armrRuleEventService, rules);
        // Runs even if extractPatches reported errors for some classes; every rule is still
        // recorded and linked, and the method returns true.
        rapidPatchConfigurationService.setNewPatches(newPatches);
        appliedRapidPatches = rules;

        for (RapidPatch rp : appliedRapidPatches)
            armrRuleEventService.processRuleLink(rp);

        return true;
    }

    static List<PatchDescription> extractPatches(ArmrRuleEventService armrRuleEventService,
                                                 Collection<RapidPatch> rapidPatches) {
        List<PatchDescription> result = new ArrayList<>();

        for (RapidPatch rapidPatch : rapidPatches) {
            String rapidPatchName = rapidPatch.getName().toString();
            ArmrObjectIterator classIterator = rapidPatch.getClasses().getObjectIterator();
            // hasNext returns an ArmrBoolean, so it is compared with ArmrBoolean.TRUE. Each
            // decoded class becomes its own PatchDescription under the patch's name, so a patch
            // with three classes yields three descriptions.
            while (classIterator.hasNext() == ArmrBoolean.TRUE) {
                RapidPatchClass rpc = (RapidPatchClass) classIterator.next();
                String className = rpc.getName().toString();
                try {
                    byte[] rapidPatchBase64Body =
                            Base64Helper.decode(StringUtils.trimEverythingExceptBase64encoding(rpc.getBodyBase64().toString()));
                    if (!StreamUtils.isGZIPCompressed(rapidPatchBase64Body)) {
                        armrRuleEventService.processRuleLinkError(rapidPatch, Messages.rapidPatchCompressionError(className));
                        // This skips processRuleLoad for the class, while the IOException path
                        // below still reaches it.
                        continue;
                    }
                    byte[] patchContent = ungzip(rapidPatchBase64Body);
                    ClassPatch classPatch = ClassPatch.parse(new ByteSequence(patchContent));
                    result.add(new PatchDescription(rapidPatchName, classPatch));
                } catch (IOException e) {
                    armrRuleEventService.processRuleLinkError(rapidPatch,
                            Messages.rapidPatchExtractionFailure(className));
                }
                armrRuleEventService.processRuleLoad(rapidPatch);
            }
        }

        return result;
    }

    static byte[] ungzip(byte[] content) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(content);
        GZIPInputStream gZIPInputStream = new GZIPInputStream(input);
        int readLength = 0;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // readLength starts at 0 to enter the loop, which ends when read returns -1; 2500
        // decompressed bytes could arrive as 1024, 1024 and 452.
        while (readLength >= 0) {
            readLength = gZIPInputStream.read(buffer, 0, buffer.length);
            if (readLength > 0)
                output.write(buffer, 0, readLength);
        }
        return output.toByteArray();
    }
}
