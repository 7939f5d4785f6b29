/*
 * Checked exception for failed pool lookups or slot allocation; linking during parsing rethrows it
 * as a FormatException.
 */
package valvirel.core.patch.cg.constpool;

import java.io.IOException;

public final class PoolAccessException extends IOException
{
	private static final long serialVersionUID = 1L;

	public PoolAccessException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PoolAccessException(String message)
	{
		super(message);
	}
}
