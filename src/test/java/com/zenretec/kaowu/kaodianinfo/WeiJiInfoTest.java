/*
 * Two violation forms are tested. WeiJiInfo is built from an Intent carrying a filled record. It
 * shows the record's name and loads its exam-type, description and result pickers, and the two
 * code pickers reload when the exam type changes. The form reached from the violation list's add
 * button takes an ID number ending in X, typed as key events into its input dialog.
 */
package com.zenretec.kaowu.kaodianinfo;

import static kszj.kwt.FromStart.dialog;
import static kszj.kwt.FromStart.threads;
import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;

import com.zenretec.kaowu.Screens;

import kszj.kwt.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubRunner;

/** The violation forms: the older one, which nothing starts, opens from its Intent with its pickers fed; the violation list's form takes what is typed into it. */
@RunWith(StubRunner.class)
public class WeiJiInfoTest extends Screens {
    @Test
    public void opensFromItsIntent() {
        HashMap<String, Object> info = new HashMap<String, Object>();
        // Keys and values pair by index, so both arrays must keep the same length.
        String[] keys = {"Id", "name", "sex", "idcard", "company", "zkzh", "describe", "describecode", "clresult", "clresultcode", "clyj", "teacher", "zk", "ExamType"};
        String[] values = {"1", "赵强", "1", "310101199001011234", "", "1101020301", "携带通讯工具", "101", "本科目考试成绩无效", "201", "第五条", "陈老师", "孙丽",
            "6F4E903F-1CE2-4C67-A4B3-5B951549351C"};
        for (int i = 0; i < keys.length; i++) {
            info.put(keys[i], values[i]);
        }
        WeiJiInfo f = start(WeiJiInfo.class, new Intent().putExtra("info", info).putExtra("weijiid", "2").putExtra("add", 0));
        Spinner types = f.findViewById(R.id.spinner_kstype);
        until(() -> types.getAdapter() != null && types.getAdapter().getCount() == 3); // 自定义 and the two exam types
        assertEquals("赵强", ((EditText) f.findViewById(R.id.kaoshengname)).getText().toString());
        Spinner codes = f.findViewById(R.id.spinner_describe), results = f.findViewById(R.id.spinner_clresult);
        // Before the type changes, the pickers hold three description codes and two results.
        until(() -> codes.getCount() == 3 && results.getCount() == 2);
        types.setSelection(2); // 会计资格考试: its own codes
        until(() -> codes.getCount() == 1 && results.getCount() == 1);
        assertEquals("当次考试成绩无效", results.getSelectedItem());
        until(() -> threads(WeiJiInfo.class, true) == 0);
    }

    /** The violation list's form takes an ID number ending in X, typed key by key. */
    @Test
    public void idNumberTakesTheLetterX() {
        WeiJiList w = start(WeiJiList.class, new Intent().putExtra("weijiid", "3"));
        until(() -> toast().equals("没有相关数据"));
        click(w, R.id.addweiji);
        WeiJiInfoList add = next(w);
        tap(add, 4); // 身份证号
        AlertDialog d = (AlertDialog) dialog(0);
        // KeyCharacterMap turns each character into down and up key events. The dialog's field
        // therefore receives the X as a keystroke rather than having it set directly.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("11010519491231002X".toCharArray())) {
            shadowOf(d).getView().dispatchKeyEvent(key);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the positive button's update reaches the list row before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The row text is the label, the number and a trailing space.
        assertEquals("身份证号 11010519491231002X ", text(list(add), 4));
    }
}
