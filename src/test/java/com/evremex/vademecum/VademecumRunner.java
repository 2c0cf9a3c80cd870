package com.evremex.vademecum;

import java.io.File;

import lawserver.LawServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app under Robolectric with the law server stand-in from stubs/ listening on the port
 * that the JVM's http.proxyPort names, so every http:// request of the app reaches it. android-all
 * carries stale org.apache.http classes: httpclient 4.5's are loaded from the class path instead.
 */
public class VademecumRunner extends RobolectricTestRunner {
	public VademecumRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		LawServer.start(Integer.getInteger("http.proxyPort"), new File(System.getProperty("lawserver.dir")));
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("lawserver.")
				.build();
	}
}
