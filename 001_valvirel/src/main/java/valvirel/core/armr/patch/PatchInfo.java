/*
 * Wraps one ARMR patch rule so the recompiler can match and link it. The constructor reads the
 * rule's location once, splitting its target into class, member and descriptor, or into an offset,
 * according to the patch type. It also caches the sorted occurrence numbers, the checksums and the
 * Java code block. The matches overloads compare these cached parts with the site being rewritten,
 * the occurrence queries serve PatchOccurrencesController, and compile turns the Java block into
 * code installed under a trampoline key. The on* callbacks only forward events to the rule event
 * service as PatchController and PatchOccurrencesController apply, suppress or skip patches.
 */
package valvirel.core.armr.patch;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.JREInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.utils.ObjectsUtils;

final class PatchInfo implements Patch {
    private final ArmrPatch patchRule;
    private final ArmrPatchType type;
    private CodeBlock javaCodeBlock;
    private String className, methodName, desc;
    /**
     * Stays -1 for every type except INSTRUCTION and LINE, which set it from the location target.
     */
    private int offset = -1;
    private final List<String> checksums;
    /**
     * Sorted ascending in the constructor: containsOccurrence binary-searches it and
     * containsOccurrencesLessThanOrEqualTo reads index 0 as the minimum. An empty array means the
     * patch has no occurrence restriction.
     */
    private final int[] occurrences;
    /**
     * Computed once in the constructor from the app name and the rule, so it never changes
     * afterwards.
     */
    private final int hashCode;
    private final ArmrRuleEventService ruleEventService;
    private final JREInfo jreInfo;
    private final ClassInformationService classInformationService;
    private final ClassLoader oceanicStartupStepsLoader;
    private final ArmrCodeBlockCompiler armrCodeBlockCompiler;
    private final CodeBlockLogger codeBlockLogger;

    PatchInfo(ArmrPatch patchRule,
              ArmrRuleEventService ruleEventService,
              JREInfo jreInfo,
              ClassInformationService classInformationService,
              ClassLoader oceanicStartupStepsLoader,
              ArmrCodeBlockCompiler armrCodeBlockCompiler,
              CodeBlockLogger codeBlockLogger) {
        this.ruleEventService = ruleEventService;
        this.patchRule = patchRule;
        this.checksums = fetchChecksums(patchRule);

        ArmrLocation location = patchRule.getLocation();
        this.occurrences = fetchSortedOccurences(location);
        this.type = location.getType();

        this.jreInfo = jreInfo;
        this.classInformationService = classInformationService;
        this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;
        this.armrCodeBlockCompiler = armrCodeBlockCompiler;
        this.codeBlockLogger = codeBlockLogger;

        switch (type) {
            case READSITE:
            case READ:
            case READRETURN:
            case WRITESITE:
            case WRITE:
            case WRITERETURN:
                // The target is split at its first dot, so "Owner.count" gives className "Owner"
                // and methodName "count", and desc stays null. A target with no dot makes
                // substring(0, -1) throw.
                String fieldName = ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();

                int indexFirstDot = fieldName.indexOf('.');
                className = fieldName.substring(0, indexFirstDot);
                methodName = fieldName.substring(indexFirstDot + 1);
                break;

            case CALLSITE:
            case CALL:
            case CALLRETURN:
                // The target is split at the first dot and the first parenthesis, so
                // "Owner.run(I)V" gives className "Owner", methodName "run" and desc "(I)V". A
                // missing dot or parenthesis makes substring throw.
                String methodSignature = ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();

                indexFirstDot = methodSignature.indexOf('.');

                className = methodSignature.substring(0, indexFirstDot);

                int indexParenthesis = methodSignature.indexOf('(');
                methodName = methodSignature.substring(indexFirstDot + 1, indexParenthesis);
                desc = methodSignature.substring(indexParenthesis);
                break;

            case ERROR:
                // Takes the whole target as the class name and leaves methodName and desc null.
                String errorHandlerClass = ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();
                className = errorHandlerClass;
                break;

            case INSTRUCTION:
            case LINE:
                // The first integer in the target becomes the offset that matches(type, offset)
                // compares.
                ArmrInteger i = ArmrInterpreterUtils.findFirstArmrInteger(location.getTarget());

                offset = ArmrPrimitives.toJavaInt(i);
                break;

            // ENTRY and EXIT carry no target data, so only their type is ever compared.
            case ENTRY:
            case EXIT:
                break;
            default:
                throw new IllegalArgumentException("Invalid event type for ARMR patch rule: " + patchRule);
        }

        // Runs after the services are assigned, because fetchCodeBlock hands them to the new
        // CodeBlock.
        saveJavaCodeBlock(fetchCodeBlock(patchRule.getCode()));
        // The hash uses both the app name and the rule, while equals compares the rule alone.
        hashCode = ObjectsUtils.hash(patchRule.getApp().getAppName(), patchRule);
    }

