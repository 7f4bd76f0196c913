/*
 * Checks the query screen's three lists: sites, absences and violations, switched by buttons on
 * one activity. It also checks the keyword condition picked on SearchConditionSelection that
 * narrows them. Once saved, the keyword stays applied across list switches. The site list held 21
 * rows with no keyword and holds only 2 at the end.
 */
package com.zenretec.kaowu.kaodianinfo;

import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.zenretec.kaowu.Screens;

import kszj.kwt.R;
import kszj.tools.MyToos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubRunner;

/** 信息查询: absences, violations and sites by area and keyword, and a row's details. */
@RunWith(StubRunner.class)
public class SearchInfoListTest extends Screens {
    @Test
    public void findsAbsencesViolationsAndSitesByKeyword() {
        Context c = RuntimeEnvironment.getApplication();
        MyToos.SaveDefaultArea(c, "四川省", "51", "false");
        SearchInfoList a = menu("kwxxtj");
        until(() -> rows(a) > 0);
        click(a, R.id.kdlist);
        until(() -> rows(a) == 21); // 20 sites and "more"
        // Row 20 is the "more" row after a page of twenty; tapping it appends the next page to the
        // same list.
        tap(a, 20);
        until(() -> rows(a) > 21);
        click(a, R.id.quekaolist);
        click(a, R.id.chosecondition);
        SearchConditionSelection cs = next(a);
        tap(cs, 3); // 关键字
        enter("望江");
        click(cs, R.id.savecity);
        back(cs, a);
        // With the keyword saved, the absence list keeps a single row.
        until(() -> rows(a) == 1);
        tap(a, 0);
        // An absence row shows its details in an alert dialog, not in a new screen.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("考点:四川大学望江校区"));

        // The violation list is filtered by the same keyword, so only one row matches.
        click(a, R.id.weijilist);
        until(() -> rows(a) == 1 && text(list(a), 0).startsWith("赵强"));
        click(a, R.id.kdlist);
        until(() -> rows(a) == 2); // its two subjects, on page 1 again
    }
}
