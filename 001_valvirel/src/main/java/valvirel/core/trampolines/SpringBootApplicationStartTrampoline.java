package valvirel.core.trampolines;

import valvirel.core.hook.EnterHookFor;

/**
 * Tells the core when a Spring Boot application has refreshed its context, so that API discovery can reach it.
 */
public abstract class SpringBootApplicationStartTrampoline extends BootstrapTrampoline {
    private static SpringBootApplicationStartTrampoline impl;

    protected SpringBootApplicationStartTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void onApplicationReadyImpl(Object config, Object applicationContext, Object arguments);

    @EnterHookFor(method = "org/springframework/boot/SpringApplication.afterRefresh(Lorg/springframework/context/ConfigurableApplicationContext;Lorg/springframework/boot/ApplicationArguments;)V")
    public static Object afterRefresh(Object tag, Object application, Object context, Object arguments) {
        impl.onApplicationReadyImpl(application, context, arguments);
        return null;
    }
}
