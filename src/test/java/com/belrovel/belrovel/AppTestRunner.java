/*
 * Runs the app's tests with Robolectric and changes only how its class loader treats the Apache
 * HTTP client packages.
 */
package com.belrovel.belrovel;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the Apache HTTP client taken whole from its own jars: android-all holds
 * Android's old copies of a few of its classes, the TLS socket factory among them, and the client's
 * HTTPS connections can't use those.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The method's own default configuration is kept, with the one package excluded from
        // instrumentation; every test class here names this runner.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
