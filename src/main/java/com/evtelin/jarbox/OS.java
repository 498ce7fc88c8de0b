/*
 * Picks Windows when the os.name property starts with "Windows", otherwise Other.
 */
package com.evtelin.jarbox;

public enum OS {
	Windows, Other;

	public static OS getOS() {
		return System.getProperty("os.name").startsWith("Windows") ? Windows : Other;
	}

}
