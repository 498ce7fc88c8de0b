/*
 * Fetches a URL's body as one string, joining lines with no separator so line breaks are lost; any
 * IOException returns null.
 */
package com.evtelin.jarbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.stream.Collectors;

public class QueryAPI {

	public static String get(String url) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
			return reader.lines().collect(Collectors.joining());
		} catch (IOException e) {
			return null;
		}
	}

}
