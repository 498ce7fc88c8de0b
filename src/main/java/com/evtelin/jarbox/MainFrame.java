/*
 * Builds the JarBox main window: a scrollable grid with one button per game listed in a remote
 * games.json, plus a Refresh List button that rebuilds that grid from the same source. Before the
 * window is built, main installs a system tray icon with an Exit item and compares a remote
 * version number with VERSION to decide whether to show an update notice. The constructor
 * publishes the window in the static frame field, which OnlineMode uses to hide it while a game
 * runs and show it again afterwards.
 */
package com.evtelin.jarbox;

import com.evtelin.jarbox.onlineMode.OnlineMode;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Set by the constructor; runOnlineMode reads it, so a game can only be launched after a
	 * MainFrame exists.
	 */
	public static MainFrame frame;
	/**
	 * Written by main before the window is queued on the event thread, and read once by the
	 * constructor to decide on the tray notice.
	 */
	private static boolean updateAvailable;
	private static TrayIcon trayIcon;
	public static final int VERSION = 1;
	/**
	 * The system property jarbox.web can replace this base, and both version.txt and games.json
	 * are fetched under it.
	 */
	private static final String WEB = System.getProperty("jarbox.web", "https://games-host.example/jarbox_web");
	
	public static void main(String[] args) {
		try {
			MainFrame.createTray();
		} catch (AWTException | UnsupportedOperationException e1) {
			e1.printStackTrace();
		}
		// A null reply counts as the current version, so no update notice is shown.
		String latest = QueryAPI.get(WEB + "/version.txt");
		int latestVersion = latest == null ? MainFrame.VERSION : Integer.parseInt(latest);
		if(latestVersion > MainFrame.VERSION) {
			updateAvailable = true;
		}
		// Swing components are built and shown on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MainFrame frame = new MainFrame();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * SystemTray.getSystemTray throws UnsupportedOperationException where no tray exists; main
	 * catches it, so the app still opens, with trayIcon left null.
	 */
	private static void createTray() throws AWTException {
        SystemTray tray = SystemTray.getSystemTray();

        Image image = Toolkit.getDefaultToolkit().createImage(MainFrame.class.getResource("/com/evtelin/jarbox/icon.png"));

        PopupMenu popupmenu = new PopupMenu();
        MenuItem exitItem = new MenuItem("Exit"); 
        exitItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
        popupmenu.add(exitItem);
        
        trayIcon = new TrayIcon(image, "Tray Demo", popupmenu);
        //Let the system resize the image if needed
        trayIcon.setImageAutoSize(true);
        //Set tooltip text for the tray icon
        trayIcon.setToolTip("JarBox");
        tray.add(trayIcon);
	}

	/**
	 * Create the frame.
	 */
	public MainFrame() {
		// The trayIcon null check covers a tray setup that failed in main.
		if(MainFrame.updateAvailable && MainFrame.trayIcon != null) {
			MainFrame.trayIcon.displayMessage("JarBox", "Update Available", TrayIcon.MessageType.INFO);
		}
		setIconImage(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("/com/evtelin/jarbox/icon.png")));
		MainFrame.frame = this;
		setTitle("JarBox");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 636, 529);
		// Centres the window on screen, so only the 636 by 529 size from setBounds remains in
		// effect.
		setLocationRelativeTo(null);
		
		JScrollPane scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		
		JPanel panel = new JPanel();
		// With 10 rows set, GridLayout works out the column count from the number of buttons: 25
		// games give 10 rows of 3 columns.
		panel.setLayout(new GridLayout(10, 10));
		scrollPane.setViewportView(panel);
		
		JSONObject obj;
		JSONArray array;
		try {
			obj = OnlineMode.getJsonObject(new URL(WEB + "/games.json"));
			// When the fetch returns null the list is empty, so only the refresh button appears.
			array = obj == null ? new JSONArray() : obj.getJSONArray("games");
			
			for(int i=0; i<array.length(); i++) {
				// Each listener keeps its own game object and passes it whole to runOnlineMode.
				JSONObject game = array.getJSONObject(i);
				JButton button = new JButton(game.getString("name"));
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						OnlineMode.runOnlineMode(game);
					}
				});
				panel.add(button);
			}
		} catch (MalformedURLException e) {
		}
		
		JButton refreshButton = new JButton("Refresh List");
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing the grid first stops repeated refreshes from stacking duplicate
				// buttons.
				panel.removeAll();
				JSONObject obj;
				JSONArray array;
				int count = 0;
				try {
					obj = OnlineMode.getJsonObject(new URL(WEB + "/games.json"));
					array = obj == null ? new JSONArray() : obj.getJSONArray("games");
					
					for(int i=0; i<array.length(); i++) {
						JSONObject game = array.getJSONObject(i);
						JButton button = new JButton(game.getString("name"));
						button.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								OnlineMode.runOnlineMode(game);
							}
						});
						count++;
						panel.add(button);
					}
				} catch (MalformedURLException r) {
				}
				// Components added after the window is shown need validate to be laid out and
				// repaint to be drawn.
				panel.validate();
				panel.repaint();
				System.out.println("Refreshed! Loaded: " + count);
			}
		});
		getContentPane().add(refreshButton, BorderLayout.NORTH);
	}

}
