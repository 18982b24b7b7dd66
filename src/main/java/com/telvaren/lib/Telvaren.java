package com.telvaren.lib;

import android.content.Context;
import android.util.Log;

import java.util.Random;

/**
 * Small helper of the telvaren library; debug turns on its logging.
 */
public class Telvaren {

	private Context mContext;
	private boolean debug;
	private Random random = new Random();

	public Telvaren(Context context, boolean debug) {
		mContext = context;
		this.debug = debug;
	}

	/**
	 * A number from 0 to max - 1.
	 */
	public int getRandomNumber(int max) {
		int number = random.nextInt(max);
		if (debug) Log.d("Telvaren", "random number " + number + " of " + max);
		return number;
	}
}
