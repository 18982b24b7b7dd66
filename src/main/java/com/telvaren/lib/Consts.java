/*
 * Test-group values and the preference key ABTesting stores them under.
 */
package com.telvaren.lib;

public class Consts {

	public static final int A_GROUP = 0;
	public static final int B_Group = 1;
	public static final String TEST_GROUP_PREF = "test_group";

}
