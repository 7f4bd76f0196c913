/*
 * Sets the default area, exam and subject through MyToos, then opens the statistics menu entry and
 * drills down through the list. Each tap starts a new InfoTongJiChild, moving from the province's
 * totals to a city, then a district, then one site. At each list level row 0 is the totals row, so
 * a level with n entries shows n+1 rows.
 */
package com.zenretec.kaowu.kaodianinfo;

import static kszj.kwt.FromStart.threads;
import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.zenretec.kaowu.Screens;

import kszj.kwt.R;
import kszj.tools.MyToos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubRunner;

/** 信息统计: totals of one subject by area, then by site, then one site. */
@RunWith(StubRunner.class)
public class InfoTongJiListTest extends Screens {
    @Test
    public void totalsDrillDownToTheSites() {
        Context c = RuntimeEnvironment.getApplication();
        MyToos.SaveDefaultArea(c, "四川省", "51", "false");
        MyToos.SaveKaoshi(c, "2026年下半年公务员笔试", "1");
        MyToos.SaveKeMu(c, "行政职业能力测验", "11");
        InfoTongJiList a = menu("qkxxtj");
        until(() -> rows(a) == 3); // the totals and the two cities
        assertTrue(text(list(a), 0).contains("考区数：2  考点数:27"));
        assertTrue(text(list(a), 1).startsWith("成都市"));
        tap(a, 1);
        // next(a) returns the screen the tap started, with the city's row index.
        InfoTongJiChild city = next(a);
        until(() -> rows(city) == 4); // the totals and three districts
        assertTrue(text(list(city), 3).startsWith("武侯区"));
        tap(city, 3);
        InfoTongJiChild district = next(city);
        until(() -> rows(district) == 23); // the totals and 22 sites
        assertTrue(text(list(district), 0).contains("考点数：22"));
        // Row 1 is the district's first site, since row 0 holds the totals.
        tap(district, 1);
        InfoTongJiChild site = next(district);
        until(() -> rows(site) == 13);
        assertEquals("成都市第七中学", ((TextView) site.findViewById(R.id.title)).getText().toString());
        // This waits until the child screens' loading threads have ended, so none outlive the
        // test.
        until(() -> threads(InfoTongJiChild.class, true) == 0);
    }
}
