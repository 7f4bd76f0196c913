/*
 * Checks that KeMuContentFragment, built from a JSON array of label/value pairs, still shows one
 * list row per pair after its host activity is recreated. The fragment is added under the tag "km"
 * with commitNow, so it is in place before the recreation.
 */
package com.zenretec.kaowu.zhunkaozheng;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import kszj.kwt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubRunner;

/** A subject's page of a ticket's results (KeMuContentFragment), as its host shows it. */
@RunWith(StubRunner.class)
public class KeMuContentFragmentTest {
    @Test
    public void aRecreatedSubjectPageShowsItsRows() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                new KeMuContentFragment("[{\"label\":\"科目\",\"value\":\"综合知识\"},{\"label\":\"考场\",\"value\":\"第12考场\"}]"), "km").commitNow();
        // Recreation destroys the activity, and the fragment manager restores the fragment under
        // the same tag. The row count shows whether the rows survive that rebuild.
        host.recreate();
        Fragment page = host.get().getSupportFragmentManager().findFragmentByTag("km");
        // Two pairs in the JSON give two rows.
        assertEquals(2, ((ListView) page.getView().findViewById(R.id.lv)).getAdapter().getCount());
    }
}
