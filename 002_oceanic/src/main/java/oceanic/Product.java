/*
 * Reports a fixed product name through an instance method.
 */
package oceanic;

public final class Product {

    private static final String SECURE = "secure";

    public String getProductName() {
        return SECURE;
    }
}
