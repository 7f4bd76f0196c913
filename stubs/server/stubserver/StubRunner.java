/*
 * Test runner for the app's tests: Robolectric, with the stand-in servers (stubserver.*) loaded
 * once in the JVM's own class loader and started before the first test, so every sandbox talks
 * to the same servers and the same state. The app's crash handler (MyActivity) ends the process
 * with System.exit; in tests that exit is refused and its stack printed, so a stray background
 * thread that outlives its test can't end the whole test JVM.
 */
package stubserver;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class StubRunner extends RobolectricTestRunner {
    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StubServers.start();
        guardExit();
    }

    @SuppressWarnings("removal")
    private static synchronized void guardExit() {
        if (System.getSecurityManager() != null) {
            return;
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    if (e.getClassName().startsWith("kszj.kwt.MyActivity")) {
                        new Throwable("System.exit(" + status + ") by the app's crash handler, refused in tests").printStackTrace();
                        throw new SecurityException("exit refused");
                    }
                }
            }
        });
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.")
                .doNotAcquirePackage("org.apache.http.") // httpclient 4.5 whole, not android-all's few legacy classes
                .build();
    }
}
