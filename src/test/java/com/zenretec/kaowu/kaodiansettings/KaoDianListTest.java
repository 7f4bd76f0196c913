/*
 * Tests the site settings and site arrangement screens. Sites are searched, filtered by area,
 * added, edited and deleted, and a user whose city has no districts saves an area with no
 * sub-area. Then an exam's counts and one staff member's time are arranged. The search helper
 * types a keyword into the list's search bar and clicks search, or clear when the keyword is
 * empty. The area helper picks a place in the picker's second spinner, saves, and returns to the
 * given screen.
 */
package com.zenretec.kaowu.kaodiansettings;

import static kszj.kwt.FromStart.threads;
import static kszj.kwt.FromStart.until;
import static kszj.kwt.FromStart.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import java.util.Calendar;

import com.zenretec.kaowu.Screens;

import kszj.kwt.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubRunner;

/** 考点设置 and 考点安排: the sites of the area, a site's record, its exams and its staff. */
@RunWith(StubRunner.class)
public class KaoDianListTest extends Screens {
    private static void search(KaoDianList a, String keyword) {
        search(list(a), keyword);
        // An empty keyword goes through the clear button, which brings back the full list.
        click(a, keyword.isEmpty() ? R.id.searchbarcleartext : R.id.searchbarbt);
    }

    /** Picks the area at this place of the picker's second list and saves. */
    private static void area(CitySelection city, int place, android.app.Activity back) {
        // This waits for the second spinner's adapter, since setting a selection before it loads
        // has nothing to select.
        until(() -> ((Spinner) city.findViewById(R.id.spinner2)).getAdapter() != null);
        ((Spinner) city.findViewById(R.id.spinner2)).setSelection(place);
        until(() -> true);
        click(city, R.id.savecity);
        back(city, back);
    }

    @Test
    public void sitesAreSearchedAddedEditedAndDeleted() {
        KaoDianList a = menu("kdsz");
        until(() -> rows(a) == 22); // the search bar, 20 sites and "more"
        until(() -> threads(KaoDianList.class, true) == 0);
        tap(a, 0); // the search bar row is no site
        assertNull(shadowOf(a).getNextStartedActivity());
        search(a, "七中");
        until(() -> rows(a) == 2);
        search(a, "七中 高中"); // two words: the search runs and finds none
        until(() -> "没有相关数据".equals(toast()));
        search(a, "");
        until(() -> rows(a) == 22);
        click(a, R.id.cityselect);
        area(next(a), 2, a); // 绵阳市
        until(() -> rows(a) == 3);

        click(a, R.id.addkaodian);
        KaoDianInfo add = next(a);
        click(add, R.id.saveinfo);
        assertEquals("请设置考点名称", toast());
        // Rows 0 to 3 take the name, address, a lone "." and 31.46. The "." in row 2 fails the
        // longitude check and triggers the toast asserted next.
        String[] typed = {"绵阳东辰学校", "四川省绵阳市涪城区剑南路", ".", "31.46"};
        for (int row = 0; row < typed.length; row++) {
            tap(add, row);
            enter(typed[row]);
        }
        assertEquals("请输入正确的经度！", toast());
        tap(add, 2);
        enter("104.72");
        tap(add, 9);
        enter("25");
        tap(add, 10);
        // Row 10 opens the area picker, and the same area as the list filter is chosen so the new
        // site appears in the filtered list.
        area(next(add), 2, add);
        click(add, R.id.saveinfo);
        until(add::isFinishing);
        // The list reloads on resume, so the added site shows as a fourth row.
        resume(a);
        until(() -> rows(a) == 4);

        tap(a, 3);
        KaoDianInfo edit = next(a);
        tap(edit, 1);
        enter("四川省绵阳市涪城区剑南路100号");
        click(edit, R.id.saveinfo);
        until(edit::isFinishing);
        resume(a);
        until(() -> text(list(a), 3).contains("剑南路100号"));

        tap(a, 3);
        KaoDianInfo delete = next(a);
        click(delete, R.id.deleteinfo);
        // Deleting asks for confirmation, and the positive button confirms it.
        press(DialogInterface.BUTTON_POSITIVE);
        until(delete::isFinishing);
        resume(a);
        until(() -> rows(a) == 3);
    }

