/*
 * Checks the 考点统计 screen, reached from the menu with a saved default area, and its condition
 * screen, using the helpers inherited from Screens and FromStart. The first test loads the list,
 * narrows it by a keyword on the condition screen, and opens the one remaining site. The second
 * test opens the condition screen with no saved area and expects the logged-in user's area to be
 * stored.
 */
package com.zenretec.kaowu.kaodiansettings;

import static kszj.kwt.FromStart.threads;
import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenretec.kaowu.Screens;

import kszj.kwt.R;
import kszj.tools.MyToos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubRunner;

/** 考点统计: the exams held at the sites of the area, by keyword, and one of them. */
@RunWith(StubRunner.class)
public class TongJiKDListTest extends Screens {
    @Test
    public void sitesAndTheirExamsByKeyword() {
        // The default area is saved before the menu is opened, so the list loads for that area.
        MyToos.SaveDefaultArea(RuntimeEnvironment.getApplication(), "四川省", "51", "false");
        TongJiKDList a = menu("rytj");
        until(() -> rows(a) == 21); // 20 and "more"
        click(a, R.id.chosecondition);
        KDConditionSelection cs = next(a);
        tap(cs, 3); // 关键字
        enter("会计");
        click(cs, R.id.savecity);
        back(cs, a);
        // After returning from the condition screen, the keyword 会计 leaves exactly one row.
        until(() -> rows(a) == 1);
        tap(a, 0);
        TongJiKDInfo info = next(a);
        assertTrue(text(list(info), 3).contains("2027年会计专业技术资格考试"));
        assertTrue(text(list(info), 6).contains("张三"));
    }

    @Test
    public void conditionsWithoutASavedAreaTakeTheUsersArea() {
        kszj.kwt.FromStart.login("zhangsan", "123456");
        KDConditionSelection cs = start(KDConditionSelection.class, new Intent());
        // The saved area name is read only once the screen's counted threads reach zero, so the
        // area it fetched has been stored by then.
        until(() -> threads(KDConditionSelection.class, true) == 0);
        assertEquals("四川省", MyToos.getSavedKaoquName(cs));
    }
}
