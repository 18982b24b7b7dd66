/*
 * Assigns the device to a test group once and keeps it in the default shared preferences, so every
 * later read returns the same group.
 */
package com.telvaren.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ABTesting {

	private Context mContext;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Telvaren telvaren;

	public ABTesting(Context context) {
		mContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = prefs.edit();
		telvaren = new Telvaren(mContext, false);

	}

	public int setTestGroup() {
		int group = prefs.getInt(Consts.TEST_GROUP_PREF, -1);
		// -1 means no group is stored yet; once a group is stored it is never replaced.
		if (group == -1) {
			editor.putInt(Consts.TEST_GROUP_PREF, telvaren.getRandomNumber(2)).commit();
		}
		return getTestGroup();
	}

	public int getTestGroup() {
		// Before any group is stored, this returns A_GROUP.
		return prefs.getInt(Consts.TEST_GROUP_PREF, Consts.A_GROUP);
	}
}
