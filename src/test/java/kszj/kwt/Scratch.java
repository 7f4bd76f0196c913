package kszj.kwt;

import static kszj.kwt.FromStart.*;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubRunner;

@RunWith(StubRunner.class)
@org.robolectric.annotation.Config(shadows = {RealTabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Local.class})
public class Scratch {
    static void dump(View v, String ind) {
        System.out.println("DUMP " + ind + v.getClass().getName() + " id=" + Integer.toHexString(v.getId()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    @Test
    public void t() {
        login("zhangsan", "123456");
        MainActivity m = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        dump(m.getWindow().getDecorView(), "");
        System.out.println("DUMP tabs " + m.getTabHost().getTabWidget().getTabCount() + " " + m.getLocalActivityManager().getActivity("0"));
        System.out.println("DUMP tabhost=" + Integer.toHexString(android.R.id.tabhost));
    }
}
