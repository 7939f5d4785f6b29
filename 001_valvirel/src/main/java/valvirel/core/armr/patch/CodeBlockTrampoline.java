package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.lang.reflect.Constructor;

import valvirel.core.events.cef.CefSeverity;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ReflectionUtils;

/**
  * Patch dispatch mechanism backed by a jump table of compiled patches.
  * {@link #inject(CodeBlockLogger) inject()} sets its logging/error handling strategy.
  */
public final class CodeBlockTrampoline
{
	/**
	 * Must be injected before any patch is loaded, run or unloaded, because those paths call it
	 * without a null check.
	 */
	private static CodeBlockLogger codeBlockLogger;

	/**
	  *	Injects the patch code logger that logs execution events and errors.
	*/
	public static void inject(CodeBlockLogger codeBlockLogger)
	{
		CodeBlockTrampoline.codeBlockLogger = codeBlockLogger;
	}

	/**
	 * Tracks the patch running on each thread. Each run saves the previous value and restores it
	 * in finally, so nested runs unwind correctly.
	 */
	private static final ThreadLocal<CodeImpl> CURRENT_CODE_IMPL = new ThreadLocal<>();

	/**
	 * The initial table has timestamp 0 and no slots. Any key is either stale or out of range, so
	 * patch() does nothing until the table is grown.
	 */
	private static volatile JumpTable currentJumpTable = new JumpTable(0, 0);
	private static int nextPatchID;

	public static long getCurrentTimeStamp()
	{
		return currentJumpTable.timestamp;
	}
		
	private static final class JumpTable
	{
		static final int DEFAULT_CAPACITY = 30;

		final int timestamp;
		final CodeImpl[] patches;
		
		/**
		  * Creates a new jump table to start receiving compiled patches.
		*/
		JumpTable(int capacity)
		{
			// Each new table gets the previous timestamp plus one. Keys issued for an older table
			// then fail the timestamp check in patch() and are ignored.
			this(1 + (currentJumpTable != null ? currentJumpTable.timestamp : 0), capacity);
		}

		JumpTable(int timestamp, int capacity)
		{
			this.timestamp = timestamp;
			patches = new CodeImpl[capacity];
		}

		int size()
		{
			return patches.length;
		}

		JumpTable increaseSizeTo(int minCapacity)
		{
			int max = Math.max(minCapacity, DEFAULT_CAPACITY);
			int length = patches.length;
			// Grows by half, but never below DEFAULT_CAPACITY or minCapacity. For example, 0 slots
			// become 30 and 30 slots become 45. The timestamp is kept, so keys already issued stay
			// valid.
			int newCapacity = length + (length >> 1);

			if(newCapacity < max)
				newCapacity = max;

			JumpTable table = new JumpTable(timestamp, newCapacity);
			
			System.arraycopy(patches, 0, table.patches, 0, patches.length);

			return table;
		}
	}

	/**
	  * Executes the patch registered for <code>patchKey</code> on frame <code>cb</code>.
	  * @param cb code block frame.
	  * @param patchKey code block identifier key. Key contains timestamp and patch id as defined by {@link
	  * #nextPatchKey()}.
	  * @return <code>cb</code>
	*/
	public static FrameImpl patch(FrameImpl cb, long patchKey) throws Throwable
	{
		// Read the volatile field once so the timestamp check and the slot lookup use the same
		// table.
		JumpTable currentTable = currentJumpTable;

		if(currentTable.timestamp == extractTimestamp(patchKey))
		{
			CodeImpl[] patches = currentTable.patches;
			int patchID = extractPatchID(patchKey);
			CodeImpl impl = null;

			// An unknown, out-of-range or removed ID is skipped silently, and cb is still
			// returned.
			if(!(patchID < 0 || patchID >= patches.length || (impl = patches[patchID]) == null))
				runPatch(impl, cb, patchID);
		}

		return cb;
	}

	private static void runPatch(CodeImpl impl, FrameImpl frame, int patchID) throws Throwable
	{
		CodeImpl previousImpl = CURRENT_CODE_IMPL.get();

		CURRENT_CODE_IMPL.set(impl);

		try
		{
			try
			{
				codeBlockLogger.showCodeExecution(impl);
				impl.patch(frame);
			}
			catch(OutOfMemoryError error)
			{
				// Unlike other errors, OutOfMemoryError leaves the patch installed and is rethrown
				// below.
				frame.raiseException(error);
			}
			catch(Throwable error)
			{
				// remove the failing implementation from the jump table
				currentJumpTable.patches[patchID] = null;
				codeBlockLogger.showPatchError(error);
				impl.ruleEventService.processRuleExecutionError(impl.patchRule, stacktraceEnhancedErrorMessage(error), CefSeverity.VERY_HIGH);
			}

			// Rethrows anything raised on the frame, including the OutOfMemoryError passed on
			// above.
			Throwable exception = FrameImpl.raisedException(frame);

			if(exception != null)
				throw exception;
		}
		finally
		{
			CURRENT_CODE_IMPL.set(previousImpl);
		}
	}

