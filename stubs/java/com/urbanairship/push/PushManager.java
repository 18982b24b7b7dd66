// Stand-in for the Urban Airship SDK's PushManager, which no registry serves. It does only this:
// enablePush/disablePush keep the on/off state; nothing is registered.
package com.urbanairship.push;

public class PushManager {
	private static boolean pushEnabled;

	public static void enablePush() {
		pushEnabled = true;
	}

	public static void disablePush() {
		pushEnabled = false;
	}
}
