/*
 * Tests RateApp under Robolectric. The first test drives app_launched through the apprater
 * preferences, setting date_firstlaunch to just under and then exactly seven days ago. The second
 * gives launchRate a context that records each started Intent and refuses the market scheme.
 */
package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

	/**
	 * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
	 */
	private static final long DAYS_7 = 7 * 24 * 60 * 60 * 1000L;

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void dialogShowsOnceSevenDaysAfterFirstLaunch() {
		// A first launch shows no dialog.
		RateApp.app_launched(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// One minute short of seven days must still show nothing.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - DAYS_7 + 60000).commit();
		RateApp.app_launched(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Exactly seven days back must show the dialog with its title, body and "no thanks"
		// button.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - DAYS_7).commit();
		RateApp.app_launched(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.rate_title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.rate_body), shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(R.string.rate_no_thanks), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=org.valrimex.library", intent.getDataString());

		// After rating, a further launch makes no new dialog, so the latest is still the same one.
		RateApp.app_launched(activity);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateOpensTheStorePageWhenNothingTakesMarket() {
		final List<Uri> opened = new ArrayList<Uri>();

		RateApp.launchRate(new ContextWrapper(activity) {
			@Override
			public void startActivity(Intent intent) {
				opened.add(intent.getData());
				// Throwing for market acts as a device with nothing to open it, so launchRate must
				// then open the https store page.
				if (intent.getScheme().equals("market"))
					throw new ActivityNotFoundException();
			}
		}, "org.example");

		assertEquals(Arrays.asList(Uri.parse("market://details?id=org.example"),
				Uri.parse("https://play.google.com/store/apps/details?id=org.example")), opened);
	}
}
