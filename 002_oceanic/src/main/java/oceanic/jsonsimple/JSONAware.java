package oceanic.jsonsimple;

/**
 * Implemented by JSON structures that can serialize themselves to a JSON string.
 */
public interface JSONAware {
	
	/**
	 * JSONAware: serialize JSON structures to Strings.
	 * 
	 * @return JSON Text encoded as String.
	 */
	String toJSONString();
	
}
