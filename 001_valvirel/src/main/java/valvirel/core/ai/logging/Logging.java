/*
 * Three-level logging sink taking one detail string per message, with NOOP as an implementation
 * that discards every call.
 */
package valvirel.core.ai.logging;

public interface Logging
{

	public static final Logging NOOP = new Logging()
	{

		@Override
		public void severe( String details )
		{
		}


		@Override
		public void warning( String details )
		{
		}


		@Override
		public void info( String details )
		{
		}

	};


	public void severe( String details );


	public void warning( String details );


	public void info( String details );

}
