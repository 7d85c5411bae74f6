/*
 * Parses small documents with LeastParser. A well-formed one must print back with its declaration
 * and comment dropped but their newlines kept, and a space before the empty tag's />. Mis-nested,
 * unclosed or unterminated-comment input must throw XMLException.
 */
package mdh.leastxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LeastParserTest {

	@Test
	public void parseAndPrintGiveTheDocumentBack() throws XMLException {
		String doc = "<?xml version=\"1.0\"?>\n<!-- a > b -->\n"
			+ "<doc a=\"1\" b='x\"y'><item id=\"2\"/>text &amp; more</doc>\n";
		XMLNode root = new LeastParser().parse(doc);
		assertEquals("\n\n<doc a=\"1\" b='x\"y'><item id=\"2\" />text &amp; more</doc>\n",
			root.toString());
	}

	@Test
	public void malformedDocumentsThrow() {
		LeastParser parser = new LeastParser();
		assertThrows(XMLException.class, () -> parser.parse("<a><b></a></b>"));
		assertThrows(XMLException.class, () -> parser.parse("<a><b></b>"));
		assertThrows(XMLException.class, () -> parser.parse("<a><!-- no end </a>"));
	}
}
