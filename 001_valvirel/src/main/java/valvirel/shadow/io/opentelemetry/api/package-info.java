/**
 * Marks parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package valvirel.shadow.io.opentelemetry.api;

import javax.annotation.ParametersAreNonnullByDefault;
