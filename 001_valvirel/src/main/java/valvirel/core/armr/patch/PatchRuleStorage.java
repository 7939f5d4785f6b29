/*
 * Collects Java patches per class, keyed by slash-separated class name, and applies them by
 * redefining classes that are already loaded. addRule fills the pending map. activate makes that
 * map the committed one and reloads the matching loaded classes through the Recompiler. deactivate
 * emits unload events, drops every committed patch and reloads again. getPatchesForClass answers
 * from the committed map only, and before boot activate only swaps the maps and reloads nothing.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.ComplexStorage;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JREInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.utils.ClassSlashName;

/**
 * Storage for Java rules/patches.
 * 
 */
class PatchRuleStorage implements ArmrStorage<ArmrPatch>, ComplexStorage {

	/**
	 * Event service from the armr subsystem.
	 */
	private final ArmrRuleEventService ruleEventService;

	/**
	 * Patches that were added but not yet committed.
	 */
	private final Map<String, ClassPatchAccessor> patchesToCommit;

	/**
	 * Currently committed patches.
	 */
	private Map<String, ClassPatchAccessor> patches;

	private final Recompiler recompiler;
	private final JREInfo jreInfo;
	private final BootCheck bootCheck;
	private final ClassLoader oceanicStartupStepsLoader;
	private final ArmrCodeBlockCompiler armrCodeBlockCompiler;
	private final CodeBlockLogger codeBlockLogger;

	PatchRuleStorage(
			ArmrRuleEventService ruleEventService, Recompiler recompiler,
			JREInfo jreInfo, BootCheck bootCheck, ClassLoader oceanicStartupStepsLoader,
			ArmrCodeBlockCompiler armrCodeBlockCompiler,
			CodeBlockLogger codeBlockLogger) {
		this.ruleEventService = ruleEventService;
		this.patchesToCommit = new HashMap<>();
		// Starts empty so isEmpty and getPatchesForClass work before the first activate; the field
		// is later replaced as a whole rather than modified here.
		this.patches = Collections.emptyMap();
		this.recompiler = recompiler;
		this.jreInfo = jreInfo;
		this.bootCheck = bootCheck;
		this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;
		this.armrCodeBlockCompiler = armrCodeBlockCompiler;
		this.codeBlockLogger = codeBlockLogger;
	}

	@Override
	public boolean addRule(ArmrPatch armrPatch) {
		// A PatchInfo is built for every rule, including one rejected just below, because
		// hasJavaCodeBlock is asked of it.
		final PatchInfo patchInfo = new PatchInfo(
				armrPatch, ruleEventService,
				jreInfo, recompiler.getClassInformationService(),
				oceanicStartupStepsLoader, armrCodeBlockCompiler, codeBlockLogger);

		// A rule without a Java code block is reported as skipped and then unloaded, and false
		// tells the caller it was not stored.
		if (!patchInfo.hasJavaCodeBlock()) {
			ruleEventService.processRuleLinkSkipped(armrPatch, "patch does not have a Java code block");
			ruleEventService.processRuleUnload(armrPatch);
			return false;
		}

		// The name is split as Class.method(signature): for "a/b/C.m(I)V", dot is 5 and openParen
		// is 7, giving class "a/b/C", method "m" and signature "(I)V".
		final String functionName = armrPatch.getFunction().getFunctionName().toString();
		final int dot = functionName.indexOf('.');
		final int openParen = functionName.indexOf('(');

		// A name lacking either '.' or '(' aborts with an exception instead of returning false
		// like the code-block case.
		if (dot < 0 || openParen < 0) {
			throw new IllegalArgumentException("Invalid function '"+functionName+"'");
		}

		final String className = functionName.substring(0, dot);
		// All patched methods of one class share a single accessor, created on first use.
		ClassPatchAccessor classPatches = patchesToCommit.get(className);

		if (classPatches == null) {
			classPatches = new ClassPatchAccessor(ClassSlashName.of(className));
			patchesToCommit.put(className, classPatches);
		}

		final String methodName = functionName.substring(dot+1, openParen);
		final String methodSignature = functionName.substring(openParen);

		classPatches.putPatch(new MemberInfo(methodName, methodSignature), patchInfo);

		return true;
	}

	@Override
	public boolean isEmpty() {
		// True only when nothing is committed and nothing is pending.
		return patches.isEmpty() && patchesToCommit.isEmpty();
	}

	/**
	 * Turns a loaded class's dotted binary name into the slash form used as map key, e.g. "a.b.C"
	 * becomes "a/b/C".
	 */
	private static String decodeName(Class<?> clazz) {
		return clazz.getName().replace('.', '/');
	}