    @Test
    public void aUserOfACityWithoutDistrictsPicksNoSubArea() {
        KaoDianList a = menu("wangwu", "111111", "kdsz"); // 绵阳市
        until(() -> rows(a) == 3);
        click(a, R.id.cityselect);
        CitySelection city = next(a);
        until(() -> ((Spinner) city.findViewById(R.id.spinner1)).getAdapter() != null);
        // The city has no districts, so the second spinner stays empty and saving keeps the city
        // alone.
        assertEquals(0, ((Spinner) city.findViewById(R.id.spinner2)).getAdapter().getCount());
        click(city, R.id.savecity);
        back(city, a);
        until(() -> rows(a) == 3 && "绵阳市".equals(((android.widget.Button) a.findViewById(R.id.cityselect)).getText().toString()));
    }

    @Test
    public void examsAndStaffOfASiteAreArranged() {
        KaoDianList a = menu("kdap");
        until(() -> rows(a) == 22);
        // In arrangement mode the add button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.addkaodian).getVisibility());
        tap(a, 1); // 成都市第七中学
        sheet("考试安排");
        KsAnpaiList exams = next(a);
        until(() -> rows(exams) == 8); // the search bar, 3 exams and their 4 subjects
        search(list(exams), "会计");
        click(exams, R.id.searchbarbt);
        // The search keeps the bar and leaves two rows, with the 2027 exam at row 1.
        until(() -> rows(exams) == 3 && text(list(exams), 1).startsWith("2027"));
        tap(exams, 2);
        EditKSSettings counts = next(exams);
        // Rows 4 and 5 of the count form take 90 and 3. Row 5 of the exam list then shows the
        // count of 90.
        tap(counts, 4);
        enter("90");
        tap(counts, 5);
        enter("3");
        click(counts, R.id.saveinfo);
        until(counts::isFinishing);
        resume(exams);
        until(() -> rows(exams) == 8 && text(list(exams), 5).contains("考试人数：90"));

        tap(a, 1);
        sheet("人员安排");
        PersonAnpaiList staff = next(a);
        until(() -> threads(PersonAnpaiList.class, true) == 0); // the first load's spinner is closed
        // This shows the staff not yet arranged.
        click(staff, R.id.noanpai);
        until(() -> rows(staff) == 4 && text(list(staff), 2).startsWith("赵敏"));
        // Row 0 is the search bar and starts nothing.
        tap(staff, 0);
        assertNull(shadowOf(staff).getNextStartedActivity());
        tap(staff, 2);
        EditPerSonSettings plan = next(staff);
        // The start is set one day ahead and the end eight hours after it, both counted from now.
        Calendar t = Calendar.getInstance();
        t.add(Calendar.DAY_OF_MONTH, 1);
        tap(plan, 1);
        pickDateTime(t);
        t.add(Calendar.HOUR_OF_DAY, 8);
        tap(plan, 2);
        pickDateTime(t);
        click(plan, R.id.saveinfo);
        until(plan::isFinishing);
        // The arranged list now holds that staff member, who is tapped and removed below.
        click(staff, R.id.hasanpai);
        until(() -> rows(staff) == 3 && text(list(staff), 1).startsWith("张三") && text(list(staff), 2).startsWith("赵敏"));
        tap(staff, 2);
        EditPerSonSettings remove = next(staff);
        click(remove, R.id.deleteinfo);
        press(DialogInterface.BUTTON_POSITIVE);
        until(remove::isFinishing);
        resume(staff);
        until(() -> rows(staff) == 2);
    }
}
