/*
 * Starts a loopback HTTP server that serves version.txt, games.json and game.jar, sets jarbox.web
 * and a temporary user.home, then launches MainFrame and clicks its Swing buttons. All tests share
 * the served files, hit counts, drop flag and frame, so they depend on the declared order; the
 * last one stops the server. Helpers find parts by index: content pane child 0 is the scroll pane
 * holding one button per game, and child 1 is the Refresh button.
 */
package com.evtelin.jarbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

/** Runs the program against a web host on loopback; needs a display with a system tray (stubs/desktop.sh). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JarBoxTest {

	/** The game served as game.jar: writes to the path it is given as its launcher argument. */
	public static class Game {
		public static void main(String[] args) throws Exception {
			// args[0] is the "launcher" value from games.json, so the file's contents prove the
			// jar really ran.
			Files.writeString(Path.of(args[0]), "ran");
		}
	}

	/**
	 * Maps a request path to its body; a path with no entry gets a 404.
	 */
	static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Counts requests per path so tests can tell how many downloads happened.
	 */
	static final Map<String, Integer> hits = new ConcurrentHashMap<>();
	static HttpServer server;
	static String web;
	/**
	 * Volatile because the test thread sets it and the server thread reads it.
	 */
	static volatile boolean drop;
	static Path home, launched;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port, read back below to build web.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body = files.get(path);
			// A length of -1 means the response has no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				// With drop set, only half the body is written while the header promised all of
				// it, so the client gets a truncated download.
				exchange.getResponseBody().write(body, 0, drop ? body.length / 2 : body.length);
			}
			// Cleared after each request, so a single set of drop spoils exactly one response.
			drop = false;
			exchange.close();
		});
		server.start();
		web = "http://127.0.0.1:" + server.getAddress().getPort();
		home = Files.createTempDirectory("jarbox");
		launched = home.resolve("launched");
		System.setProperty("jarbox.web", web);
		// Under this home, Util.getGamesPath gives home/.jarbox/games, the folder the play tests
		// inspect.
		System.setProperty("user.home", home.toString());
		files.put("/version.txt", "2\n".getBytes());
		files.put("/game.jar", gameJar());
		// "../x" is a name that would resolve outside the games folder; test 5 checks that it is
		// refused.
		games("Test Game", "../x");
		MainFrame.main(new String[0]);
		waitFor(() -> MainFrame.frame != null && MainFrame.frame.isShowing());
	}

	@Test
	@Order(1)
	void startShowsTrayIconWindowAndUpdateMessage() throws Exception {
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		assertEquals("JarBox", icon.getToolTip());
		assertEquals("Exit", icon.getPopupMenu().getItem(0).getLabel());
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && shows(w, "Update Available")));
	}

	@Test
	@Order(2)
	void listShowsOneButtonPerGame() {
		// Button order follows the order of entries in games.json.
		assertEquals(List.of("Test Game", "../x"), names());
	}

	@Test
	@Order(3)
	void refreshRebuildsListAndPrintsCount() throws Exception {
		// games.json is replaced on the server before Refresh, so the rebuilt list should have
		// three entries.
		games("Test Game", "../x", "New Game");
		assertTrue(refresh().contains("Refreshed! Loaded: 3"));
		assertEquals(List.of("Test Game", "../x", "New Game"), names());
	}

	@Test
	@Order(4)
	void playDownloadsOnceRunsWithLauncherAndShowsWindowAgain() throws Exception {
		// The first download breaks off half way: no jar is kept, so the next play downloads it again
		drop = true;
		assertFalse(clickStaysVisible("Test Game"));
		waitFor(() -> MainFrame.frame.isVisible());
		// The name's space becomes an underscore in the cached jar's file name.
		assertFalse(Files.exists(home.resolve(".jarbox/games/Test_Game.jar")));
		// launched is deleted before each run, so each "ran" proves a new launch; the second run
		// should use the cached jar.
		for (int run = 0; run < 2; run++) {
			Files.deleteIfExists(launched);
			assertFalse(clickStaysVisible("Test Game"));
			waitFor(() -> MainFrame.frame.isVisible());
			assertEquals("ran", Files.readString(launched));
		}
		assertTrue(Files.exists(home.resolve(".jarbox/games/Test_Game.jar")));
		// Two fetches: the truncated one plus one full download; the second run downloads nothing.
		assertEquals(2, hits.get("/game.jar"));
		// As on Windows, whose javaw is not on this machine's path: the game can't start, the window comes back
		String os = System.getProperty("os.name");
		// OS.getOS reads os.name on every call, so this switches Util.backslashes at once.
		System.setProperty("os.name", "Windows");
		try {
			assertFalse(clickStaysVisible("Test Game"));
			waitFor(() -> MainFrame.frame.isVisible());
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	@Order(5)
	void playRefusesNameOutsideGamesFolder() throws Exception {
		// getOrDefault gives 0 if game.jar was never fetched.
		int downloads = hits.getOrDefault("/game.jar", 0);
		assertTrue(clickStaysVisible("../x"));
		assertEquals(downloads, hits.getOrDefault("/game.jar", 0));
		// games/../x.jar would land at .jarbox/x.jar, so that file must not exist.
		assertFalse(Files.exists(home.resolve(".jarbox/x.jar")));
	}

	@Test
	@Order(6)
	void startAndRefreshOfflineShowEmptyList() throws Exception {
		// Stopping with no delay makes every later request fail.
		server.stop(0);
		// The old frame is kept so the wait can tell when main has made a new one.
		MainFrame online = MainFrame.frame;
		MainFrame.main(new String[0]);
		waitFor(() -> MainFrame.frame != online && MainFrame.frame.isShowing());
		assertTrue(refresh().contains("Refreshed! Loaded: 0"));
		assertEquals(List.of(), names());
	}

	static void games(String... names) {
		JSONArray games = new JSONArray();
		for (String name : names) {
			// Every game shares one jar URL and the same launcher argument.
			games.put(new JSONObject().put("name", name).put("jar_path", web + "/game.jar").put("launcher", launched.toString()));
		}
		files.put("/games.json", new JSONObject().put("games", games).toString().getBytes());
	}

	static byte[] gameJar() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Sets Game as the jar's entry point, so running the jar calls Game.main.
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Game.class.getName());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			// The entry path comes from the binary name: com.evtelin.jarbox.JarBoxTest$Game
			// becomes com/evtelin/jarbox/JarBoxTest$Game.class.
			jar.putNextEntry(new JarEntry(Game.class.getName().replace('.', '/') + ".class"));
			jar.write(Game.class.getResourceAsStream("JarBoxTest$Game.class").readAllBytes());
		}
		return bytes.toByteArray();
	}

	/** Clicks Refresh List and returns what it printed. */
	static String refresh() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			// invokeAndWait runs the click on the event thread and returns only after the handler
			// ends, so its output is captured before System.out is restored.
			SwingUtilities.invokeAndWait(((JButton) MainFrame.frame.getContentPane().getComponent(1))::doClick);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	static Container list() {
		return (Container) ((JScrollPane) MainFrame.frame.getContentPane().getComponent(0)).getViewport().getView();
	}

	static List<String> names() {
		// Casts each child to AbstractButton, so the list is expected to hold only buttons.
		return Arrays.stream(list().getComponents()).map(c -> ((AbstractButton) c).getText()).collect(Collectors.toList());
	}

	/** Clicks a game's button and tells whether the window is visible right after. */
	static boolean clickStaysVisible(String name) throws Exception {
		// A one-element array lets the lambda pass its result back out.
		boolean[] visible = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			// get() throws if no button has that text, which fails the test.
			Arrays.stream(list().getComponents()).map(c -> (AbstractButton) c).filter(b -> b.getText().equals(name)).findFirst().get().doClick();
			// Read in the same event-thread task, before any later event can show the window
			// again.
			visible[0] = MainFrame.frame.isVisible();
		});
		return visible[0];
	}

	static boolean shows(Container container, String text) {
		for (Component c : container.getComponents()) {
			// && binds tighter than ||, so a child matches if it is a Label with this text or a
			// Container that holds one further down.
			if (c instanceof Label && text.equals(((Label) c).getText()) || c instanceof Container && shows((Container) c, text)) {
				return true;
			}
		}
		return false;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms, at most 400 times, giving up after about 20 seconds.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// Checked once more so a condition that never came true fails the test.
		assertTrue(condition.getAsBoolean());
	}

}
