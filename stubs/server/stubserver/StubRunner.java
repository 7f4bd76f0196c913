/*
 * Test runner for the app's tests: Robolectric, with the stand-in servers (stubserver.*) loaded
 * once in the JVM's own class loader and started before the first test, so every sandbox talks
 * to the same servers and the same state.
 */
package stubserver;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class StubRunner extends RobolectricTestRunner {
    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StubServers.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.")
                .doNotAcquirePackage("org.apache.http.") // httpclient 4.5 whole, not android-all's few legacy classes
                .build();
    }
}
