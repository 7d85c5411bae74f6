/*
 * Loads the shared adventure and edits one start-page token the way the Editor does. It then saves
 * the scroll, loads the saved file and checks that every page and command prints the same as
 * before. This shows that the save format keeps conditions, properties and marked-up non-ASCII
 * text.
 */
package mdh.gamescroll;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScrollTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedScrollLoadsBackWithTheSameTokens() throws Exception {
		File in = tmp.newFile("in.gs.xml");
		Files.writeString(in.toPath(), GameScrollTest.ADVENTURE);
		Scroll scroll = new Scroll(in.getPath());
		// Changed as the Editor's token dialog changes it.
		Token tok = scroll.getPage("start").token(3);
		tok.setIfvar("NAME");
		tok.setIfop(Token.IFOP_NE);
		tok.setProp("href", "end");
		tok.setText("<p>Caf\u00e9</p>");

		File out = new File(tmp.getRoot(), "out.gs.xml");
		scroll.save(out.getPath());
		Scroll back = new Scroll(out.getPath());

		assertEquals(scroll.countPages(), back.countPages());
		for (Iterator<String> it = scroll.listPages(); it.hasNext(); ) {
			String id = it.next();
			assertEquals(scroll.getPage(id).toString(), back.getPage(id).toString());
		}
		assertEquals(scroll.countCommands(), back.countCommands());
		for (Iterator<String> it = scroll.listCommands(); it.hasNext(); ) {
			String id = it.next();
			assertEquals(scroll.getCommand(id).toString(), back.getCommand(id).toString());
		}
	}
}
