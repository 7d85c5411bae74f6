/*
 * Drives whole games through the real Swing window. Each test writes an adventure to a temporary
 * file and starts the game on a daemon thread. It then types lines into the ClientFrame's input
 * field on the event thread and polls the transcript until the expected text appears. The frame_
 * and game_ fields carry one game between the helpers. closeWindows disposes every window after
 * each test, so frame() can only find a newly opened one.
 */
package mdh.gamescroll;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Plays adventures in the real window, typing into the ClientFrame's input field. */
public class GameScrollTest {

	/**
	 * Start sets GOLD to 0 and each arrival in room adds 5, so the first visit shows Poor (5) and
	 * one stay shows Rich (10). Only room has save="true". COUNT is never set before the count
	 * command adds to it.
	 */
	static final String ADVENTURE = "<?xml version=\"1.0\"?>\n<scroll version=\"0.7.1\">\n"
		+ "<page id=\"start\"><set var=\"NAME\">Ann</set><set var=\"GOLD\">0</set><text>Hello <b>${NAME}</b>.</text>"
		+ "<choice href=\"room\">Go in</choice></page>\n"
		+ "<page id=\"room\" save=\"true\"><add var=\"GOLD\">5</add><score value=\"3\"/>"
		+ "<text ifvar=\"GOLD\" ifop=\"ge\" ifvalue=\"10\">Rich</text>"
		+ "<text ifvar=\"GOLD\" ifop=\"lt\" ifvalue=\"10\">Poor</text>"
		+ "<choice href=\"room\">Stay</choice><choice href=\"end\">Leave</choice></page>\n"
		+ "<page id=\"end\"><text>Bye</text><gameover/></page>\n"
		+ "<command id=\"look\" desc=\"Look around\"><text>You see ${GOLD} gold.</text></command>\n"
		+ "<command id=\"count\" desc=\"Count\"><add var=\"COUNT\">1</add></command>\n"
		+ "</scroll>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ClientFrame frame_;
	private Thread game_;

	@After
	public void closeWindows() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	private String write(String name, String xml) throws Exception {
		File f = tmp.newFile(name);
		Files.writeString(f.toPath(), xml);
		return f.getPath();
	}

	/**
	 * Returns the last displayable ClientFrame in the window list, or null; frames disposed by
	 * closeWindows are not displayable, so they are skipped.
	 */
	private static ClientFrame frame() {
		ClientFrame frame = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof ClientFrame && w.isDisplayable()) {
				frame = (ClientFrame) w;
			}
		}
		return frame;
	}

	/** Starts the game on a file and runs it on a background thread, as main does. */
	private void start(String filename) throws Exception {
		// frame() is read right after construction, before run starts, so the test relies on the
		// constructor having opened the window.
		GameScroll gs = new GameScroll(new String[] {filename});
		frame_ = frame();
		game_ = new Thread(gs::run);
		// A daemon thread, so a game still blocked waiting for input doesn't keep the JVM alive
		// after the test.
		game_.setDaemon(true);
		game_.start();
	}

	private String text() throws Exception {
		// A one-element array lets the lambda run on the event thread hand its result back.
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> text[0] = frame_.getText());
		return text[0];
	}

	/** Returns the transcript from offset from on, once that holds expected. */
	private String await(int from, String expected) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Only text past from is searched, so output printed before the last typed line can't
			// satisfy the check.
			String out = text().substring(from);
			if (out.contains(expected)) {
				return out;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No '" + expected + "' in:\n" + text());
	}

	/** Types a line and returns what the game printed after it, once that holds expected. */
	private String type(String line, String expected) throws Exception {
		// The length taken before typing marks where this line's output starts.
		int from = text().length();
		SwingUtilities.invokeAndWait(() -> {
			frame_.input_.setText(line);
			// Fires the field's action listeners just as pressing Enter would.
			frame_.input_.postActionEvent();
		});
		return await(from, expected);
	}

	@Test
	public void playChoicesVariablesScoreCommandsAndGameOver() throws Exception {
		start(write("a.gs.xml", ADVENTURE));
		assertFalse(await(0, "Hello Ann.").contains("hyperlinks disabled"));
		// q matches no choice or command, and save fails because start lacks save="true".
		type("q", "What?");
		type("save", "You cannot save here.");
		assertFalse(type("a", "Poor").contains("Rich"));
		type("score", "Score: 3 in 1 turns.");
		assertFalse(type("a", "Rich").contains("Poor"));
		type("score", "Score: 3 in 2 turns.");
		type("look", "You see 10 gold.");
		// COUNT was never set, and the test expects the add to fail with a message naming page
		// room, where the player still is.
		type("count", "Expected integer values in page room");
		// b is Leave: the end page prints the final score with the turn count now 3, then game
		// over.
		String out = type("b", "Score: 3 in 3 turns.");
		assertTrue(out, out.contains("Bye") && out.contains("*** GAME OVER ***"));
		// After game over the run thread must finish within ten seconds.
		game_.join(10000);
		assertFalse(game_.isAlive());
	}

	@Test
	public void saveAndRestore() throws Exception {
		start(write("a.gs.xml", ADVENTURE));
		type("a", "Poor");
		type("save", "Save to filename?");
		String sav = new File(tmp.getRoot(), "game").getPath();
		type(sav, "Saved.");
		assertTrue(new File(sav + ".sav").isFile());
		// Closes the first game's window so frame() finds the one the restored game opens.
		closeWindows();

		// The restored game has GOLD 5, score 3 and one turn, so one more stay reaches 10 and
		// shows Rich.
		start(sav + ".sav");
		type("look", "You see 5 gold.");
		type("score", "Score: 3 in 1 turns.");
		type("a", "Rich");
	}

	@Test
	public void badScrollsShowTheirMessageAndMainAsksAgain() throws Exception {
		// main offers the files of the working folder, where this one sorts first.
		File nostart = new File("0-nostart.gs.xml");
		// The same adventure with its start page renamed to begin.
		Files.writeString(nostart.toPath(), ADVENTURE.replace("\"start\"", "\"begin\""));
		try {
			String newer = write("newer.gs.xml", ADVENTURE.replace("0.7.1", "0.8"));
			// Started through main rather than the constructor, since main is what reports a bad
			// scroll and asks for another file.
			game_ = new Thread(() -> GameScroll.main(new String[] {newer}));
			game_.setDaemon(true);
			game_.start();
			// main builds the frame on its own thread, so poll for it for up to ten seconds.
			for (long end = System.currentTimeMillis() + 10000; (frame_ = frame()) == null; Thread.sleep(50)) {
				assertTrue(System.currentTimeMillis() < end);
			}
			assertTrue(await(0, "Load or restore a game?").contains("Scroll is for version 0.8"));
			// a picks the first offered file, the nostart scroll, whose failure sends main back to
			// asking.
			String out = type("a", "Load or restore a game?");
			assertTrue(out, out.contains("The adventure does not contain a 'start' page."));
		} finally {
			nostart.delete();
		}
	}

	@Test
	public void playsWhenTheLogCannotBeOpened() throws Exception {
		File log = new File("gamescroll.log"), kept = new File("gamescroll.log.kept");
		boolean had = log.renameTo(kept);
		// A folder with the log's name makes opening the log as a file fail.
		assertTrue(log.mkdir());
		try {
			start(write("a.gs.xml", ADVENTURE));
			await(0, "Hello Ann.");
		} finally {
			// The folder is empty, so delete removes it before the kept log is moved back.
			log.delete();
			if (had) {
				kept.renameTo(log);
			}
		}
	}
}
