package valvirel.core.ai;

/**
 * Instances of this class define capabilities which can be accessed using the {@link AgentInterface},
 * a mechanism for accessing agent capabilities through the SPI (service provider interface).
 * <p>
 * The capabilities are provided as objects implementing the interface class of the corresponding Capability,
 * obtained from the service provider according to the id string of the corresponding Capability.
 * <p>
 * The implementation of the capabilities can be provided either directly
 * or reflectively by a structurally compatible object,
 * which is needed when the implementing classes are loaded by a different class loader.
 * 
 * @see AgentInterface
 * @see Capabilities
 */
public final class Capability<T>
{

	/**
	 * Initialize a new required Capability.
	 * If a SPI provider doesn't have a Capability for this ID, a self-test failure is reported.
	 */
	static <T> Capability<T> required( String id, Class<T> interfaceClass )
	{
		// Factories are package-private and the constructor is private, so capabilities can only
		// be declared inside this package.
		return Capability.<T> make( id, interfaceClass, true );
	}
        
	/**
	 * Initialize a new optional Capability.
	 * If a SPI provider doesn't have a Capability for this ID, return null
	 * as the implementation of the desired API.
	 */
	static <T> Capability<T> optional( String id, Class<T> interfaceClass )
	{
		return Capability.<T> make( id, interfaceClass, false );
	}


	private static <T> Capability<T> make( String id, Class<T> interfaceClass, boolean required )
	{
		return new Capability<T>( id, interfaceClass, required );
	}


	
	// Private implementation //
	
	
	/**
	 * Whether the SPI provider must supply this capability
	 */
	private final boolean required;


	/**
	 * The interface that the SPI provider shall implement
	 */
	private final Class<T> interfaceClass;


	/**
	 * The id to use for obtaining the capability from the SPI provider
	 * and for reporting the capability in case it is missing and required.
	 */
	private final String id;


	/**
	 * Capability does not override equals. Lookups in ReflectiveAgentInterfaceSpi go by getId(),
	 * so two instances with the same id resolve to the same entry.
	 */
	private Capability( String id, Class<T> interfaceClass, boolean required )
	{
		this.id = id;
		this.interfaceClass = interfaceClass;
		this.required = required;
	}


	public String getId()
	{
		return id;
	}


	public Class<T> getInterfaceClass()
	{
		return interfaceClass;
	}


	/**
	 * ReflectiveAgentInterfaceSpi checks this only while building its map. At lookup time, a
	 * missing required capability also yields null.
	 */
	public boolean isRequired()
	{
		return required;
	}

}
