/*
 * Robolectric shadows that let an ActivityGroup's LocalActivityManager host real tab screens. Each
 * startActivity builds the screen with a Robolectric controller, gives it the group's parent
 * activity and runs it to resumed. The manager's lookups answer from the controllers it keeps.
 * stopTimer is a separate helper that tests call once MainActivity has run.
 */
package kszj.kwt;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own TabActivity and TabHost shadows keep a detached TabHost that starts no tab
 * screens, and its ActivityThread cannot launch an embedded activity. These shadows let
 * MainActivity run Android's real tabs, each tab's screen built the way Robolectric builds one
 * (@Config(shadows = {RealTabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Local.class})).
 */
@Implements(TabActivity.class)
public class RealTabs extends ShadowActivityGroup {
    /** Cancels MainActivity's location timer, a thread that would outlive the test. */
    public static void stopTimer(Activity main) {
        // Reads the private timer field by reflection; a null activity, or one whose timer was
        // never made, is skipped.
        if (main != null && ReflectionHelpers.getField(main, "timer") != null) {
            ((Timer) ReflectionHelpers.getField(main, "timer")).cancel();
        }
    }

    /**
     * Empty shadows: registering them in place of Robolectric's defaults leaves the platform's own
     * TabHost and TabSpec code to run.
     */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Local {
        @RealObject
        private LocalActivityManager real;
        /**
         * Controllers by tab id, kept in first-start order; an entry is replaced when CLEAR_TOP
         * restarts that tab.
         */
        private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
        /**
         * The screen started or reused last, returned by getCurrentActivity; null until the first
         * startActivity.
         */
        private Activity current;

        /**
         * As Android's: the screen's parent is the group's activity, and CLEAR_TOP (without
         * SINGLE_TOP, as the app's callers give it) ends the old screen and starts it anew.
         */
        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            ActivityController<? extends Activity> c = started.get(id);
            // An already started tab is reused unless the intent carries CLEAR_TOP. In that case
            // the tab is taken down through pause, stop and destroy, and a new one is built.
            if (c != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                c.pause().stop().destroy();
                c = null;
            }
            if (c == null) {
                // The screen class comes from the intent's component name, so an intent without a
                // component fails here.
                Class<? extends Activity> a = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                c = Robolectric.buildActivity(a, intent);
                // The parent is set on the activity field and on its shadow before create runs, so
                // the screen already has it during onCreate.
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                ReflectionHelpers.setField(c.get(), "mParent", parent);
                Shadows.shadowOf(c.get()).setParent(parent);
                c.create().start().postCreate(null).resume();
                started.put(id, c);
            }
            current = c.get();
            return current.getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return started.containsKey(id) ? started.get(id).get() : null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }
    }
}