	static String stacktraceEnhancedErrorMessage(Throwable error)
	{
		StackTraceElement[] stEls = error.getStackTrace();

		// Example: "java.lang.IllegalStateException: x Foo.bar(Foo.java:10)". With no stack trace
		// this is just the message, which may be null.
		if(stEls.length > 0)
			return error.toString() + " " + stEls[0].toString();

		return error.getMessage();
	}

	private static void runLoad(CodeImpl impl) throws Throwable
	{
		CodeImpl previousImpl = CURRENT_CODE_IMPL.get();

		CURRENT_CODE_IMPL.set(impl);

		Throwable t = null;

		try
		{
			impl.load();
		}
		catch(Throwable t_)
		{
			t = t_;
			throw t_;
		}
		finally
		{
			CURRENT_CODE_IMPL.set(previousImpl);

			if(t != null)
			{
				codeBlockLogger.showPatchError(t);
				impl.ruleEventService.processRuleLinkError(impl.patchRule, t.toString());
			}
		}
	}

	private static void runUnload(CodeImpl impl) throws Throwable
	{
		CodeImpl previousImpl = CURRENT_CODE_IMPL.get();

		CURRENT_CODE_IMPL.set(impl);

		Throwable t = null;

		try
		{
			impl.unload();
		}
		catch(Throwable t_)
		{
			t = t_;
			throw t_;
		}
		finally
		{
			CURRENT_CODE_IMPL.set(previousImpl);
			
			ArmrPatch patch = impl.patchRule;

			if(t == null)
				impl.ruleEventService.processRuleUnlink(patch);
			else
			{
				codeBlockLogger.showPatchError(t);
				impl.ruleEventService.processRuleUnlinkFailure(patch, t.toString());
			}
		}
	}

	static CodeImpl runNewInstance(Class<?> patchClass) throws Exception
	{
		// Requires a no-argument constructor, and setAccessible lets it be non-public.
		Constructor<?> constructor = patchClass.getDeclaredConstructor(ReflectionUtils.NO_ARGUMENT_TYPES);

		constructor.setAccessible(true);

		return (CodeImpl) constructor.newInstance();
	}

	static synchronized void updateTimestamp(int capacity)
	{
		JumpTable currentTable = currentJumpTable;

		CodeImpl[] patches = currentTable.patches;
      
		// unload previous patch instances first
		if(patches != null)
			for(CodeImpl patch : patches)
      {
				if(patch != null)
					try
					{
						// Unload errors are swallowed so every remaining patch still gets
						// unloaded.
						runUnload(patch);
					}
					catch(Throwable ignored)
					{
					}
      }

		currentJumpTable = new JumpTable(capacity);
		// IDs restart at 0 under the new timestamp.
		nextPatchID = 0;
	}

	/** Loads the compiled code block object <code>cb</code> and installs it in the jump table.
	  * @param patchKey code block identifier key. Key contains timestamp and patch id as defined by {@link
	  * #nextPatchKey()}.
	  * @param cb code block object.
	  * @return the error thrown while loading <code>cb</code>, null otherwise.
	*/
	static synchronized Throwable installTrampoline(long patchKey, CodeImpl cb)
	{
		if(cb == null)
			return null;

		try
		{
			// Loads before filling the slot, so a patch whose load fails is never reachable from
			// patch().
			runLoad(cb);
		}
		catch(final Throwable error)
		{
			return error;
		}
		
		CodeImpl[] patches = currentJumpTable.patches;
		int patchID = extractPatchID(patchKey);

		if(patchID < 0 || patchID >= patches.length)
		{
			if(BuiltInSelfTest.ARMR.isEnabled())
				BuiltInSelfTest.ARMR.fail("Invalid patch ID '" + patchID + "'");

			return null;
		}

		patches[patchID] = cb;

		return null;
	}

	/**
	  * Generates a new identifier for next code block to be installed.
	*/
	static synchronized long nextPatchKey()
	{
		long patchID = nextPatchID;
		JumpTable currentTable = currentJumpTable;

		int length = currentTable.size();

		// increase jump table size if needed
		if((++nextPatchID) >= length)
			currentJumpTable = currentTable.increaseSizeTo(nextPatchID + 1);

		// Timestamp in the high 32 bits, ID in the low 32. For example, timestamp 2 and ID 5 give
		// 0x0000000200000005.
		return ((long) currentTable.timestamp << 32) | (patchID & 0xFFFFFFFFL);
	}

	private static int extractTimestamp(long patchKey)
	{
		return (int) (patchKey >> 32);
	}

	private static int extractPatchID(long patchKey)
	{
		return (int) patchKey;
	}

	public static CodeImpl currentCodeImpl()
	{
		return CURRENT_CODE_IMPL.get();
	}

	public static ClassLoader currentCodeImplLoader()
	{
		// Returns the loader of the nearest CodeImpl subclass on the call stack, or null if there
		// is none.
		for(Class<?> c : ReflectionUtils.getCallerClasses())
		{
			if(CodeImpl.class.isAssignableFrom(c))
				return c.getClassLoader();
		}

		return null;
	}
}
