/*
 * Test runner for the app's tests: Robolectric, with the stand-in servers (stubserver.*) loaded
 * once in the JVM's own class loader and started before the first test, so every sandbox talks
 * to the same servers and the same state. The app's crash handler (MyActivity) ends the process
 * with System.exit; in tests that exit is refused and its stack printed, so a stray background
 * thread that outlives its test can't end the whole test JVM. After each test the app's side
 * loopers are settled and ended (see afterTest), so none outlives the test that started it.
 */
package stubserver;

import java.lang.reflect.Method;
import java.util.Collection;

import org.junit.runners.model.FrameworkMethod;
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
            // An empty body here grants every permission, unlike the JDK's SecurityManager, whose
            // checkPermission throws a SecurityException when the installed policy does not grant
            // it; so installing this manager leaves file, reflection and network access as they
            // were.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            // This also grants everything, where the JDK's version throws a SecurityException if
            // the context is not an AccessControlContext or lacks the permission.
            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }

            // The JDK's checkExit asks checkPermission for the exit permission, and the overrides
            // above always grant it; here an exit is refused only when MyActivity is on the
            // calling thread's stack, and every other System.exit goes ahead.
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

    /**
     * The screens show their spinners from threads of their own that loop for good (Looper.prepare,
     * dialog.show, Looper.loop). Left running, they pile up test after test, and Robolectric's reset
     * waits on each one's looper, for good if the thread dies meanwhile (a dialog shown after its
     * window is gone). So before the test's application goes away: run what the side threads post
     * to the main thread and let the app's working threads (running, or in an HTTP call) finish;
     * then quit every looper of an app thread (or of a dead thread) and wait until none loops.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrapped) {
        try {
            ClassLoader sandbox = bootstrapped.getDeclaringClass().getClassLoader();
            Class<?> looper = sandbox.loadClass("android.os.Looper");
            Method loopers = sandbox.loadClass("org.robolectric.shadows.ShadowPausedLooper").getDeclaredMethod("getLoopers");
            loopers.setAccessible(true);
            Method idle = sandbox.loadClass("org.robolectric.shadows.ShadowLooper").getMethod("idleMainLooper");
            Object main = looper.getMethod("getMainLooper").invoke(null);
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                idle.invoke(null);
                if (appThreads(false)) {
                    continue;
                }
                for (Object l : (Collection<?>) loopers.invoke(null)) {
                    Thread t = (Thread) looper.getMethod("getThread").invoke(l);
                    if (l != main && (!t.isAlive() || app(t.getStackTrace()))) {
                        try {
                            looper.getMethod("quit").invoke(l);
                        } catch (ReflectiveOperationException e) {
                            // a looper whose thread crashed is shut down already
                        }
                    }
                }
                if (!appThreads(true)) {
                    break;
                }
            }
            idle.invoke(null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            super.afterTest(method, bootstrapped);
        }
    }

    /** Whether an app thread is looping (looping), or else working: running, not on a plain socket's read, or in an HTTP call. */
    private static boolean appThreads(boolean looping) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = t.getValue();
            boolean busy = !looping && t.getKey().getState() == Thread.State.RUNNABLE && stack.length > 0 && !stack[0].getMethodName().startsWith("read");
            for (StackTraceElement f : stack) {
                String c = f.getClassName();
                busy |= looping ? c.equals("android.os.Looper") && f.getMethodName().equals("loop")
                        : c.startsWith("org.apache.http.") || c.startsWith("sun.net.www.");
            }
            if (busy && app(stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean app(StackTraceElement[] stack) {
        for (StackTraceElement f : stack) {
            String c = f.getClassName();
            if (c.startsWith("kszj.") || c.startsWith("com.zenretec.") || c.startsWith("com.solvitor.") || c.startsWith("com.beldavel.")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.")
                .doNotAcquirePackage("org.apache.http.") // httpclient 4.5 whole, not android-all's few legacy classes
                .build();
    }
}
