package oceanic.jsonsimple.parser;

import java.util.List;
import java.util.Map;

/**
 * Container factory for creating containers for JSON object and JSON array.
 */
public interface ContainerFactory {
	
	/**
	 * @return new container for a JSON object, returned as java.util.Map
	 */
	Map createObjectContainer();
	
	/**
	 * @return new container for a JSON array, returned as java.util.List 
	 */
	List creatArrayContainer();
	
}