    private CodeBlock fetchCodeBlock(ArmrCode patchcode) {
        List<String> imports = new ArrayList<>();
        // Missing imports give an empty import array instead of failing.
        if (patchcode.getImports() != null) {
            ArmrObjectIterator iter = patchcode.getImports().getObjectIterator();
            while (ArmrPrimitives.toJavaBoolean(iter.hasNext())) {
                imports.add(iter.next().toString());
            }
        }

        return new CodeBlock(patchcode.getLanguage().toString(),
                imports.toArray(new String[0]),
                patchcode.getSourceCode().toString(),
                classInformationService,
                oceanicStartupStepsLoader,
                armrCodeBlockCompiler,
                codeBlockLogger);
    }

    private int[] fetchSortedOccurences(ArmrLocation location) {
        // A null location or an empty occurrence list gives a zero-length array, which
        // containsOccurrence treats as matching every count.
        if (location == null || ArmrPrimitives.toJavaBoolean(location.getOccurrences().isEmpty())) {
            return new int[0];
        }

        // The iterator is read exactly size times and each element is cast to ArmrInteger. For
        // occurrences 5, 2, 3 the result after sorting is [2, 3, 5].
        int[] result = new int[ArmrPrimitives.toJavaInt(location.getOccurrences().size())];

        ArmrObjectIterator iter = location.getOccurrences().getObjectIterator();
        for (int i = 0; i < result.length; ++i) {
            ArmrInteger occurrence = (ArmrInteger) iter.next();
            result[i] = ArmrPrimitives.toJavaInt(occurrence);
        }

        Arrays.sort(result);
        return result;
    }

    private static List<String> fetchChecksums(ArmrPatch patchRule) {
        ArmrList checksums = patchRule.getFunction().getChecksums();

        // A null or empty checksum list becomes an empty list, so getChecksums never returns null.
        if (checksums == null || ArmrPrimitives.toJavaBoolean(checksums.isEmpty())) {
            return Collections.emptyList();
        }

        List<String> checksumList = new ArrayList<>();
        ArmrObjectIterator iterator = checksums.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            // unwrap the value to a plain string
            String checksum = ArmrInterpreterUtils.findFirstArmrString(iterator.next()).toString();

            checksumList.add(checksum);
        }

