/*
 * Shows a staged rating prompt once the app has been launched a given number of times, keeping the
 * launch count and the opt-out flag in the private "apprater" preferences. app_launched counts
 * each launch and, at the threshold, logs a PROMPT step and opens the first dialog. The answer to
 * that dialog leads to a second dialog, and each button logs its funnelStep through the same
 * parameter map. Buttons in the second dialogs either set "dontshowagain", which makes later
 * launches return at once, or reset the count so the prompt waits again.
 */
package com.telvaren.lib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppRater {
	// change APP_PNAME to app package name
	private static final String APP_PNAME = "com.elrovan.weatherwhiskers";

	/**
	 * Each call counts one launch, so calling it more than once per start makes the prompt appear
	 * sooner.
	 */
	public static void app_launched(Context mContext,
			MMUnifiedLogging unifiedLog, int launchAmount) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Once the flag is set, nothing is counted or logged.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first-launch time is stored yet, so the current time is saved once and
		// kept on later launches.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait until the app has been launched launchAmount times before showing dialog
		if (launch_count >= launchAmount) {
			Map<String, String> myParam = new HashMap<String, String>();
			// A fresh id for each prompt lets every logged step of one dialog sequence be grouped
			// together.
			String funnelId = UUID.randomUUID().toString();
			myParam.put("funnelId", funnelId);
			myParam.put("funnelStep", "PROMPT");
			unifiedLog.logEvent(mContext, "AppRatingStep", myParam);
			Log.e("AppRater", "Show Rater");
			// show() returns without waiting for a tap, so the commit below saves the new count
			// first; the button handlers later commit the same editor again.
			showRateDialog(mContext, editor, unifiedLog, myParam);
		}

		editor.commit();
	}

	/**
	 * Both buttons overwrite funnelStep in the shared map before logging, so each event carries
	 * the same funnelId with the latest step.
	 */
	public static void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor,
			final MMUnifiedLogging unifiedLog,
			final Map<String, String> myParam) {

		new AlertDialog.Builder(mContext)
				.setTitle("Feedback")
				.setMessage("R U Luvin' Weather Whiskers?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								myParam.put("funnelStep", "Yes_LOVE");
								unifiedLog.logEvent(mContext,
										"AppRatingStep", myParam);
								showYesDialog(mContext, editor, unifiedLog,
										myParam);
							}
						})

				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								myParam.put("funnelStep", "NO_LOVE");
								unifiedLog.logEvent(mContext,
										"AppRatingStep", myParam);
								showNoDialog(mContext, editor, unifiedLog,
										myParam);
							}
						}).show();
	}

	/**
	 * Second step after "Yes": "l8r" resets the launch count and first-launch date and leaves
	 * "dontshowagain" unset; the other two buttons stop future prompts.
	 */
	private static void showYesDialog(final Context mContext,
			final SharedPreferences.Editor editor,
			final MMUnifiedLogging unifiedLog,
			final Map<String, String> myParam) {
		new AlertDialog.Builder(mContext)
				.setTitle("Rate Us")
				.setMessage("OMG Thx! Would u like 2 rate us?")
				.setPositiveButton("l8r",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The editor comes from app_launched; a null editor skips saving,
								// but the step is still logged.
								if (editor != null) {
									editor.putLong("date_firstlaunch",
											System.currentTimeMillis());
									// Counting starts again, so the prompt waits as many launches.
									editor.putLong("launch_count", 0);
									editor.commit();
								}
								myParam.put("funnelStep", "REMIND_RATE");
								unifiedLog.logEvent(mContext,
										"AppRatingStep", myParam);
							}
						})
				.setNegativeButton("Yes!",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (editor != null) {
									editor.putBoolean("dontshowagain", true);
									editor.commit();
								}
								// Tries the Play Store app link first and falls back to the web
								// page when no activity handles market URIs.
								try {
									mContext.startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id="
															+ APP_PNAME)));
								} catch (ActivityNotFoundException anfe) {
									mContext.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id="
													+ APP_PNAME)));
								}
								myParam.put("funnelStep", "ACCEPT_RATE");
								unifiedLog.logEvent(mContext,
										"AppRatingStep", myParam);
							}
						})

				.setNeutralButton("Nope.",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (editor != null) {
									editor.putBoolean("dontshowagain", true);
									editor.commit();
								}
								myParam.put("funnelStep", "DECLINE_RATE");
								unifiedLog.logEvent(mContext,
										"AppRatingStep", myParam);
							}
						}).show();
	}

	/**
	 * Both answers set "dontshowagain"; only "Yep." opens an email chooser with a fixed subject.
	 */
	private static void showNoDialog(final Context mContext,
			final SharedPreferences.Editor editor,
			final MMUnifiedLogging unifiedLog,
			final Map<String, String> myParam) {
		new AlertDialog.Builder(mContext)
				.setTitle("Feedback")
				.setMessage("Want 2 tell us wut we can do bettr?!")
				.setPositiveButton("Nope.",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (editor != null) {
									editor.putBoolean("dontshowagain", true);
									editor.commit();
								}
								myParam.put("funnelStep", "NO_COMMENT");
								unifiedLog.logEvent(mContext,
										"AppRatingStep", myParam);
							}
						})
				.setNegativeButton("Yep.",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (editor != null) {
									editor.putBoolean("dontshowagain", true);
									editor.commit();
								}
								Intent emailIntent = new Intent(
										Intent.ACTION_SENDTO, Uri.fromParts(
												"mailto",
												"support@feedback.example",
												null));
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												"Weather Whiskers Customer Comment");
								mContext.startActivity(Intent.createChooser(emailIntent,
										"Send email..."));
								myParam.put("funnelStep", "COMMENT");
								unifiedLog.logEvent(mContext,
										"AppRatingStep", myParam);
							}
						}).show();
	}
}
