/*
 * Declares one custom permission name as a string constant for use in code.
 */
package com.brilelia.sspaiandroid;

public final class Manifest {
    public static final class permission {
	 		 public static final String JPUSH_MESSAGE="com.brilelia.sspaiandroid.permission.JPUSH_MESSAGE";
	 	}
}
