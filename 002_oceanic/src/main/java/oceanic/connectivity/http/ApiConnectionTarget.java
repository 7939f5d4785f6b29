/*
 * Holds a named list of alternative destination base URLs and which one is currently selected,
 * starting with the first. The selection is volatile, so a switch made on one thread is seen by
 * URL builders reading the current destination on other threads.
 */
package oceanic.connectivity.http;

import java.util.List;

public final class ApiConnectionTarget {

    private final String name;
    private final List<String> allDestinations;
    private volatile String currentDestination;

    public ApiConnectionTarget(String name, List<String> allDestinations) {
        // An empty list is rejected so that a current destination always exists.
        if (allDestinations.isEmpty()) {
            throw new IllegalArgumentException("The list of destinations could not be empty");
        }

        this.name = name;
        this.allDestinations = allDestinations;
        currentDestination = allDestinations.get(0);
    }

    public String getName() {
        return name;
    }

    public String getCurrentDestination() {
        return currentDestination;
    }

    public int getDestinationCount() {
        return allDestinations.size();
    }

    public void setCurrentDestination(int index) {
        // Valid indexes run from 0 to count minus 1; with three destinations, index 3 throws.
        if (index < 0 || index >= getDestinationCount()) {
            throw new IllegalArgumentException(
                    "Destination index " + index + "is outside of the allowed range [0, " +
                            (getDestinationCount() - 1) + "]"
            );
        }
        currentDestination = allDestinations.get(index);
    }
}
