package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;
import java.lang.invoke.StringConcatFactory;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.trampolines.StringBuilderTrampoline;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;
import valvirel.core.trampolines.StringTrampoline;

/**
 * The implementation for {@link StringConcatFactoryTrampoline}
 * that returns a call site routed through the string concatenation
 * implementation defined in {@link StringConcatFactoryTrampoline}.
 * <p>
 * When any argument to be concatenated is tainted, the strings are
 * concatenated with a {@code java.lang.StringBuilder}; otherwise the
 * target that the string concat factory usually returns is invoked
 */
public class StringConcatFactoryTrampolineImpl extends StringConcatFactoryTrampoline {

	/**
	 * The tainting service
	 */
	private final TaintingService taintingService;

	/**
	 * Constructs an instance that uses the tainting service passed as an argument
	 *
	 * @param taintingService the tainting service
	 */
	public StringConcatFactoryTrampolineImpl(final TaintingService taintingService) {
		this.taintingService = taintingService;

		// To make testing easier
		if (impl instanceof TestStringConcatFactoryTrampolineImpl) {
			//noinspection RedundantCast
			((TestStringConcatFactoryTrampolineImpl) impl).setImpl(this);
		}
	}

	/**
	 * The implementation for {@code concatWithConstants()} in {@link StringConcatFactoryTrampoline}
	 *
	 * @param handle the default {@code concatWithConstants} string builder handle
	 * @param recipe the built-in concatenation recipe
	 * @param concatConstants the concat parts that are included in the recipe
	 * @param methodType the method type
	 * @param args the concatenation arguments
	 * @return the concatenated string
	 * @throws Throwable if an error occurs during the concatenation
	 */
	@Override
	protected String concatWithConstantsImpl(final MethodHandle handle, final String recipe, final Object[] concatConstants, final MethodType methodType, final Object[] args) throws Throwable {
		if (!isTainted(args)) {
			return (String) handle.invokeExact(args);
		}
		else {
			final int recipeLength = recipe.length();
			final StringBuilder sb = new StringBuilder(Math.min(recipeLength * 2, 1024));
			int con = 0; // Index of constant from the bootstrap
			int arg = 0; // Index of argument from the call site
			int i = 0;
			int offset = 0; // The starting index for the next String arg

			while (i < recipeLength) {
				final char c = recipe.charAt(i);

				// '\u0001' marks an argument, '\u0002' marks a constant
				if (c <= '\u0002') {
					if (c != '\u0001' && c != '\u0002') {
						i++; // Not one of the tags
						continue;
					}

					StringBuilderTrampoline.append_String(sb, recipe, offset, i);

					if (c == '\u0001') {
						StringBuilderTrampoline.append_String(sb, StringTrampoline.valueOf(args[arg++]));
					}
					else {
						StringBuilderTrampoline.append_String(sb, StringTrampoline.valueOf(concatConstants[con++]));
					}

					i++;
					offset = i;
				}
				else {
					i++; // Non special char, skip
				}
			}

			if (offset < recipeLength) {
				StringBuilderTrampoline.append_String(sb, recipe, offset, recipeLength);
			}

			return StringBuilderTrampoline.toString(sb);
		}
	}

