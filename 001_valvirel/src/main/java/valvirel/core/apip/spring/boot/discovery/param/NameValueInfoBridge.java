/*
 * Reads Spring's NamedValueInfo reflectively by calling the resolver's createNamedValueInfo for a
 * method parameter, then pulling the name, required and defaultValue fields off the returned
 * object through field handles. getNameValueInfo runs these steps in order and packs the results
 * into the immutable NameValueInfo holder. The other public methods let callers that already hold
 * the raw info object read one field at a time.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.hacks.DefaultNone;
import valvirel.core.utils.MegamorphicField;
import valvirel.core.utils.MegamorphicMethod;

final class NameValueInfoBridge {
    /**
     * Static-only holder; the constructor throws, so no instance can be created even reflectively.
     */
    private NameValueInfoBridge() {
        throw new UnsupportedOperationException();
    }

    /**
     * These handles are created once when the class initializes and shared by every call; each one
     * names its Spring owner and member by a descriptor string.
     */
    private static final MegamorphicMethod<Object> ANVMAR_CREATE_NAMED_VALUE_INFO;
    private static final MegamorphicField<String> NVI_NAME;
    private static final MegamorphicField<Boolean> NVI_REQUIRED;
    private static final MegamorphicField<String> NVI_DEFAULT_VALUE;

    static {
        ANVMAR_CREATE_NAMED_VALUE_INFO = new MegamorphicMethod<>("org/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver.createNamedValueInfo(Lorg/springframework/core/MethodParameter;)Lorg/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver$NamedValueInfo;");
        NVI_NAME = new MegamorphicField<>("org/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver$NamedValueInfo.name");
        NVI_REQUIRED = new MegamorphicField<>("org/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver$NamedValueInfo.required");
        NVI_DEFAULT_VALUE = new MegamorphicField<>("org/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver$NamedValueInfo.defaultValue");
    }

    /**
     * An explicit name on the info wins, and a null or empty name falls back to the discoverer, so
     * a parameter annotated without a name can still get its declared name.
     */
    public static String getParameterName(
            ParamNameDiscoverer spring,
            Object namedValueInfo,
            Object methodParameter
    ) {
        final String name = NVI_NAME.getObject(namedValueInfo);
        if (name != null && name.length() > 0) {
            return name;
        }

        return spring.getName(methodParameter);
    }

    public static boolean isRequired(
            Object namedValueInfo
    ) {
        return NVI_REQUIRED.getBoolean(namedValueInfo);
    }

    /**
     * The raw defaultValue field goes through DefaultNone.undefault before it reaches callers.
     */
    public static String getDefaultValue(Object namedValueInfo) {
        return DefaultNone.undefault(NVI_DEFAULT_VALUE.getObject(namedValueInfo));
    }

    /**
     * Immutable snapshot of the three values, so mirrors can read them without touching the
     * reflective handles again.
     */
    public static final class NameValueInfo {
        private final String name;
        private final boolean isRequired;
        private final String defaultValue;

        public NameValueInfo(
                String name,
                boolean isRequired,
                String defaultValue
        ) {
            this.name = name;
            this.isRequired = isRequired;
            this.defaultValue = defaultValue;
        }

        public String getName() {
            return name;
        }

        public boolean isRequired() {
            return isRequired;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * The info object is built once and reused for all three reads; the name may still be null if
     * neither the info nor the discoverer supplies one.
     */
    public static NameValueInfo getNameValueInfo(
            ParamNameDiscoverer spring,
            Object argumentResolver,
            Object methodParameter
    ) {
        final Object namedValueInfo = getNamedValueInfoFromResolver(argumentResolver, methodParameter);

        final String name = getParameterName(spring, namedValueInfo, methodParameter);
        final boolean isRequired = isRequired(namedValueInfo);
        final String defaultValue = getDefaultValue(namedValueInfo);

        return new NameValueInfo(
                name,
                isRequired,
                defaultValue
        );
    }


    /**
     * Invokes createNamedValueInfo on the given resolver with the parameter; no type check happens
     * here.
     */
    public static Object getNamedValueInfoFromResolver(Object argumentResolver, Object methodParameter) {
        return ANVMAR_CREATE_NAMED_VALUE_INFO.invoke(argumentResolver, methodParameter);
    }
}
