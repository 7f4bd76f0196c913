/*
 * Exercises the site report list under the exam and subject saved before each test. The list is
 * opened from two menu entries, chosen by open() from a tag. In report mode a row tap shows a
 * sheet of actions (absence, violations, files). In correction mode the tap opens the absence form
 * directly. Forms finish on save and the list is resumed to reload, so the assertions after
 * resume() read refreshed rows.
 */
package com.zenretec.kaowu.kaodianinfo;

import static kszj.kwt.FromStart.until;
import static kszj.kwt.FromStart.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;

import com.zenretec.kaowu.Screens;

import kszj.kwt.R;
import kszj.tools.MyToos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubRunner;

/** 信息上报 / 信息修改: the site reports of the chosen exam and subject, and what a row opens. */
@RunWith(StubRunner.class)
public class ShangBaoKDListTest extends Screens {
    /**
     * Shared by the setup and by the test that saves a different subject before opening the list.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    /** What the condition screens leave saved: the area, the exam and its subject in progress. */
    @Before
    public void chosen() {
        MyToos.SaveDefaultArea(c, "四川省", "51", "false");
        MyToos.SaveKaoshi(c, "2026年下半年公务员笔试", "1");
        MyToos.SaveKeMu(c, "行政职业能力测验", "11");
    }

    /**
     * TAG_SHANGBAO maps to the report menu entry and any other tag to the correction entry. The
     * helper returns once at least one row exists, so callers can tap rows without waiting again.
     */
    private ShangBaoKDList open(int tag) {
        ShangBaoKDList a = menu(tag == ShangBaoKDList.TAG_SHANGBAO ? "qkxxsb" : "qkxxxg");
        until(() -> rows(a) > 0);
        return a;
    }

    @Test
    public void reportsPageByTwentyAndFollowTheConditions() {
        ShangBaoKDList a = open(ShangBaoKDList.TAG_SHANGBAO);
        assertEquals(21, rows(a)); // 20 sites and "more"
        // Row 20 is "more"; the second page grows the list from 21 to 28 rows.
        tap(a, 20);
        until(() -> rows(a) == 28);
        click(a, R.id.chosecondition);
        ConditionSelection2 cs = next(a);
        tap(cs, 5); // 考点
        ConditionTypes sites = next(cs);
        until(() -> rows(sites) == 28); // the search bar and the 27 sites of the subject
        // Row 1 is the first site, since row 0 is the search bar.
        tap(sites, 1);
        back(sites, cs);
        click(cs, R.id.savecity);
        back(cs, a);
        // The site condition narrows the report list to that single site.
        until(() -> rows(a) == 1);
        assertTrue(text(list(a), 0).startsWith("成都市第七中学 应考：300"));
    }

    @Test
    public void pickerSearchBarFiltersAndIsNoChoice() {
        ShangBaoKDList a = open(ShangBaoKDList.TAG_SHANGBAO);
        click(a, R.id.chosecondition);
        ConditionSelection2 cs = next(a);
        tap(cs, 0); // 年度
        ConditionTypes years = next(cs);
        until(() -> rows(years) == 4);
        // Row 0 is the search bar: tapping it must choose nothing, so the picker stays open.
        tap(years, 0);
        assertFalse(years.isFinishing());
        search(list(years), "2026");
        click(years, R.id.searchbarbt);
        // After the filter, two rows remain: the search bar and one match. Tapping the match
        // returns its id in the selectedyearid extra.
        until(() -> rows(years) == 2);
        tap(years, 1);
        assertEquals("2026", shadowOf(years).getResultIntent().getStringExtra("selectedyearid"));
    }

    @Test
    public void absenceIsReportedAndListedAfterThePickerIsLeft() {
        ShangBaoKDList a = open(ShangBaoKDList.TAG_SHANGBAO);
        click(a, R.id.chosecondition);
        ConditionSelection2 cs = next(a);
        // Leaving the condition screen by its back button returns no result, and the list must
        // stay usable afterwards.
        click(cs, R.id.back); // no result
        back(cs, a);
        tap(a, 2); // 成都市盐道街中学
        sheet("缺考上报");
        QuekaoInfo q = next(a);
        tap(q, 4);
        enter("7");
        click(q, R.id.saveinfo);
        until(q::isFinishing);
        assertEquals("缺考上报成功", toast());
        // Resuming the list makes it reload, so row 2 shows the absence count just saved.
        resume(a);
        until(() -> text(list(a), 2).contains("缺考：7"));
    }

