/*
 * Picks, in the requested order, the interfaces a class declares directly whose names are listed;
 * for a class implementing A and B, the names [B, X] yield [B].
 */
package valvirel.core.proxies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProxyInterfaces {
	public static List<Class<?>> onlyRelevantInterfaces(final Class<?> c, final String[] ProxyInterfaces) {
		if (ProxyInterfaces.length == 0) {
			return Collections.emptyList();
		}
		
		// Filter each and only requested interfaces by ProxyInterfaces
		final Class<?>[] interfaces = c.getInterfaces();
		final List<Class<?>> ret = new ArrayList<>(ProxyInterfaces.length);
		for (String interfaceName : ProxyInterfaces) {
			for (final Class<?> i : interfaces) {
				if (interfaceName.equals(i.getName())) {
					ret.add(i);
					break;
				}
			}
		}
		return ret;
	}
}
