/*
 * Walks the subject definitions. The exam list pages by twenty, an exam's subjects open in
 * KeMuSettings, and EditKeMuSettings updates a subject's code or deletes it. An update only shows
 * a toast and leaves the form open, so the test finishes it before resuming the list. A delete
 * finishes the form itself after confirmation.
 */
package com.zenretec.kaowu.kemu;

import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.zenretec.kaowu.Screens;

import kszj.kwt.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubRunner;

/** 科目定义: the exams page by page, the subjects of one, and a subject's code and removal. */
@RunWith(StubRunner.class)
public class KeMuListTest extends Screens {
    @Test
    public void subjectsOfAnExamAreEditedAndDeleted() {
        KeMuList a = menu("kmlr");
        until(() -> rows(a) == 21); // 20 exams and "more"
        // Row 20 is "more"; the next page brings the list to 23 rows.
        tap(a, 20);
        until(() -> rows(a) == 23);
        tap(a, 1); // 2027年会计专业技术资格考试
        KeMuSettings subjects = next(a);
        until(() -> rows(subjects) == 2);
        tap(subjects, 0);
        EditKeMuSettings edit = next(subjects);
        tap(edit, 3);
        enter("201A");
        click(edit, R.id.saveinfo);
        until(() -> toast().equals("科目定义更新成功"));
        edit.finish();
        resume(subjects);
        until(() -> rows(subjects) == 2);
        tap(subjects, 0);
        // Reopening the first subject shows the saved code in row 3 of its form.
        assertTrue(text(list(next(subjects)), 3).contains("201A"));

        tap(subjects, 1);
        EditKeMuSettings delete = next(subjects);
        click(delete, R.id.deleteinfo);
        press(DialogInterface.BUTTON_POSITIVE);
        until(delete::isFinishing);
        resume(subjects);
        // The deleted subject is gone, leaving one.
        until(() -> rows(subjects) == 1);
    }
}
