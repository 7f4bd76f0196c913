/*
 * Tests the phone-group screens. The user browses groups and subgroups, ticks members, and
 * confirms them into a selected list; from there an action sheet deletes members or texts them
 * all. Sends go to the stub server, which records each SMS in FilesApi.SMS. The FromStart helpers
 * do the driving: tap ticks a row, next returns the screen just started, sheet picks an
 * action-sheet entry, answer fills and confirms the prompt that follows (null only confirms), and
 * toast reads the latest toast.
 */
package com.zenretec.phoneGroup;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;

import kszj.kwt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.FilesApi;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class PhoneGroupsTest {

    /**
     * Groups and members load asynchronously, so this waits for an adapter and then returns the
     * same view, whose later count changes the callers assert.
     */
    static ListView loaded(android.app.Activity a) {
        ListView lv = a.findViewById(R.id.phonelist);
        until(() -> lv.getAdapter() != null);
        return lv;
    }

    /** The last SMS the stand-in gateway recorded (its objects live in another class loader). */
    static JSONObject lastSms() throws Exception {
        // Each entry goes through toString into a fresh JSONObject because its class belongs to
        // another class loader and cannot be cast here; on an empty list size() - 1 throws, so
        // call it only after a send.
        java.util.List<?> sms = FilesApi.SMS;
        return new JSONObject(sms.get(sms.size() - 1).toString());
    }

    @Test
    public void pickMembersInSubGroupsRemoveOneAndSendTheSms() throws Exception {
        PhoneGroups groups = (PhoneGroups) open("zhangsan", "123456", "tongxunlu");
        ListView lv = loaded(groups);
        assertEquals(2, lv.getAdapter().getCount());
        tap(lv, 0);
        PhoneGroupsChild sub = next(groups);
        tap(loaded(sub), 0);
        PhoneGroupsChild team = next(sub);
        ListView members = loaded(team);
        assertEquals(3, members.getAdapter().getCount());
        // Rows 0 and 2 tick two of the three members; surebt then starts the selected list from
        // the top groups screen, hence next(groups) rather than next(team).
        tap(members, 0);
        tap(members, 2);
        team.findViewById(R.id.surebt).performClick();
        PhoneGroupsSelected chosen = next(groups);
        ListView lv3 = chosen.findViewById(R.id.phonelist);
        assertEquals(2, lv3.getAdapter().getCount());
        // After the ticked first row is deleted one member is left, and tapping it ticks it again
        // for the send.
        tap(lv3, 0);
        chosen.findViewById(R.id.groupaction).performClick();
        sheet("删除所选");
        answer(null);
        assertEquals(1, lv3.getAdapter().getCount());
        tap(lv3, 0);
        // The count is taken before the send so the assertion proves exactly one new SMS was
        // recorded.
        int sent = FilesApi.SMS.size();
        chosen.findViewById(R.id.groupaction).performClick();
        sheet("短信群发");
        answer("明早七点到岗");
        until(() -> chosen.isFinishing());
        assertEquals(sent + 1, FilesApi.SMS.size());
        assertEquals("13800000002", lastSms().getString("tel"));
        // The sent text is the typed message followed by a sender suffix.
        assertTrue(lastSms().getString("msg").startsWith("明早七点到岗 发送者:"));
    }

    @Test
    public void sendingNeedsSomeoneAndSomeText() throws Exception {
        ArrayList<PhoneListItem> phones = new ArrayList<PhoneListItem>();
        // The only member starts unticked (false), so the first send attempt hits the "nobody
        // selected" toast.
        phones.add(new PhoneListItem(1, "李四", "13800000002", false));
        PhoneGroupsSelected chosen = start(PhoneGroupsSelected.class, new Intent().putExtra("Phones", phones));
        chosen.findViewById(R.id.groupaction).performClick();
        sheet("短信群发");
        assertEquals("请选择短信群发人员！", toast());
        tap((ListView) chosen.findViewById(R.id.phonelist), 0);
        chosen.findViewById(R.id.groupaction).performClick();
        sheet("短信群发");
        // Text of spaces only is treated as empty and refused.
        answer("  ");
        assertEquals("请输入消息内容！", toast());
    }

    @Test
    public void qxtSelectPhoneSendsToTheTickedMembersOfItsExpandableList() throws Exception {
        login("lisi", "654321");
        QxtSelectPhone q = start(QxtSelectPhone.class, new Intent());
        ExpandableListView ex = q.findViewById(R.id.exphonelist);
        until(() -> ex.getExpandableListAdapter() != null);
        assertEquals(1, ex.getExpandableListAdapter().getGroupCount());
        ex.expandGroup(0);
        // With group 0 expanded, flat position 0 is the group header, so position 2 is a child
        // row, and getChildAt(2) is that row's view.
        tap(ex, 2);
        assertTrue(((CheckBox) ex.getChildAt(2).findViewById(R.id.phone_check)).isChecked());
        q.findViewById(R.id.groupaction).performClick();
        sheet("短信群发");
        answer("会议改期");
        // Sending is asynchronous, so the test waits for the success toast before reading the
        // recorded SMS.
        until(() -> "短信群发发送成功".equals(toast()));
        assertEquals("13900000009", lastSms().getString("tel"));
    }
}
