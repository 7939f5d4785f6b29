package oceanic.configuration;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Allows interested parties to listen to rules configuration content changes
 */
public class RuleConfigurationChangeNotifier {

	/**
	 * A copy-on-write list lets listeners be added during a notification; the loop iterates over
	 * the snapshot taken when it started.
	 */
	private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();
	
	public void addContentChangeListener(Runnable callback) {
		listeners.add(callback);
	}
	
	public void notifyRulesChange() {
		// A listener that throws stops the listeners after it from running.
		for (Runnable listener : listeners) {
			listener.run();
		}
	}
}
