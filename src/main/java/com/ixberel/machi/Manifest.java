/*
 * Holds two custom permission names as string constants under the nested permission class.
 */
package com.ixberel.machi;

public final class Manifest {
	  public static final class permission {
	    public static final String MAPS_RECEIVE="com.ixberel.machi.permission.MAPS_RECEIVE";
	    public static final String C2D_MESSAGE="com.ixberel.machi.permission.C2D_MESSAGE";
	  }
}
