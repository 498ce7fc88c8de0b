/*
 * Builds the games folder path under user.home and turns slashes into backslashes only when OS
 * reports Windows.
 */
package com.evtelin.jarbox;

public class Util {

	public static String getGamesPath() {
		return System.getProperty("user.home") + "/.jarbox/games";
	}

	public static String backslashes(String path) {
		return OS.getOS() == OS.Windows ? path.replace('/', '\\') : path;
	}

}