        return checksumList;
    }

    private void saveJavaCodeBlock(CodeBlock codeBlock) {
        // Keeps the block only when its language equals the Java key, ignoring case. Any other
        // language leaves javaCodeBlock null, and compile then returns FAILED.
        if (codeBlock != null && codeBlock.getLanguage().equalsIgnoreCase(ArmrGeneralConstants.JAVA_KEY.toString())) {
            this.javaCodeBlock = codeBlock;
        }
    }

    @Override
    public String toString() {
        // Gives, for example, "PatchInfo[CALL:Owner.run(I)V@fn]" for a function named fn.
        return "PatchInfo[" + locationToString() + "@" + patchRule.getFunction().getFunctionName() + "]";
    }

    private String locationToString() {
        StringBuilder description = new StringBuilder();
        description.append(type);

        if (className != null) {
            description.append(":").append(className);

            if (methodName != null) {
                description.append(".").append(methodName);
            }
            if (desc != null) {
                description.append(desc);
            }
        } else if (type == ArmrPatchType.INSTRUCTION || type == ArmrPatchType.LINE) {
            // Reached for INSTRUCTION and LINE, whose className stays null. ENTRY and EXIT print
            // only the type.
            description.append(":").append(offset);
        }

        return description.toString();
    }

    boolean hasJavaCodeBlock() {
        return javaCodeBlock != null;
    }

    @Override
    public CompileResult compile(ClassLoader classLoader, byte[] currentCode) {
        if (!hasJavaCodeBlock()) {
            return CompileResult.FAILED;
        }

        // Compiles against the given class loader and the current class bytes. A null result means
        // compilation failed.
        CodeImpl compiledCode = javaCodeBlock.compile(ruleEventService, patchRule, classLoader, patchRule.getFunction().getFunctionName().toString(), currentCode, jreInfo);
        if (compiledCode == null) {
            return CompileResult.FAILED;
        }

        // The compiled code receives the rule and the event service before it is installed under
        // the key.
        compiledCode.patchRule = patchRule;
        compiledCode.ruleEventService = ruleEventService;

        // A fresh key is drawn for each compile, and the returned CompileResult carries the key
        // the trampoline was installed under.
        long patchKey = CodeBlockTrampoline.nextPatchKey();
        Throwable failure = CodeBlockTrampoline.installTrampoline(patchKey, compiledCode);
        if (failure != null) {
            // Reports the failure to the self test when that test is enabled, and returns FAILED
            // either way.
            BuiltInSelfTest.ARMR_PATCH.failIfEnabled(failure, "Compilation failed or failed to install trampoline");
            return CompileResult.FAILED;
        }
        return new CompileResult(patchKey);
    }

    public ArmrPatch getArmrPatchRef() {
        return patchRule;
    }

    @Override
    public ArmrPatchType getType() {
        return type;
    }

    @Override
    public String getClassNameOfLocation() {
        return className;
    }

    @Override
    public boolean matches(ArmrPatchType type) {
        // Only ENTRY and EXIT patches match by type alone. Any other patch returns false here even
        // when the types are equal.
        if (this.type != ArmrPatchType.ENTRY && this.type != ArmrPatchType.EXIT) {
            return false;
        }

        return this.type == type;
    }

    @Override
    public boolean matches(ArmrPatchType type, String fullyQualifiedClassName, String field) {
        // Only field-access patches pass this check. desc is passed as null, which matches the
        // null desc that field patches keep from the constructor.
        if (this.type != ArmrPatchType.READSITE && this.type != ArmrPatchType.READ && this.type != ArmrPatchType.READRETURN &&
                this.type != ArmrPatchType.WRITESITE && this.type != ArmrPatchType.WRITE && this.type != ArmrPatchType.WRITERETURN) {
            return false;
        }

        return matchSignature(type, fullyQualifiedClassName, field, null);
    }

    @Override
    public boolean matches(ArmrPatchType type, String fullyQualifiedClassName, String methodName, String desc) {
        // Only call patches pass this check, and the class, method name and descriptor must all be
        // equal.
        if (this.type != ArmrPatchType.CALLSITE && this.type != ArmrPatchType.CALL && this.type != ArmrPatchType.CALLRETURN) {
            return false;
        }

        return matchSignature(type, fullyQualifiedClassName, methodName, desc);
    }

    private boolean matchSignature(ArmrPatchType type, String fullyQualifiedClassName, String methodName, String desc) {
        // The type must be identical, so a READ patch never matches a READSITE site.
        if (this.type != type) {
            return false;
        }

        return ObjectsUtils.equals(className, fullyQualifiedClassName) &&
                ObjectsUtils.equals(this.methodName, methodName) &&
                ObjectsUtils.equals(this.desc, desc);
    }

    @Override
    public boolean matches(ArmrPatchType type, int offset) {
        if (this.type != ArmrPatchType.INSTRUCTION && this.type != ArmrPatchType.LINE) {
            return false;
        }

        // A LINE patch with offset 12 matches (LINE, 12) but not (INSTRUCTION, 12).
        return this.type == type && this.offset == offset;
    }

    @Override
    public List<String> getChecksums() {
        return checksums;
    }

    @Override
    public int[] getOccurrences() {
        return occurrences;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // The HashSets in PatchController and the HashMap in PatchOccurrencesController rely on
        // this together with hashCode.
        if (!(obj instanceof PatchInfo)) {
            return false;
        }

        PatchInfo next = (PatchInfo) obj;
        return ObjectsUtils.equals(patchRule, next.patchRule);
    }

    @Override
    public boolean containsOccurrence(int occurrence) {
        // With no listed occurrences, the patch applies at any count.
        if (occurrences.length == 0) {
            return true;
        }

        // With [2, 5], counts 2 and 5 match and count 3 does not.
        return Arrays.binarySearch(occurrences, occurrence) >= 0;
    }

    @Override
    public boolean containsOccurrencesLessThanOrEqualTo(int i) {
        // An empty list returns false here, the opposite of what containsOccurrence returns.
        if (occurrences.length == 0) {
            return false;
        }

        // Index 0 is the smallest occurrence: with [2, 5], i = 1 gives false and i = 2 gives true.
        // PatchOccurrencesController fires the skipped event when this is false.
        return occurrences[0] <= i;
    }

    // Callbacks
    @Override
    public void onApplied() {
        // PatchController.markApplied calls this only when the patch is not yet in its active set.
        ruleEventService.processRuleLink(patchRule);
    }

    @Override
    public void onLinkSkippedDueToOccurences(int matchesSoFar) {
        // The message includes the requested occurrences and the count reached so far.
        ruleEventService.processRuleLinkSkipped(patchRule, Messages.PatchMessages.occurrencesExceedsTheMaximumOccurrenceCount(getOccurrences(), matchesSoFar));
    }

    @Override
    public void onSuppressedByOtherPatchAtTheSameLocation() {
        ruleEventService.processRuleLinkSkipped(patchRule, "suppressing patch since other patches have already consumed the event");
    }

    @Override
    public void onMultiplePatchesAtTheSameLocation() {
        ruleEventService.processRuleLinkWarning(patchRule, "multiple patches applied to the same location");
    }

    @Override
    public void onClassChecksumUnavailable() {
        ruleEventService.processRuleLinkError(patchRule, "an internal problem occurred while computing the checksum");
    }

    @Override
    public void onChecksumMismatch(String className, String checksum) {
        ruleEventService.processRuleLinkSkipped(patchRule, Messages.PatchMessages.classChecksumMismatch(getChecksums(), checksum, className));
    }

    @Override
    public void onAbstractOrNativeMethod() {
        ruleEventService.processRuleLinkError(patchRule, "Cannot patch abstract or native method");
    }
}
