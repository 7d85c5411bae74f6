/*
 * Tests the Editor by clicking its buttons and filling in its dialogs from the test thread while
 * Swing handles them on the event thread. Helpers poll for a showing dialog by title, search a
 * container's component tree, and queue clicks on the event thread. The edited scroll is read back
 * from the Editor's private scroll_ field by reflection. A last test checks ExtensionFilter
 * against a folder, a matching file and another file.
 */
package mdh.gamescroll.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import mdh.gamescroll.Command;
import mdh.gamescroll.Scroll;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the Editor's buttons and answers its dialogs as a user would. */
public class EditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	/**
	 * Polls every 50 ms for up to ten seconds and returns the first non-null value the supplier
	 * gives.
	 */
	private static <T> T await(Supplier<T> found) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (T t; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if ((t = found.get()) != null) {
				return t;
			}
		}
		throw new AssertionError("Timed out");
	}

	private static JDialog dialog(String title) throws InterruptedException {
		return await(() -> {
			for (Window w : Window.getWindows()) {
				// Only showing dialogs count, so one already closed with the same title is
				// skipped.
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			return null;
		});
	}

	/**
	 * Depth-first search returning the first match; a non-null label is compared as button text,
	 * so labels only work when type is a button class.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String label) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (label == null || label.equals(((AbstractButton) k).getText()))) {
				return type.cast(k);
			}
			if (k instanceof Container) {
				T t = find((Container) k, type, label);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static void click(Container c, String label) {
		// The button is looked up on the calling thread and only doClick is queued. A click that
		// opens a dialog therefore doesn't hold the test thread that must answer it.
		SwingUtilities.invokeLater(find(c, AbstractButton.class, label)::doClick);
	}

	@Test
	public void addCommandEditsItsDescriptionAndTokens() throws Exception {
		Editor editor = new Editor(new String[0]);
		click(editor.getContentPane(), "Add Command");
		JDialog add = dialog("Add Command");
		SwingUtilities.invokeAndWait(() -> find(add, JTextField.class, null).setText("wave"));
		click(add, "OK");

		JDialog edit = dialog("Edit Command wave");
		SwingUtilities.invokeAndWait(() -> find(edit, JTextField.class, null).setText("Wave a hand"));
		click(edit, "Add Text");
		JDialog text = dialog("Edit text");
		SwingUtilities.invokeAndWait(() -> find(text, JTextArea.class, null).setText("<p>You wave.</p>"));
		click(text, "OK");
		// Waits for the text dialog to close before confirming the command dialog.
		await(() -> text.isShowing() ? null : text);
		click(edit, "OK");

		Field field = Editor.class.getDeclaredField("scroll_");
		field.setAccessible(true);
		Command cmd = ((Scroll) field.get(editor)).getCommand("wave");
		// OK is handled later on the event thread, so wait until the description is filled in.
		await(() -> cmd.getDesc().isEmpty() ? null : cmd);
		assertEquals("Wave a hand", cmd.getDesc());
		assertEquals(1, cmd.countTokens());
		assertEquals("text \"<p>You wave.</p>\"", cmd.token(0).toString());
	}

	@Test
	public void fileDialogsOfferFoldersToOpen() throws Exception {
		ExtensionFilter filter = new ExtensionFilter(new String[] {".gs.xml"});
		// Folders are accepted as well as .gs.xml files.
		assertTrue(filter.accept(tmp.newFolder("sub")));
		assertTrue(filter.accept(tmp.newFile("a.gs.xml")));
		assertFalse(filter.accept(tmp.newFile("notes.txt")));
	}
}
