/*
 * Checks that each entry of the function menu and of its folders starts the right screen with the
 * right tag extra. menuOf logs in and builds AppList on its own, open taps a row and takes the
 * Intent it started, and lands compares that Intent's class and tag. Folder entries start
 * ChildAppList with a title. The test follows a folder by starting ChildAppList from its Intent
 * and checks that list row by row with the same helpers.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.emergency.EmergencyList;
import com.zenretec.kaowu.kaodianinfo.InfoTongJiList;
import com.zenretec.kaowu.kaodianinfo.SearchInfoList;
import com.zenretec.kaowu.kaodianinfo.ShangBaoKDList;
import com.zenretec.kaowu.kaodiansettings.KaoDianList;
import com.zenretec.kaowu.kaodiansettings.TongJiKDList;
import com.zenretec.kaowu.kemu.KeMuList;
import com.zenretec.kaowu.personmanage.PersonManage;
import com.zenretec.kaowu.shijuanmanage.GPSDevTestList;
import com.zenretec.kaowu.shijuanmanage.QingDian;
import com.zenretec.kaowu.shijuanmanage.ShiJuantypeSelect;
import com.zenretec.kaowu.shijuanmanage.XMTDevList2;
import com.zenretec.kscalendar.ExamList;
import com.zenretec.kscalendar.KSCalendar;
import com.zenretec.phoneGroup.PhoneGroups;
import com.zenretec.zhunkaozheng.ZhunkaoInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubRunner;

/** The function menu opens each entry's screen by its tag. */
@RunWith(StubRunner.class)
public class MenuTest {

    /**
     * Follows the same steps as FromStart.open up to the tap, but returns the list instead of
     * choosing an entry.
     */
    static ListView menuOf(String user, String password) {
        login(user, password);
        AppList menu = Robolectric.buildActivity(AppList.class).setup().get();
        ListView lv = menu.findViewById(R.id.list);
        until(() -> lv.getAdapter() != null);
        return lv;
    }

    /** Taps row n and returns the Intent of the screen it started. */
    static Intent open(ListView lv, int n) {
        tap(lv, n);
        // The list's context is the activity holding it, whose shadow records the start. A tap
        // that starts nothing yields null, and lands then fails on it.
        return shadowOf((android.app.Activity) lv.getContext()).getNextStartedActivity();
    }

    /**
     * getIntExtra defaults to -1, so -1 in the tables means the Intent carries no tag extra.
     */
    static void lands(Intent it, Class<?> screen, int tag) {
        assertEquals(screen.getName(), it.getComponent().getClassName());
        assertEquals(tag, it.getIntExtra("tag", -1));
    }

    @Test
    public void topEntriesOpenTheirScreensAndFoldersTheChildList() {
        ListView lv = menuOf("zhangsan", "123456");
        Class<?>[] screens = {KSCalendar.class, KSCalendar.class, NewsList.class, WebIndex.class,
                PersonManage.class, PhoneGroups.class, EmergencyList.class};
        // Rows 0 and 1 both open KSCalendar and differ only by tag 0 and tag 1.
        int[] tags = {0, 1, -1, -1, -1, -1, -1};
        for (int i = 0; i < screens.length; i++) {
            lands(open(lv, i), screens[i], tags[i]);
        }
        // Row 7 is a folder: it starts ChildAppList carrying the folder's title.
        Intent folder = open(lv, 7);
        lands(folder, ChildAppList.class, -1);
        assertEquals("考务管理", folder.getStringExtra("title"));
    }

    @Test
    public void childLeavesOpenTheirScreensByTagAndOtherTagsAWebPage() {
        ListView top = menuOf("zhangsan", "123456");
        tap(top, 7);
        ChildAppList kwgl = next((android.app.Activity) top.getContext());
        assertEquals("考务管理", ((TextView) kwgl.findViewById(R.id.title)).getText().toString());
        ListView lv = kwgl.findViewById(R.id.list);
        Class<?>[] screens = {ExamList.class, DevCommandSMS.class, ShiJuantypeSelect.class, KeMuList.class,
                GPSDevTestList.class, KaoDianList.class, KaoDianList.class, TongJiKDList.class};
        // KaoDianList appears at rows 5 and 6 with tags 0 and 1; TongJiKDList at row 7 carries tag
        // 0.
        int[] tags = {-1, -1, -1, -1, -1, 0, 1, 0};
        for (int i = 0; i < screens.length; i++) {
            lands(open(lv, i), screens[i], tags[i]);
        }
        // Rows 9 and 10 are checked outside the loop because row 8 does not start a screen at
        // once; it shows an action sheet first.
        lands(open(lv, 9), QingDian.class, -1);
        lands(open(lv, 10), ZhunkaoInfo.class, -1);
        tap(lv, 8);
        until(LoginTest::sheetShown);
        // Takes the sheet's second row by its own text, since sheet() matches rows by text; only
        // after that pick is XMTDevList2 started.
        String account = LoginTest.sheetTexts().get(1);
        sheet(account);
        lands(shadowOf(kwgl).getNextStartedActivity(), XMTDevList2.class, -1);

        // open(top, 8) takes the folder Intent from the menu, and start rebuilds ChildAppList from
        // it, so this is the list for top row 8.
        ListView query = ((ChildAppList) start(ChildAppList.class, open(top, 8))).findViewById(R.id.list);
        Class<?>[] queries = {ShangBaoKDList.class, ShangBaoKDList.class, InfoTongJiList.class, SearchInfoList.class};
        int[] qtags = {0, 1, 0, -1};
        for (int i = 0; i < queries.length; i++) {
            lands(open(query, i), queries[i], qtags[i]);
        }

        ListView office = ((ChildAppList) start(ChildAppList.class, open(top, 9))).findViewById(R.id.list);
        lands(open(office, 0), EmergencyList.class, -1);
        lands(open(office, 1), TuiSongList.class, -1);
        // A folder inside a folder starts another ChildAppList with its own title.
        Intent nested = open(office, 2);
        lands(nested, ChildAppList.class, -1);
        assertEquals("考务协同", nested.getStringExtra("title"));
        // This entry starts WebPages with the entry's url and name as extras.
        Intent web = open(office, 3);
        lands(web, WebPages.class, -1);
        assertEquals("https://kuang.exam-portal.example/app?appid=99", web.getStringExtra("url"));
        assertEquals("办公系统", web.getStringExtra("appname"));
    }
}
