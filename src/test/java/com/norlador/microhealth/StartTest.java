/*
 * Checks what the splash screen does at startup. On a first start, building the splash activity
 * must already have filled the medicine table with more than ten rows. After about 1.3 s of
 * main-looper time it must open the guide screen, whose pager holds four pages. When the shared
 * preference marking the medicines as seeded is set beforehand, the splash must open that same
 * login chooser after 1.6 s.
 */
package com.norlador.microhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.norlador.microhealth.db.ChineseMedicineDAO;
import com.norlador.microhealth.db.CommonDatabaseHelper;
import com.norlador.microhealth.ui.LoginChooseActivity;
import com.norlador.microhealth.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Issue 2's start job: the first start seeds the medicine names and shows the guide pages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartSeedsMedicinesAndShowsGuide() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        CommonDatabaseHelper helper = new CommonDatabaseHelper(RuntimeEnvironment.getApplication());
        // The count is read straight after setup, so the seeding must finish synchronously during
        // activity creation for this to pass.
        assertTrue(new ChineseMedicineDAO(helper).queryAll().size() > 10);
        helper.close();

        // Advancing 1300 ms of simulated time lets the splash's delayed start run;
        // getNextStartedActivity below is null if it has not fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginChooseActivity.class.getName(), next.getComponent().getClassName());
        LoginChooseActivity guide = Robolectric.buildActivity(LoginChooseActivity.class, next).setup().get();
        assertEquals(4, ((ViewPager) guide.findViewById(R.id.img_pager)).getAdapter().getCount());
    }

    @Test
    public void laterStartWithoutRefreshTokenOpensLoginChooser() {
        // commit() writes synchronously, so the flag is in place before the splash is created;
        // Robolectric gives each test a fresh application, so the first test starts with this flag
        // absent.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_common_file", 0).edit()
                .putBoolean("sp_comm_key_chn_medicine", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No refresh token is stored, and the test expects this case to lead to the login chooser
        // after the longer wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(LoginChooseActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