	/**
	 * Adds every loaded class whose slash name is a key of classesToRedefine; classes not yet
	 * loaded are not included, and null slots in the array are skipped.
	 */
	private void addClassesToRedefineGroup(Map<String, ClassPatchAccessor> classesToRedefine,
			HashSet<Class> group, Class[] allLoadedClasses) {
		for (Class name : allLoadedClasses) {
			if (name == null) {
				continue;
			}
			final String encodedName = decodeName(name);
			if (classesToRedefine == null) {
				continue;
			}
			if (classesToRedefine.containsKey(encodedName)) {
				group.add(name);
			}
		}
	}

	@Override
	public boolean activate() {
		if (bootCheck.isNotBooted()) {
			// Before boot completes, only commit the patches without redefining any classes.
			patches = patchesToCommit;
			return true;
		}

		// Count the patches and lock each class's patches against modification.
		int patchCount = 0;
		for (ClassPatchAccessor accessor : patchesToCommit.values()) {
			patchCount += accessor.totalPatches();
			accessor.lockForModification();
		}

		// The timestamp is set to the patch count before any class is reloaded; deactivate sets it
		// back to 0.
		CodeBlockTrampoline.updateTimestamp(patchCount);

		// The capacity is only a size hint of 10 plus one per patched class, e.g. 13 for three
		// classes.
		final LinkedHashSet<Class> classes = Recompiler.makeContainerForClasses(
				10 + (patchesToCommit == null ? 0 : patchesToCommit.size()));
		addClassesToRedefineGroup(patchesToCommit, classes,
				recompiler.getClassInformationService().getAllLoadedClasses());

		// The new patches are assigned before the classes are redefined.
		patches = patchesToCommit;

		// Reload the affected classes; on failure, fall back to no patches.
		if (reloadAll(classes)) {
			return true;
		}

		// After a failed reload getPatchesForClass reports no patches, while the pending map keeps
		// its locked accessors.
		patches = Collections.emptyMap();
		return false;
	}

	@Override
	public void deactivate() {
		CodeBlockTrampoline.updateTimestamp(0);

		final LinkedHashSet<Class> classes = Recompiler.makeContainerForClasses(patches.size()+10);

		// Classes are gathered before patches is replaced below, since an empty map would match no
		// class.
		addClassesToRedefineGroup(patches, classes,
				recompiler.getClassInformationService().getAllLoadedClasses());

		// Patches to be removed, emitting unload events
		for (ClassPatchAccessor classPatchAccessor : patches.values()) {
			for (Patch abstractPatch : classPatchAccessor.getAllPatches()) {
				// The cast relies on addRule storing only PatchInfo instances.
				PatchInfo patch = (PatchInfo) abstractPatch;
				ruleEventService.processRuleUnload(patch.getArmrPatchRef());
			}
		}

		// Remove patches
		patches = Collections.emptyMap();

		// Reload without patches.
		reloadAll(classes);
	}

	/**
	 * Any Throwable, Errors included, goes to the self-test hook and becomes false; activate rolls
	 * back on false, deactivate ignores the result.
	 */
	private boolean reloadAll(Set<Class> classes) {
		try {
			recompiler.reloadAll(classes);
			return true;
		} catch (Throwable t) {
			BuiltInSelfTest.ARMR.failIfEnabled(t);
			return false;
		}
	}

	public ClassPatchAccessor getPatchesForClass(String className) {
		// Keys use slashes, so with self-tests on a dotted name is flagged; the lookup still runs
		// afterwards.
		if (BuiltInSelfTest.ARMR.isEnabled() && className.indexOf('.') >= 0) {
			BuiltInSelfTest.ARMR.fail("Invalid class name '" + className + "' for patch lookup");
		}
		final ClassPatchAccessor classPatchAccessor = patches.get(className);
		// A class without patches gets the shared NO_PATCHES_FOR_CLASS accessor rather than null.
		return classPatchAccessor == null ? ClassPatchAccessor.NO_PATCHES_FOR_CLASS : classPatchAccessor;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (!(obj instanceof PatchRuleStorage)) {
			return false;
		}
		
		PatchRuleStorage other = (PatchRuleStorage) obj;
		// Equality and hashCode use only the pending map, not the committed map or the injected
		// services.
		return patchesToCommit.equals(other.patchesToCommit);
	}

	@Override
	public int hashCode() {
		return patchesToCommit.hashCode();
	}
}
