/*
 * Robolectric runner for the SDK's tests that leaves the org.apache.http classes to the ordinary
 * class loader instead of Robolectric's instrumenting one.
 */
package jp.priritor.asat;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with org.apache.http taken from the class path, where httpclient stands ahead of
 * android-all: android-all's few legacy org.apache.http classes would otherwise hide httpclient's.
 */
public class AsatTestRunner extends RobolectricTestRunner {

  public AsatTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    // Starts from Robolectric's default configuration and changes one thing; the trailing dot
    // limits the exclusion to that package and its subpackages.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.apache.http.")
            .build();
  }
}
