package valvirel.core.ai;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * This implementation of the SPI implements an API using reflection.
 * This implementation is able to implement a Capability using an instance of an object
 * which is structurally compatible with the targeted Capability interface.
 */
public final class ReflectiveAgentInterfaceSpi implements AgentInterfaceSpi
{

	/**
	 * Keys are capability ids. A value may be null for an optional capability the agent does not
	 * supply.
	 */
	private ReflectiveAgentInterfaceSpi( Map<String, Object> instances )
	{
		this.instances = instances;
	}




	@Override
	public <T> T getCapability( Capability<T> capability )
	{
		// A missing key and a null value both give null, because Class.cast(null) returns null
		// without throwing.
		Object instance = instances.get( capability.getId() );
		return capability.getInterfaceClass().cast( instance );
	}




	//section: Capabilities providers

	public static AgentInterfaceSpi getOceanicAgentSpi()
	{
		return getSpi(
			PORTAL_CAPABILITY_HOLDER_CLASS_NAME,
			PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME );

	}



	public static AgentInterfaceSpi getOceanicIastAgentSpi()
	{
		return getSpi(
			PORTAL_CAPABILITY_HOLDER_CLASS_NAME,
			PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME,
			Capabilities.ALL_IAST_CAPABILITIES );

	}



	public static AgentInterfaceSpi getSpi(
		String className, String accessorMethodName )
	{
		return getSpi(
			className,
			accessorMethodName,
			Capabilities.ALL_CAPABILITIES );

	}





	//section Implementation

	private static final String PORTAL_CAPABILITY_HOLDER_CLASS_NAME = "oceanic.ai.CapabilityContainer";


	private static final String PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME = "getCapabilities";


	private final Map<String, Object> instances;


	/**
	 * Creates an implementation of the Capabilities SPI on top of the APIs available in the agent.
	 * Missing non-optional Capabilities in agent API result in a call to BuiltInSelfTest.REFLECTION
	 * and can be tested/handled by it.
	 * 
	 * @param className The name of the class to get the instances of the capabilities from.
	 * @param accessorMethodName The name of a public static no-argument method
	 * returning a collection of all available Capabilities in a map
	 * where the key is the capability id and the value is an Object instance implementing that Capability.
	 */
	static AgentInterfaceSpi getSpi(
		String className,
		String accessorMethodName,
		List<Capability<?>> capabilities )
	{
		try
		{
			// Class.forName(String) uses this class's loader, so the holder class must be visible
			// from it.
			Class<?> agentClass = Class.forName( className );
			// getMethod finds only public methods, and invoke(null) below requires the accessor to
			// be static.
			Method agentMethod = agentClass.getMethod( accessorMethodName );
			@SuppressWarnings("unchecked")
			Map<String, Object> agentInstances = (Map<String, Object>) agentMethod.invoke( null );

			Map<String, Object> instances = new HashMap<String, Object>();
			for( Capability<?> capability : capabilities )
			{
				// Only ids in the given list are copied; other entries in the agent's map are
				// ignored.
				Object instance = agentInstances.get( capability.getId() );
				if( instance != null )
				{
					// An incompatible instance is reported inside mirrorize and stored as null,
					// the same as an absent optional capability.
					Object capabilityInstance = mirrorize( instance, capability.getInterfaceClass() );
					instances.put( capability.getId(), capabilityInstance );

				}
				else if( capability.isRequired() )
				{
					// If failIfEnabled returns, no entry is stored and lookups of this id return
					// null.
					BuiltInSelfTest.REFLECTION.failIfEnabled(
						"Missing implementation of the " +
							capability.getId() + " capability" );

				}
				else
				{
					instances.put( capability.getId(), null );
				}
			}
			return new ReflectiveAgentInterfaceSpi( instances );
		}
		catch( Throwable e )
		{
			// Any failure, such as a missing class or method or a result that is not a Map, yields
			// null rather than a partial SPI.
			BuiltInSelfTest.REFLECTION.failIfEnabled( e );
			return null;
		}
	}




	/**
	 * Creates a mirror object qualifying to implement the related interface
	 * basing on the instance of other class which is structurally compatible.
	 * 
	 * @param instance The instance of some class structurally compatible with interfaceClass.
	 * @param interfaceClass The targeted type.
	 * @return An instance of class implementing interfaceClass delegating all invocations to the instance,
	 * or null if the instance is not compatible
	 */
	private static <T> T mirrorize( Object instance, Class<T> interfaceClass )
	{
		try
		{
			// Instances already of the interface type, from a shared loader, are used directly
			// without a proxy.
			if( interfaceClass.isInstance( instance ) )
			{
				return interfaceClass.cast( instance );

			}
			else
			{
				Class<? extends Object> instanceClass = instance.getClass();

				Map<Method, Method> interfaceToInstance = new HashMap<Method, Method>();
				// Matching uses the name and parameter types only; return types are not compared.
				// Parameter types are compared as Class objects, so they must be the same classes
				// from both loaders, as java.lang types are.
				for( Method method : interfaceClass.getMethods() )
				{
					Method instanceMethod;
					try
					{
						instanceMethod = instanceClass.getMethod(
							method.getName(),
							method.getParameterTypes() );

					}
					catch( NoSuchMethodException e )
					{
						BuiltInSelfTest.REFLECTION.failIfEnabled(
							"Can't implement " + interfaceClass + " by an instance of " + instanceClass +
								" : missing the " + method + " method" );

						// One missing method aborts the whole mirror, and the capability ends up
						// null.
						return null;
					}
					interfaceToInstance.put( method, instanceMethod );

				}

				// Object's methods are delegated to the instance as well

				for( Method method : Object.class.getMethods() )
				{
					Method instanceMethod;
					try
					{
						instanceMethod = instanceClass.getMethod(
							method.getName(),
							method.getParameterTypes() );

					}
					catch( NoSuchMethodException e )
					{
						BuiltInSelfTest.REFLECTION.failIfEnabled(
							"Something strange happened: Object of the class " + instanceClass +
								" miss the Object's method " + method );

						return null;
					}
					// Needed because Proxy routes hashCode, equals and toString through the
					// handler; without these entries the lookup in invoke would find no method.
					interfaceToInstance.put( method, instanceMethod );
				}

				StructuralInheritanceProxy proxy = new StructuralInheritanceProxy( instance, interfaceToInstance );
				// The proxy is defined in the interface's loader, so the cast to interfaceClass
				// succeeds here.
				return interfaceClass.cast( Proxy.newProxyInstance(
					interfaceClass.getClassLoader(),
					new Class[] { interfaceClass },
					proxy ) );

			}
		}
		catch( Throwable e )
		{
			BuiltInSelfTest.REFLECTION.failIfEnabled( e );
			return null;
		}
	}



	private static final class StructuralInheritanceProxy implements InvocationHandler
	{

		StructuralInheritanceProxy( Object instance, Map<Method, Method> interfaceToInstance )
		{
			this.interfaceToInstance = interfaceToInstance;
			this.instance = instance;
		}


		@Override
		public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
		{
			// Exceptions from the target arrive wrapped in InvocationTargetException, which is
			// checked. Unless the interface method declares it, callers see
			// UndeclaredThrowableException.
			return interfaceToInstance.get( method ).invoke( instance, args );
		}


		private Object instance;
		private final Map<Method, Method> interfaceToInstance;

	}

}
