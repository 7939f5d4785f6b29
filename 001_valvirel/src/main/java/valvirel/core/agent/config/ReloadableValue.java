/*
 * Option value whose source and value pair can be swapped after creation, with every registered
 * listener run after each swap.
 */
package valvirel.core.agent.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReloadableValue<V> extends OptionValue<V> {

    static <T> ReloadableValue<T> make(String shortKey, OptionSource source, T value) {
        return new ReloadableValue<>(shortKey, new SourceAndValue<>(source, value));
    }

    /**
     * Volatile so that a reader on another thread sees the latest pair set by setOptionValue.
     */
    private volatile SourceAndValue<V> currentValue;
    private List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private ReloadableValue(String shortKey, SourceAndValue<V> currentValue) {
        super(shortKey);
        this.currentValue = currentValue;
    }

    @Override
    protected SourceAndValue<V> getSourceAndValue() {
        return currentValue;
    }

    public void onReloadedOptionValue(Runnable runnable) {
        listeners.add(runnable);
    }

    void setOptionValue(SourceAndValue<V> currentValue) {
        this.currentValue = currentValue;
        // Listeners run after the store, on the caller's thread and in registration order, so each
        // one sees the new pair. CopyOnWriteArrayList lets listeners register during notification
        // without a ConcurrentModificationException.
        notifyListeners();
    }

    private void notifyListeners() {
        for (Runnable runnable : listeners) {
            runnable.run();
        }
    }
}
