package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;
import renlera.impl.core.ArmrAppImpl;
import renlera.java.JavaFrame;

import valvirel.core.events.armr.ArmrRuleEventService;

/**
  * Base class of all compiled patches.
  */
public abstract class CodeImpl
{
	static final String PATCH_CLASS_NAME_PREFIX = "CodeImpl";
	/**
	 * Internal JVM class name with slashes, so it must stay in step with this class's package and
	 * name.
	 */
	public static final String PATCH_CLASS_SUPER_NAME_SLASH =
		"valvirel/core/armr/patch/CodeImpl";
	/**
	 * The trampoline reports load, run and unload errors through both fields, so both must be set
	 * before install.
	 */
	ArmrPatch patchRule;
	ArmrRuleEventService ruleEventService;	
	
	/**
	  * Called when the patch is installed. Override to set up state used by {@link #patch(JavaFrame) patch}.
	  */
	public void load() throws Throwable
	{
	}

	/**
	  * Called each time the patch is executed.
	  *  
	  * @param input cb's frame object.
	*/
	public void patch(JavaFrame input) throws Throwable
	{
	}

	/**
	  * Called when the patch is unloaded. Override to release state created in {@link #load() load}.
	  */
	public void unload() throws Throwable
	{
	}

	/**
	  * Save a value between executions.
	*/
	public void saveValue(String key, Object value)
	{
		((ArmrAppImpl) patchRule.getApp()).saveValue(key, value);
	}

	/**
	  * Restore a value that can be persisted between executions.
	*/
	public Object restoreValue(String key)
	{
		// Throws ClassCastException unless the patch's app is an ArmrAppImpl.
		return ((ArmrAppImpl) patchRule.getApp()).restoreValue(key);
	}

	public ArmrPatch getArmrPatch()
	{
		return patchRule;
	}
}
