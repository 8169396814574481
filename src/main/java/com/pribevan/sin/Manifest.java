/*
 * Holds the manifest permission name as a string constant for use in code.
 */
package com.pribevan.sin;

/**
 * Permission definitions found in the AndroidManifest.xml.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.pribevan.sin.permission.C2D_MESSAGE";
	}
}