    @Test
    public void absenceIsRefusedBeforeTheExamAndAboveTheExpected() {
        // Saving another subject before open() lists a subject whose exam has not started. The
        // absence action is then refused with a toast, and no activity is started.
        MyToos.SaveKeMu(c, "申论", "12");
        ShangBaoKDList a = open(ShangBaoKDList.TAG_SHANGBAO);
        tap(a, 0);
        sheet("缺考上报");
        assertTrue(toast().startsWith("还未到开考时间不能上报"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Correction mode opens the form without the start-time check, so the upper bound can be
        // tested. Entering 301 is refused as more than the expected count.
        ShangBaoKDList now = open(ShangBaoKDList.TAG_XIUGAI);
        tap(now, 0);
        QuekaoInfo q = next(now);
        tap(q, 4);
        enter("301");
        click(q, R.id.saveinfo);
        assertEquals("缺考人数大于应考人数请重新输入", toast());
    }

    @Test
    public void violationsAreAddedEditedAndDeleted() {
        ShangBaoKDList a = open(ShangBaoKDList.TAG_SHANGBAO);
        tap(a, 3); // 西南交通大学九里堤校区, none yet
        sheet("违纪上报");
        WeiJiList w = next(a);
        // With no violations yet, the list shows the no-data toast instead of rows.
        until(() -> toast().equals("没有相关数据"));
        click(w, R.id.addweiji);
        WeiJiInfoList add = next(w);
        // Indexed by form row, so typed[row] pairs each text with the row it is entered into. The
        // blank entries belong to rows that pickers fill (6 and 8), row 7 typed below, and rows
        // left empty.
        String[] typed = {"", "孙悟空", "", "1101020399", "310101199502023333", "", "", "", "", "陈老师", "孙丽"};
        for (int row : new int[] {1, 3, 4, 9, 10}) {
            tap(add, row);
            enter(typed[row]);
        }
        // Row 6 opens the description picker; its row 2 is the description later found in row 6 of
        // the edit form.
        tap(add, 6);
        ConditionTypes describe = next(add);
        until(() -> rows(describe) == 4);
        tap(describe, 2); // 抄袭他人答案
        back(describe, add);
        tap(add, 7);
        enter("考试违纪违规行为处理办法第五条");
        tap(add, 8);
        ConditionTypes result = next(add);
        until(() -> rows(result) == 3);
        tap(result, 1);
        back(result, add);
        click(add, R.id.saveinfo);
        until(add::isFinishing);
        resume(w);
        // One row after resume shows that the save added exactly one violation.
        until(() -> rows(w) == 1);

        tap(w, 0);
        WeiJiInfoList edit = next(w);
        assertTrue(text(list(edit), 6).contains("抄袭他人答案"));
        tap(edit, 1);
        enter("猪八戒");
        click(edit, R.id.saveinfo);
        until(edit::isFinishing);
        resume(w);
        until(() -> text(list(w), 0).startsWith("猪八戒"));

        tap(w, 0);
        WeiJiInfoList delete = next(w);
        click(delete, R.id.deleteinfo);
        press(DialogInterface.BUTTON_POSITIVE);
        until(delete::isFinishing);
        resume(w);
        // Once the only violation is deleted, list(w) is null: the screen builds no list for an
        // empty result.
        until(() -> list(w) == null);
    }

    @Test
    public void filesOfAReport() {
        ShangBaoKDList a = open(ShangBaoKDList.TAG_SHANGBAO);
        tap(a, 1); // 四川大学望江校区
        sheet("文件管理");
        FileList f = next(a);
        // The site in row 1 has two files in its report.
        until(() -> rows(f) == 2);
        assertTrue(text(list(f), 0).contains("考场情况记录.doc"));
        // The same action sheet is used on another row; this site has no files, so only the toast
        // appears and no list is built.
        tap(a, 0); // 成都市第七中学 has none
        sheet("文件管理");
        FileList none = next(a);
        until(() -> toast().equals("没有相关数据"));
        assertNull(list(none));
    }

    @Test
    public void correctionOpensTheReportOfTheRow() {
        ShangBaoKDList a = open(ShangBaoKDList.TAG_XIUGAI);
        // In correction mode a tap opens QuekaoInfo at once, without a sheet, filled with that
        // row's site and its absence count.
        tap(a, 1);
        QuekaoInfo q = next(a);
        assertTrue(text(list(q), 0).contains("四川大学望江校区"));
        assertTrue(text(list(q), 4).contains("12"));
    }
}
