package com.fendeno.speaktexttrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private android.app.Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.install(app);
    }

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Phone.idle();
        return activity;
    }

    @Test
    public void launcherOpensIdleScreen() {
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        TextView listening = activity.findViewById(R.id.txtlistening);
        assertEquals(app.getString(R.string.main_default_text), listening.getText().toString());
        assertNotNull(listening.getTypeface());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.micClick).getVisibility());
        assertNotNull(activity.findViewById(R.id.volbar1));
        assertNotNull(activity.findViewById(R.id.relAd));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.HelpTitle), title(ShadowDialog.getShownDialogs().get(0)));
    }

    private static String title(android.app.Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }
}
