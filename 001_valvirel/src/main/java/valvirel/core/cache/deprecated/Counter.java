package valvirel.core.cache.deprecated;

/**
 * A mutable count, held per thread by {@link ThreadLocalCounter}.
 */
final class Counter
{
	int value;
}
