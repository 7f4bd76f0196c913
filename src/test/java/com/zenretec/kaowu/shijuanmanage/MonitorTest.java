/*
 * Tests the vault monitoring device lists, a device's pictures, and commands sent to it.
 * XMTDevList2 uses a pull-to-refresh list; its footer and refresh are reached through private
 * members by reflection. XMTDevList uses a plain list that pages through a private footer view.
 * Accounts come from a chooser dialog or from saved credentials. The command's effect is checked
 * through ShijuanApi.COMMANDS.
 */
package com.zenretec.kaowu.shijuanmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenretec.Zxing.Demo.Scanner;
import com.zenretec.sclistview.LikeNeteasePull2RefreshListView;

import kszj.kwt.FromStart;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ShijuanApi;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class MonitorTest {

    /** The rows an adapter shows, without a list's header and footer rows. */
    static int rows(ListView lv) {
        ListAdapter a = lv.getAdapter();
        // The pull-to-refresh list wraps its adapter with header and footer rows, so only the
        // wrapped adapter is counted. Ten devices read as 10, not 10 plus header and footer; a
        // plain adapter is counted directly.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
    }

    /** 卷库侦测: pick the account; list, load more, refresh, search; a device's pictures and commands. */
    @Test
    public void devicesPicturesAndCommands() {
        Activity menu = Scanner.open("JKGL");
        FromStart.until(() -> {
            try {
                // FromStart.dialog fails with an AssertionError while the account dialog is not
                // showing. Catching it turns that failure into "not yet", so the wait keeps
                // polling.
                return FromStart.dialog(R.id.dialog_item_layout) != null;
            } catch (AssertionError none) {
                return false;
            }
        });
        FromStart.sheet("jkzh01");
        XMTDevList2 list = FromStart.next(menu);
        LikeNeteasePull2RefreshListView lv3 = list.findViewById(R.id.lv);
        FromStart.until(() -> lv3.getAdapter() != null);
        assertEquals(10, rows(lv3));
        ((android.view.View) ReflectionHelpers.getField(lv3, "mEndRootView")).performClick();
        FromStart.until(() -> rows(lv3) == 12);
        // onRefresh, called by reflection, reloads from the first page, back to 10 rows.
        ReflectionHelpers.callInstanceMethod(lv3, "onRefresh");
        FromStart.until(() -> rows(lv3) == 10);

        ((EditText) list.findViewById(R.id.searchwordsfield)).setText("考试院");
        list.findViewById(R.id.searchbarbt).performClick();
        // Search results appear in a separate ListView with id list, not in the refresh list.
        ListView found = list.findViewById(R.id.list);
        assertEquals(2, rows(found));
        FromStart.tap(found, 1);
        XMTPicList pics = FromStart.next(list);
        LikeNeteasePull2RefreshListView lv = pics.findViewById(R.id.lv3);
        FromStart.until(() -> lv.getAdapter() != null);
        assertEquals(2, rows(lv));

        pics.findViewById(R.id.action).performClick();
        FromStart.sheet("拍照");
        // Each command is chosen from the sheet the action button opens; the photo command ends in
        // a success toast.
        FromStart.until(() -> "操作成功".equals(FromStart.toast()));
        pics.findViewById(R.id.action).performClick();
        FromStart.sheet("刷新");
        FromStart.until(() -> rows((ListView) pics.findViewById(R.id.lv3)) == 3);
        pics.findViewById(R.id.action).performClick();
        FromStart.sheet("撤防");
        // COMMANDS is checked as text; the disarm command must have sent isDefence as "0".
        FromStart.until(() -> ShijuanApi.COMMANDS.toString().contains("\"isDefence\":\"0\""));
    }

    /** The list without pull-to-refresh pages by its footer; a wrong account gets the server's refusal. */
    @Test
    public void plainListAndWrongAccount() {
        // Saved credentials let XMTDevList load without the account chooser.
        MyToos.SaveXmtUser(org.robolectric.RuntimeEnvironment.getApplication(), "jkzh01", "jk123456");
        XMTDevList plain = FromStart.start(XMTDevList.class, new android.content.Intent());
        FromStart.until(() -> ((android.view.ViewGroup) plain.findViewById(R.id.mylayout)).getChildCount() > 0);
        ListView lv = (ListView) ((android.view.ViewGroup) plain.findViewById(R.id.mylayout)).getChildAt(0);
        FromStart.until(() -> lv.getAdapter() != null && rows(lv) == 10);
        ((android.view.View) ReflectionHelpers.getField(plain, "foot")).performClick();
        FromStart.until(() -> rows((ListView) ((android.view.ViewGroup) plain.findViewById(R.id.mylayout)).getChildAt(0)) == 12);

        // A wrong saved password makes the next list's request be refused, shown as a toast.
        MyToos.SaveXmtUser(plain, "jkzh01", "wrong");
        FromStart.start(XMTDevList2.class, new android.content.Intent());
        FromStart.until(() -> "账户或密码错误".equals(FromStart.toast()));
    }
}
