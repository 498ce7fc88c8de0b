/*
 * Runs a game picked from the list: it hides the main window, downloads the game's jar into the
 * games directory if no copy is there, then starts it with a separate java process. A background
 * thread waits for that process and shows the window again. The jar file name comes from the
 * game's name with spaces turned into underscores, and the path is checked to stay inside the
 * games directory. getJsonObject fetches and parses the game list that MainFrame turns into
 * buttons.
 */
package com.evtelin.jarbox.onlineMode;

import com.evtelin.jarbox.MainFrame;
import com.evtelin.jarbox.OS;
import com.evtelin.jarbox.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMode {
	
	public static void runOnlineMode(JSONObject game) {
		// Relies on MainFrame.frame having been set by the MainFrame constructor.
		MainFrame.frame.setVisible(false);
		File file = new File(Util.getGamesPath());
		if (!file.exists()) {
			file.mkdirs();
		}
		
		// A name such as "Space Race" becomes Space_Race.jar; a name that resolves outside the
		// games directory is refused, and the window is shown again.
		if (!isInside(file, new File(file, game.getString("name").replaceAll(" ", "_") + ".jar"))) {
			System.err.println("Error: invalid game name: " + game.getString("name"));
			MainFrame.frame.setVisible(true);
			return;
		}
		
		// Download the game jar only if it is not cached yet
		if(!new File(Util.getGamesPath() + "/" + game.getString("name").replaceAll(" ", "_") + ".jar").exists()) {
			try {
				// A download that fails leaves no jar behind, because downloadFile deletes the
				// output file on error.
				OnlineMode.downloadFile(new URL(game.getString("jar_path")), Util.getGamesPath() + "/" + game.getString("name").replaceAll(" ", "_") + ".jar");
			} catch (MalformedURLException e) {
				System.err.println("Error: " + e.getMessage());
			} catch (JSONException e) {
				System.err.println("Error: " + e.getMessage());
			}
		}
		
		// On Windows javaw is used, which starts the game without opening a console window.
		boolean windows = OS.getOS() == OS.Windows;

		String java_path = windows ? "javaw" : "java";
		ArrayList<String> params = new ArrayList<String>();
		params.add(java_path);
		params.add("-jar");
		// The launcher value is passed to the game as its first program argument.
		params.add(Util.backslashes(file.getAbsolutePath() + "/" + game.getString("name").replaceAll(" ", "_") + ".jar"));
		params.add(game.getString("launcher"));
		// Waiting happens off the event thread, so the hidden frame stays responsive to repaint
		// events.
		new Thread(() -> {
			ProcessBuilder pb = new ProcessBuilder(params);
			pb.inheritIO();
			try {
				Process proc = pb.start();
				proc.waitFor();
				MainFrame.frame.setVisible(true);
			} catch (IOException e) {
				System.err.println("Error: " + e.getMessage());
				MainFrame.frame.setVisible(true);
			} catch (InterruptedException e) {
				System.err.println("Error: " + e.getMessage());
			}
		}).start();
	}
	
	/**
	 * Path.startsWith compares whole name elements after canonicalising, so /games_x is not inside
	 * /games; if canonicalising fails the answer is false.
	 */
	private static boolean isInside(File base, File target) {
		try {
			return target.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	public static void downloadFile(URL url, String outputFileName) {
        try {
            URLConnection connection = url.openConnection();
            try (InputStream in = connection.getInputStream(); FileOutputStream fos = new FileOutputStream(outputFileName)) {
                // getContentLengthLong returns -1 when the server sends no length, so in that case
                // any byte count passes.
                if (in.transferTo(fos) < connection.getContentLengthLong()) {
                    throw new IOException("Download incomplete: " + url);
                }
            }
        } catch (IOException e) {
        	System.err.println("Error: " + e.getMessage());
        	// Removing the partial file keeps the existence check in runOnlineMode from treating a
        	// broken download as cached.
        	new File(outputFileName).delete();
        }
    }
	
	/**
	 * Returns null only on an IOException while reading.
	 */
	public static JSONObject getJsonObject(URL url){
		
		String line = "";
		String content = "";
		
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
			while((line = reader.readLine()) != null){
				// Lines are joined with no separator, which is fine for JSON unless a string value
				// spans several lines.
				content+=line;
			}
			return new JSONObject(content);
		} catch (IOException e) {
			return null;
		}
	}

}
