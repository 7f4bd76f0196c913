package com.zenretec.kaowu.kaodianinfo;

import static com.zenretec.kaowu.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import kszj.kwt.R;
import kszj.tools.MyToos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubRunner;

/** 信息统计: totals of one subject by area, then by site, then one site. */
@RunWith(StubRunner.class)
public class InfoTongJiListTest {
    @Test
    public void totalsDrillDownToTheSites() {
        Context c = RuntimeEnvironment.getApplication();
        MyToos.SaveDefaultArea(c, "上海市", "1", "false");
        MyToos.SaveKaoshi(c, "2026年下半年公务员笔试", "1");
        MyToos.SaveKeMu(c, "行政职业能力测验", "11");
        InfoTongJiList a = start(InfoTongJiList.class, new Intent().putExtra("tag", 0));
        until(() -> rows(a) == 4); // the totals and the three districts
        assertTrue(text(list(a), 0).contains("考区数：3  考点数:26  考室数:145"));
        assertTrue(text(list(a), 1).startsWith("黄浦区"));
        tap(a, 1);
        InfoTongJiChild district = next(a);
        until(() -> rows(district) == 24); // the totals and 23 sites
        assertTrue(text(list(district), 0).contains("考点数：23"));
        tap(district, 1);
        InfoTongJiChild site = next(district);
        until(() -> rows(site) == 13);
        assertEquals("格致中学", ((TextView) site.findViewById(R.id.title)).getText().toString());
    }
}
