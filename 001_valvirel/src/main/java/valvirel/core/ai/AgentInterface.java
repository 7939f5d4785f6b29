/*
 * Holds the process-wide AgentInterfaceSpi through which capabilities are looked up. A primary
 * provider set with setSpi replaces any fallback, while setFallbackSpi only fills an empty slot.
 * Both writers synchronize on lock, and readers use the volatile field without locking.
 */
package valvirel.core.ai;

import valvirel.core.SingletonGuard;
import valvirel.core.logging.BuiltInSelfTest;

/**
 * @see AgentInterfaceSpi
 * @see Capability
 */
public final class AgentInterface
{

	private static final Object lock = new Object();
	private static volatile AgentInterfaceSpi provider;
	/**
	 * Only read and written while holding lock, so it needs no volatile of its own.
	 */
	private static boolean isFallback;


	public static void setSpi( AgentInterfaceSpi provider )
	{
		synchronized( lock )
		{
			if( AgentInterface.provider != null && !isFallback )
			{
				SingletonGuard.onAttemptToSetAgain(
					BuiltInSelfTest.CLASSLOADING,
					"Attempt to set AgentInterface after it was already set" );

			}
			AgentInterface.provider = provider;
			isFallback = false;
		}
	}



	public static boolean hasSpiInstalled()
	{
		return provider != null;
	}



	/**
	 * If a primary provider is already installed, the call does nothing. Only a second fallback is
	 * reported.
	 */
	public static void setFallbackSpi( AgentInterfaceSpi provider )
	{
		synchronized( lock )
		{
			if( AgentInterface.provider == null )
			{
				AgentInterface.provider = provider;
				isFallback = true;
			}
			else if( isFallback )
			{
				SingletonGuard.onAttemptToSetAgain(
					BuiltInSelfTest.CLASSLOADING,
					"Attempt to set AgentInterface backup after it was " +
						"already set" );

			}
		}
	}



	public static <T> T getCapability( Capability<T> capability )
	{
		AgentInterfaceSpi provider = AgentInterface.provider;
		if( provider == null )
		{
			SingletonGuard.onNeverInitialized(
				BuiltInSelfTest.CLASSLOADING,
				"AgentInterface" );

		}
		return provider.getCapability( capability );
	}



	/**
	 * A null from the provider, such as an absent optional capability, becomes defaultValue.
	 */
	public static <T> T getCapability( Capability<T> capability, T defaultValue )
	{
		T ret = getCapability( capability );
		if( ret != null )
		{
			return ret;
		}
		else
		{
			return defaultValue;
		}
	}

}
