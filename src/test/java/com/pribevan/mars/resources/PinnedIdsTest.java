/*
 * Builds the app's resources under Robolectric and checks that the R constants name the expected
 * string, integer and drawable entries.
 */
package com.pribevan.mars.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids written in R keep their values in the resource package that aapt builds. */
@RunWith(RobolectricTestRunner.class)
public class PinnedIdsTest {
    @Test
    public void pinnedIdsResolveToTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("http://127.0.0.1:18480/mars", context.getString(R.string.Mars_Service));
        // Looking the string up by name gives the same id as R, so the pinned value matches the
        // built table.
        assertEquals(R.string.Mars_Service, context.getResources().getIdentifier("Mars_Service", "string", context.getPackageName()));
        assertEquals(16000, context.getResources().getInteger(R.integer.samplerate));
        assertEquals("push_notification_icon", context.getResources().getResourceEntryName(R.drawable.push_notification_icon));
    }
}
