/*
 * Intercepts results of JSON mapping, Spring request-parameter and path-variable resolution, and
 * JAXB unmarshalling, and passes each non-null value through a freshly built Inspector, returning
 * what it yields. Every hook first returns null for null input, then returns the value untouched
 * when skipSanitization says so. A SanitizerException becomes a generic IOException or Exception,
 * or for the JAXB hooks a JAXBException loaded through the intercepted object's class loader and
 * cached for later calls.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.lang.reflect.Constructor;

import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.security.sanitize.Inspector;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerException;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.SanitizationTrampoline;

public class SanitizationTrampolineImpl extends SanitizationTrampoline {
    private final SanitizationBackend sanitizationBackend;
    private final TaintingService taintingService;
    private final ReloadableValue<Boolean> shouldDisableXmlJsonTainting;
    private final TaintDataFactory taintDataFactory;

    public SanitizationTrampolineImpl(SanitizationBackend sanitizationBackend,
                                      TaintingService taintingService,
                                      ReloadableValue<Boolean> shouldDisableXmlJsonTainting,
                                      TaintDataFactory taintDataFactory) {
        this.sanitizationBackend = sanitizationBackend;
        this.taintingService = taintingService;
        this.shouldDisableXmlJsonTainting = shouldDisableXmlJsonTainting;
        this.taintDataFactory = taintDataFactory;
    }

    /**
     * Because && binds tighter than ||, this skips when the XML/JSON tainting flag is true, or
     * when sanitization and tainting are both off; for example flag false, sanitization off and
     * tainting on gives false, so inspection runs.
     */
    private boolean skipSanitization() {
        return shouldDisableXmlJsonTainting.getValue()
                || !sanitizationBackend.isSanitizationEnabled() && !taintingService.isTaintingEnabled();
    }

    /**
     * A new Inspector is built per call, so no inspector state is shared between intercepted
     * values.
     */
    private Inspector makeInspector() {
        return new Inspector(sanitizationBackend, taintingService, taintDataFactory);
    }

    @Override
    protected Object objectMapper_readMapAndClose_impl(Object $this, Object map, Object con, Object source) throws Exception {
        // The null check comes before the skip check, so a null result is returned as null without
        // reading any configuration.
        if (source == null) {
            return null;
        }

        if (skipSanitization()) {
            return source;
        }

        try {
            return makeInspector().inspect(source);
        } catch (SanitizerException e) {
            // Only the fixed message reaches the caller; the SanitizerException itself is not
            // chained.
            throw new IOException("A payload has been classified as malicious");
        }
    }
    
    @Override
    protected Object requestParamMethodArgumentResolver_resolveName(Object $this, String name, Object parameter, Object request, Object src) throws Exception {
        if (src == null) {
            return null;
        }

        if (skipSanitization()) {
            return src;
        }

        // A null parameter name becomes an empty string, so the logging details receive a non-null
        // name.
        String name_ = name != null ? name : "";
        try {
            return makeInspector().inspect(src, LoggingDetails.requestParameter(name_));
        } catch (SanitizerException e) {
            throw new Exception("A payload has been classified as malicious");
        }
    }

    @Override
    protected Object pathVariableMethodArgumentResolver_resolveName(Object $this, String name, Object parameter, Object request, Object src) throws Exception {
        if (src == null) {
            return null;
        }

        if (skipSanitization()) {
            return src;
        }

        String name_ = name != null ? name : "";
        // Built inline rather than through makeInspector, but with the same three collaborators,
        // so behavior matches the other hooks.
        Inspector inspector = new Inspector(sanitizationBackend, taintingService, taintDataFactory);
        try {
            return inspector.inspect(src, LoggingDetails.requestPathVariable(name_));
        } catch (SanitizerException e) {
            throw new Exception("A payload has been classified as malicious");
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(Object $this, Object s, Object src, Object wrapperNodeClass, Object xmlReader) throws Exception {
        // As in every hook here, the last argument is the value inspected and returned; the
        // earlier ones are unused apart from $this, which only feeds the JAXB exception lookup.
        if (xmlReader == null) {
            return null;
        }

        if (skipSanitization()) {
            return xmlReader;
        }

        try {
            return makeInspector().inspect(xmlReader);
        } catch (SanitizerException e) {
            // Thrown as a JAXBException when that class can be loaded, so the failure surfaces as
            // the unmarshaller's own exception type.
            throw getJaxbException($this);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_source_impl(Object $this, Object s, Object wrapperNodeClass, Object source) throws Exception {
        if (source == null) {
            return null;
        }

        if (skipSanitization()) {
            return source;
        }

        try {
            return makeInspector().inspect(source);
        } catch (SanitizerException e) {
            throw getJaxbException($this);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_node_impl(Object $this, Object node, Object wrapperNodeClass, Object result) throws Exception {
        if (result == null) {
            return null;
        }

        if (skipSanitization()) {
            return result;
        }

        try {
            return makeInspector().inspect(result);
        } catch (SanitizerException e) {
            throw getJaxbException($this);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlStreamReader_impl(Object $this, Object xmlReader, Object wrapperNodeClass, Object result) throws Exception {
        if (result == null) {
            return null;
        }

        if (skipSanitization()) {
            return result;
        }

        try {
            return makeInspector().inspect(result);
        } catch (SanitizerException e) {
            throw getJaxbException($this);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlEventReader_impl(Object $this, Object es, Object wrapperNodeClass, Object result) throws Exception {
        if (result == null) {
            return null;
        }

        if (skipSanitization()) {
            return result;
        }

        try {
            return makeInspector().inspect(result);
        } catch (SanitizerException e) {
            throw getJaxbException($this);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_inputStream_impl(Object $this, Object inputStream, Object expectedType, Object value) throws Exception {
        if (value == null) {
            return null;
        }

        if (skipSanitization()) {
            return value;
        }

        try {
            return makeInspector().inspect(value);
        } catch (SanitizerException e) {
            throw getJaxbException($this);
        }
    }

    /**
     * Cached after the first successful lookup and reused by all later calls, whatever object they
     * pass.
     */
    private static Constructor<?> jaxbConstructor = null;

    /**
     * Builds the exception thrown for a malicious JAXB payload: it reuses the cached constructor
     * if present, otherwise loads javax.xml.bind.JAXBException through obj's class loader, caches
     * its String constructor and instantiates it. Any failure, or a null obj with nothing cached,
     * reports to the servlet self-test and returns a plain Exception with the same message.
     */
    private static Exception getJaxbException(Object obj) {
        if (jaxbConstructor != null) {
            try {
                return (Exception) jaxbConstructor.newInstance("A payload has been classified as malicious");
            } catch (Throwable e) {
                BuiltInSelfTest.SERVLET.failIfEnabled(e.getMessage());
                return new Exception("A payload has been classified as malicious");
            }
        }

        // Without an object there is no class loader to search, so the plain Exception is used and
        // nothing is cached.
        if (obj == null) {
            BuiltInSelfTest.SERVLET.failIfEnabled("A null object arg passed. Using default exception.");
            return new Exception("A payload has been classified as malicious");
        }

        try {
            // The lookup goes through the intercepted object's class loader, so the JAXBException
            // found is the one that class resolves against.
            ClassLoader loader = obj.getClass().getClassLoader();
            Class<?> jaxbExceptionClass = Class.forName("javax.xml.bind.JAXBException", true, loader);
            Constructor<?> ctor = jaxbExceptionClass.getConstructor(String.class);
            ctor.setAccessible(true);
            // The constructor is cached before instantiation, so a newInstance failure just after
            // still leaves it cached for the next call.
            jaxbConstructor = ctor;
            return (Exception) ctor.newInstance("A payload has been classified as malicious");
        } catch (Throwable e) {
            BuiltInSelfTest.SERVLET.failIfEnabled(e.getMessage());
            return new Exception("A payload has been classified as malicious");
        }
    }
}
