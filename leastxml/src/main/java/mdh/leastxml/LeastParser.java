/*
 * Parses XML-like text into a tree of XMLNode objects in one forward pass, and can print that tree
 * as line-oriented tokens. Each input form (file, stream, reader, char array) is read fully into a
 * String and handed to parse(String). That method alternates between a text state and a tag state
 * and keeps a list used as a stack of open elements, whose bottom entry is a node built with no
 * name argument. Text and new elements attach to the top entry; open tags push, close tags pop and
 * check the name. The tokenize methods then walk the finished tree recursively.
 */
package mdh.leastxml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class LeastParser {
	
	/**
	 * Constant false, so every trace print below is skipped.
	 */
	private static final boolean DEBUG = false;
	/**
	 * The two states of the loop in parse(String).
	 */
	private static final int TEXT = 0;
	private static final int TAG = 1;

	private static void usage() {
		System.err.println("Usage: LeastParser [-tok] [-quiet] FILENAME");
		System.exit(1);
	}

	/**
	 * Each tokenize output line starts with one of these characters; '/' also marks a close tag
	 * while parsing.
	 */
	public static final char TOK_START_TAG = '<';
	public static final char TOK_EMPTY_TAG = '/';
	public static final char TOK_END_TAG = '>';
	public static final char TOK_ATTR = '=';
	public static final char TOK_PI = '?';
	public static final char TOK_COMMENT = '!';
	//
	public static final char TOK_NL = '$';
	public static final char TOK_TEXT = '"';

	public static final String INDENT = "  ";
	
	public static final String getVersion() {
		return "0.5";
	}

	/** Runnable from command line. */
	public static void main(String[] argv) throws IOException, XMLException {
		// With -quiet the file is still parsed, so parse errors are still raised, but nothing is
		// printed.
		boolean doTok = false;
		boolean quiet = false;

		File f = null;

		for (int i = 0; i < argv.length; i++) {
			String a = argv[i];
			if (a.startsWith("-")) {
				if (a.equals("-tok")) {
					doTok = true;
				} else
				if (a.equals("-quiet")) {
					quiet = true;
				} else {
					usage();
				}
			} else
			if (f == null) {
				f = new File(a);
			} else {
				usage();
			}

		};

		if (f == null) {
			usage();
		}

		LeastParser parser = new LeastParser();
		XMLNode x = parser.parse(f);
		if (doTok) {
			parser.tokenize(System.out, x);
		} else if(!quiet) {
			// UTF-8 is set explicitly so the output does not depend on the platform default
			// encoding.
			PrintWriter pw = new PrintWriter(
				new OutputStreamWriter(System.out, "UTF-8"));
			pw.print(x.toString());
			pw.flush();
			pw.close();
		}
	}

	/** Parse an XML array of characters. */
	public XMLNode parse(char[] xml) throws XMLException {
		return parse(new String(xml, 0, xml.length));
	}

	/** Parse an XML array of characters. */
	public XMLNode parse(char[] xml, int offset, int amt) throws XMLException {
		return parse(new String(xml, offset, amt));
	}

	/** Parse an entire XML document file */
	public XMLNode parse(File xmlFile) throws IOException, XMLException {
		int length = (int)xmlFile.length();
		byte buf[] = new byte[length];
		InputStream fileInput =
			new BufferedInputStream(new FileInputStream(xmlFile));
		int off = 0;
		try {
			// A read may return fewer bytes than asked, so the loop continues until the file
			// length is reached or the stream ends.
			while (off < length) {
				int cnt = fileInput.read(buf, off, length - off);
				if (cnt < 0) {
					break;
				}
				off += cnt;
			}
			// File input is always decoded as UTF-8.
			String s = new String(buf, "UTF-8");
			return parse(s);
		} finally {
			fileInput.close();
		}
	}

	/** Parse, reading from some stream */
	public XMLNode parse(InputStream is) throws IOException, XMLException {
		// InputStreamReader without a charset decodes with the platform default, unlike the File
		// overload.
		return parse(new BufferedReader(new InputStreamReader(is)));
	}	

	/** Parse, reading from a BufferedReader */
	public XMLNode parse(BufferedReader isr) throws IOException, XMLException {
		try {
			StringBuffer xmlString = new StringBuffer(4096);
			char[] xmlBuf = new char[4096];

			while (true) {
				int n = isr.read(xmlBuf, 0, 4096);
				if (n < 0)
					break;
				xmlString.append(xmlBuf, 0, n);
			}
			return parse(xmlString.toString());
		} finally {
			// Closing the BufferedReader also closes the reader or stream it wraps.
			isr.close();
		}
	}

	/** Parse the XML string. */
	public XMLNode parse(String s) throws XMLException {
		// In TAG state offset is the index of the current '<' and iStart the index just after it.
		int state = TEXT;
		int offset = 0;
		int iStart = 0;
		int iEnd = 0;
		int len = s.length();

		char c;
		String tag;

		ArrayList<XMLNode> kids = new ArrayList<>();
		// Index 0 holds the root; the last entry is the element that new content is added to.
		kids.add(new XMLNode());

		parseLoop:
		while (offset < len) {
			switch (state) {
			case TEXT:
				// For "a<b>", iStart 0 finds '<' at 1, so "a" is added, offset becomes 1 and
				// iStart 2.
				iEnd = s.indexOf('<', iStart);
				if (iEnd >= 0) {
					parseTextNode(kids, s, iStart, iEnd);
				} else {
					// No more open tags, so don't bother searching on
					break parseLoop;
				}
				state = TAG;
				offset = iEnd;
				iStart = offset + 1;
				break;

			case TAG:
				c = s.charAt(offset);
				if (c != '<') {
					throw new XMLException("Where am I? " +
						s.substring(iStart, len));
				}
				// The tag ends at the first '>'; for "a<b>" iEnd is 3 and the tag text is "b".
				if ((iEnd=s.indexOf('>', iStart)) < 0) {
					throw new XMLException("Incomplete node " +
						s.substring(iStart, len));
				}
				int nc = 0;
				// Trimming lets "< b>" dispatch on 'b'.
				tag = s.substring(iStart, iEnd).trim();
				if (tag.length() == 0) {
					throw new XMLException("Element with no text!");
				}
				switch(tag.charAt(nc)) {

				// Processing instructions are skipped.
				case TOK_PI:
					// Everything up to the first '>' after "<?" is dropped.
					break;

				// All options except the COMMENT can be handled
				// with the default of a single '>'. Comments
				// are the exception, and can contain one or more '>'.
				case TOK_COMMENT:
					// Only "<!--" searches for "-->"; other "<!" tags end at the first '>'. Adding
					// 2 moves iEnd onto the '>' of "-->".
					if (s.regionMatches(iStart+1, "--", 0, 2)) {
						iEnd = s.indexOf("-->", iStart);
						if (iEnd < 0) {
							throw new XMLException(
								"Incomplete comment "+
								s.substring(iStart, len));
						}
						iEnd+=2;
					}
					break;
				case TOK_EMPTY_TAG:
					parseCloseTag(kids, tag);
					break;
				default:
					parseTag(kids, tag);
				}
				// Parsing resumes with text just after the closing '>'.
				state = TEXT;
				offset = iEnd;
				iStart = offset + 1;
				break;
			} // switch(state)
		} // while
		if (state == TAG) {
			// ran off the end, should be a close tag
			throw new XMLException("Incomplete node " +
				s.substring(iStart, len));
		}
		// ran off the end, should be some Text (if anything).
		if (iStart < len) {
			// Text after the last '>' goes to whichever element is on top of the stack.
			parseTextNode(kids, s, iStart, len);
		}
		// Any entry beyond the root is an element that was opened but never closed; the error
		// names the innermost one.
		if (kids.size() != 1) {
			XMLNode elem = kids.get(kids.size()-1);
			throw new XMLException("Unclosed tag <" +
				elem.getName() + ">!");
		}
		return kids.get(0);
	}

	// Process a request to "close" an element.

	private void parseCloseTag(ArrayList<XMLNode> kids, String tag) throws XMLException {
		String tagText;
		tagText = tag.substring(1);
		if (DEBUG)
			System.out.println("parseCloseTag(" + tagText + ")");

		// The entry is removed before its name is checked.
		Object o = kids.remove(kids.size()-1);
		if (o instanceof XMLNode) {
			XMLNode e = (XMLNode)o;

			// The comparison is exact; the space in "</ a>" stays in tagText, so it does not match
			// "a".
			if (e.getName() == null ||
				!e.getName().equals(tagText)) {

					throw new XMLException(
						"Mismatched close tag " + tagText);
			}
		}
		if (DEBUG)
			System.out.println("END Tag => " + tagText);
	}

	/** Parse the text of a tag (tagText), but not its close.
	 */
	private XMLNode parseTag(ArrayList<XMLNode> kids, String tagText) {
		boolean isEmpty = false;
		// A trailing '/' marks a self-closing element: "br/" becomes "br" and is never pushed.
		if (tagText.endsWith("/")) {
			isEmpty = true;
			tagText = tagText.substring(0, tagText.length() - 1);
		}

		String name;
		String attrs;
		int i = 0;
		int len = tagText.length();

		// The name ends at the first space or control character.
		for (; i < len; i++) {
			if (tagText.charAt(i) <= ' ') {
				break;
			}
		}
		if (i < len) {
			name = tagText.substring(0, i).trim();
			// Attributes are kept as one raw string, not split into pairs.
			attrs = tagText.substring(i + 1).trim();
			if (attrs.length() == 0) {
				attrs = null;
			}
		} else {
			name = tagText;
			attrs = null;
		}
		if (DEBUG)
			System.out.println("START Tag => " + name + ", " + 
				attrs + (isEmpty ? " (EMPTY) " : ""));
		XMLNode x = new XMLNode(name);
		x.setAttrs(attrs);
		XMLNode parent = kids.get(kids.size()-1);
		parent.add(x);
		if (!isEmpty) {
			// Only if not empty: stack for any child elements
			kids.add(x);
		}
		return x;
	}

	private void parseTextNode(ArrayList<XMLNode> kids, String s, int iStart, int iEnd) {
		String text;
		// An empty run such as between "><" adds nothing; whitespace-only text is still added.
		if (iStart == iEnd)
			return;
		text = s.substring(iStart, iEnd);
		XMLNode parent = kids.get(kids.size()-1);
		parent.add(text);
	}

	/** Tokenize the XML node parameter. */
	public void tokenize(PrintStream s, XMLNode p) throws XMLException {
		// Starting at -1 leaves the root's children unindented; for "<a x=1>hi</a>" the output is
		// "<a", "=x=1", "  \"hi\"", ">a".
		tokenize(s, -1, p);
	}

	private void tokenize(PrintStream s, int tabs, Object o)
	throws XMLException {

		// 0, 1, 2...
		StringBuffer indent;
		if (tabs <= 0)
			indent = new StringBuffer("");
		else {
			indent = new StringBuffer(tabs * INDENT.length());
			for (int i = 0; i < tabs ; i++) {
				indent.append(INDENT);
			}
		}

		boolean isEmpty = false;
		if (o instanceof String) {
			String text = (String)o;
			if (text.charAt(0) == '\n') {
				s.println(indent + "" + TOK_NL);
			} else
			s.println(indent + "" +
				TOK_TEXT + text + TOK_TEXT);
			return;
		}

		XMLNode x = (XMLNode)o;
		char startTag = TOK_START_TAG;
		// An element with no children is printed with TOK_EMPTY_TAG and gets no end line.
		if (x.size() == 0) {
			isEmpty = true;
			startTag = TOK_EMPTY_TAG;
		}

		String name = x.getName();
		if (name != null) {
			s.println(indent + "" + startTag + name);
			String attrs = x.getAttrs();
			if (attrs != null) {
				s.println(indent + "" + TOK_ATTR + attrs);
			}
		}

		int n = x.size();
		for (int i = 0; i < n ; i++) {
			tokenize(s, tabs+1, x.getChild(i));
		}

		// The end line repeats the name after TOK_END_TAG.
		if (name != null && !isEmpty) {
			s.println(indent + "" + TOK_END_TAG + name);
		}
	}

}
