/*
 * Holds the outcome of compiling a patch: a success carries its patch key, and every failure
 * shares the single FAILED instance, whose key is 0.
 */
package valvirel.core.armr.patch;

class CompileResult
{
	static final CompileResult FAILED = new CompileResult(true, 0);

	private final boolean hasCompilationErrors;
	private final long patchKey;

	/**
	 * The only constructor visible outside this class, so any instance built elsewhere is a
	 * success.
	 */
	CompileResult(long patchKey)
	{
		this(false, patchKey);
	}

	private CompileResult(boolean hasCompilationErrors, long compiledCodeId)
	{
		this.hasCompilationErrors = hasCompilationErrors;
		this.patchKey = compiledCodeId;
	}

	boolean hasCompilationErrors()
	{
		return hasCompilationErrors;
	}

	public long getPatchKey()
	{
		return patchKey;
	}

	@Override
	public String toString()
	{
		return hasCompilationErrors ? "FAILED" : "SUCCESS with key=" + patchKey;
	}

}
