/*
 * Extends Robolectric's runner only to change the sandbox class loader's rules. Each test method
 * gets the default instrumentation configuration plus exclusions for the org.apache.http package
 * prefix and for a fixed list of its classes, so these load from the ordinary class path instead
 * of from android-all.
 */
package com.ixberel.machi;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Leaves org.apache.http to the JVM class loader, so the AWS SDK's httpclient does not meet the
 * legacy copies of those classes in android-all. Every test class uses this runner, so they share
 * one kind of sandbox.
 */
public class MachiTestRunner extends RobolectricTestRunner {

    /**
     * These classes are excluded one by one, each with its own doNotAcquireClass call, on top of
     * the package-prefix exclusion.
     */
    private static final String[] ANDROID_ALL_APACHE_HTTP = {
            "org.apache.http.conn.ConnectTimeoutException",
            "org.apache.http.conn.scheme.HostNameResolver",
            "org.apache.http.conn.scheme.LayeredSocketFactory",
            "org.apache.http.conn.scheme.SocketFactory",
            "org.apache.http.conn.ssl.AbstractVerifier",
            "org.apache.http.conn.ssl.AllowAllHostnameVerifier",
            "org.apache.http.conn.ssl.BrowserCompatHostnameVerifier",
            "org.apache.http.conn.ssl.SSLSocketFactory",
            "org.apache.http.conn.ssl.StrictHostnameVerifier",
            "org.apache.http.conn.ssl.X509HostnameVerifier",
            "org.apache.http.params.CoreConnectionPNames",
            "org.apache.http.params.HttpConnectionParams",
            "org.apache.http.params.HttpParams",
    };

    public MachiTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Called for each test method; the builder starts from a copy of the superclass's
     * configuration, so every default rule is kept and only exclusions are added.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                        .doNotAcquirePackage("org.apache.http.");
        for (String name : ANDROID_ALL_APACHE_HTTP) {
            builder.doNotAcquireClass(name);
        }
        return builder.build();
    }
}
