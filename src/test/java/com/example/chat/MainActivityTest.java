/*
 * Checks the start screen's three buttons under Robolectric, opening the screen with the launch
 * intent the package manager resolves, so the manifest's launcher entry is checked as well. Clicks
 * start nothing: Robolectric records each started intent, and getNextStartedActivity returns the
 * one a click produced.
 */
package com.example.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start screen, opened as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        // Resolving the launch intent through the package manager makes the assertion below fail
        // if the launcher entry names another screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.chat");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void serverButtonOpensServerScreen() {
        // The click only records the intent; the server screen is not created.
        TestSupport.click(activity, R.id.bserver);
        assertEquals(ServerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clientButtonOpensClientScreen() {
        TestSupport.click(activity, R.id.bclient);
        assertEquals(ClientActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void endeClosesStartScreen() {
        TestSupport.click(activity, R.id.bende);
        // isFinishing is true once the click's handler has called finish.
        assertTrue(activity.isFinishing());
    }
}