	/**
	 * The implementation for {@code makeConcatWithConstants} in {@link StringConcatFactoryTrampoline}
	 *
	 * @param lookup the lookup to define the concatenation method in
	 * @param name the name of the method to invoke
	 * @param type the call site type
	 * @param recipe the recipe
	 * @param constants the concat parts that need to be included in the recipe
	 * @return the callsite to return
	 * @throws StringConcatException if an error occurs during the creation of the callsite
	 */
	@Override
	protected CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name, MethodType type, String recipe, Object[] constants) throws StringConcatException {
		// Find the default call site for the string concat factory
		CallSite impl = StringConcatFactory.makeConcatWithConstants(lookup, name, type, recipe, constants);

		// Lots of fun with method handles in the following
		try {
			MethodHandle target = impl.getTarget().asSpreader(Object[].class, type.parameterCount());
			MethodHandle newTarget = MethodHandles.publicLookup().findStatic(
					StringConcatFactoryTrampoline.class,
					"concatWithConstants",
					MethodType.methodType(
							String.class,
							MethodHandle.class,
							String.class,
							Object[].class,
							MethodType.class,
							Object[].class
					)
			).bindTo(target).bindTo(recipe).bindTo(constants).bindTo(type)
					.asCollector(Object[].class, type.parameterCount())
					.asType(type);

			return new ConstantCallSite(newTarget);
		}
		catch (final Throwable t) {
			throw BuiltInSelfTest.TAINTING.failWithThrow(t);
		}
	}

	/**
	 * The implementation for {@code concat} in {@link StringConcatFactoryTrampoline}
	 *
	 * @param handle the default {@code concat} string builder handle
	 * @param methodType the method type
	 * @param args the concatenation arguments
	 * @return the concatenated string
	 * @throws Throwable if an error occurs during the concatenation
	 */
	@Override
	protected String concatImpl(MethodHandle handle, MethodType methodType, Object[] args) throws Throwable {
		if (!isTainted(args)) {
			return (String) handle.invokeExact(args);
		}
		else {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < args.length; i++) {
				StringBuilderTrampoline.append_String(sb, StringTrampoline.valueOf(args[i]));
			}

			return StringBuilderTrampoline.toString(sb);
		}
	}

	/**
	 * The implementation for {@code makeConcat} in {@link StringConcatFactoryTrampoline}
	 *
	 * @param lookup the lookup to define the concatenation method in
	 * @param name the name of the method to invoke
	 * @param type the call site type
	 * @return the callsite to return
	 * @throws StringConcatException if an error occurs during the creation of the callsite
	 */
	@Override
	protected CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType type) throws StringConcatException {
		// Find the default call site for the string concat factory
		CallSite impl = StringConcatFactory.makeConcat(lookup, name, type);

		// Lots of fun with method handles in the following
		try {
			MethodHandle target = impl.getTarget().asSpreader(Object[].class, type.parameterCount());
			MethodHandle newTarget = MethodHandles.publicLookup().findStatic(
					StringConcatFactoryTrampoline.class,
					"concat",
					MethodType.methodType(
							String.class,
							MethodHandle.class,
							MethodType.class,
							Object[].class
					)
			).bindTo(target)
					.bindTo(type)
					.asCollector(Object[].class, type.parameterCount())
					.asType(type);

			return new ConstantCallSite(newTarget);
		}
		catch (final Throwable t) {
			throw BuiltInSelfTest.TAINTING.failWithThrow(t);
		}
	}

	/**
	 * Calculates whether there is tainting in any of the strings passed as arguments
	 *
	 * @param args the arguments of the string concat factory method
	 * @return whether any of the arguments contain strings that are tainted
	 */
	private boolean isTainted(final Object[] args) {
		for (final Object obj : args) {
			if (getCharSequenceTaintData(obj) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calculates the taint data of the object that is cast to {@code java.lang.CharSequence}
	 * target class must be either {@code java.lang.String}, {@code java.lang.StringBuilder}
	 * or {@code java.lang.StringBuffer}.  If {@code obj} is none of these types, return
	 * {@code null}
	 *
	 * @param obj the object to get the taint data from (charSequence)
	 * @return the taint data of the char sequence (string builder or string buffer)
	 */
	private TaintData[] getCharSequenceTaintData(final Object obj) {
		if (obj == null) {
			return null;
		}

		final Class<?> objClass = obj.getClass();

		if (objClass == String.class) {
			return this.taintingService.getTaintData((String) obj);
		}
		else if (objClass == StringBuilder.class) {
			return this.taintingService.getTaintData((StringBuilder) obj);
		}
		else if (objClass == StringBuffer.class) {
			return this.taintingService.getTaintData((StringBuffer) obj);
		}

		return null;
	}
}
