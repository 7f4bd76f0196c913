/*
 * Opens the my-location screen from the settings tab and feeds Robolectric's LocationManager a GPS
 * fix. It then checks that the screen turns the fix into a place name, and that the screen's own
 * my-location button toasts the fix back.
 */
package com.zenretec.baidumap;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import kszj.kwt.KWTSettings;
import kszj.kwt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubRunner;

/** The "my location" screen the settings tab opens (old map SDK). */
@RunWith(StubRunner.class)
public class CurrentLocationTest {
    @Test
    public void settingsOpenTheMapThatFollowsTheFixAndNamesThePlace() {
        KWTSettings settings = start(KWTSettings.class, new Intent());
        settings.findViewById(R.id.mylocation).performClick();
        // next starts whatever the settings screen launched on that click, so the click has to
        // come first or next finds nothing to start.
        CurrentLocation c = next(settings);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(30.6343);
        l.setLongitude(104.0573);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // The place name arrives some time after the fix, so the test polls until the text view is
        // non-empty before it compares.
        until(() -> ((TextView) c.findViewById(R.id.place)).getText().length() > 0);
        assertEquals("四川省成都市武侯区林荫中街1号", ((TextView) c.findViewById(R.id.place)).getText().toString());
        c.findViewById(R.id.mylocation).performClick();
        // The toast puts the latitude first, then the separator, then the longitude.
        assertEquals("30.6343坐标104.0573", toast());
    }
}
