package mdh.leastxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import org.junit.Test;

public class XMLNodeTest {

	@Test
	public void escapeAndUnescapeReferences() throws XMLException {
		String plain = "a<b>&\"'\u0001\u00e9\ud83d\ude00\n";
		String escaped = "a&lt;b&gt;&amp;&quot;&apos;&#x1;&#xe9;&#x1f600;\n";
		assertEquals(escaped, XMLNode.escape(plain));
		assertEquals(plain, XMLNode.unescape(escaped));
		assertEquals("A\u00e9 &lt;", XMLNode.unescape("&#65;&eacute;&#32;&amp;lt;"));
		assertThrows(XMLException.class, () -> XMLNode.unescape("&bogus;"));
	}

	@Test
	public void attributesParseWithBothQuotesAndWriteBack() throws XMLException {
		Properties p = new XMLNode("a").setAttrs("x=\"1\" y='say \"hi\"'").parseAttrs();
		assertEquals("1", p.getProperty("x"));
		assertEquals("say \"hi\"", p.getProperty("y"));
		assertEquals(p, new XMLNode("a").setAttrs(p).parseAttrs());
	}

	@Test
	public void replaceDoesNotSearchItsReplacement() {
		assertEquals("ba", XMLNode.replace("aaa", "aa", "b"));
		assertEquals("aab", XMLNode.replace("ab", "a", "aa"));
	}
}
