/*
 * XMLNode is a mutable XML tree node with an optional name, a raw attribute string and an ordered
 * list of children, each either a nested XMLNode or a String. toString walks the tree depth first
 * into one buffer, writing tags only for named nodes. String children and attribute values are
 * written exactly as stored, so callers pass text through escape() before adding it when it may
 * hold markup characters. The static block fills two lookup tables once: ESCAPE, read by
 * unescape() to resolve entity names, and ESCAPECHAR, read by escape() for ASCII characters.
 * setAttrs(Properties) and parseAttrs() build and split the attribute string in a
 * name=quoted-value format.
 */
package mdh.leastxml;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class XMLNode {

	/**
	 * Holds both directions in one map: a one-character key gives an entity name, and a name key,
	 * which always ends in ';', gives the character back, so the two kinds of key cannot collide.
	 */
	private static final HashMap<String, String> ESCAPE = new HashMap<>();
	/**
	 * Read only by escape(), and only for chars up to 0x7e.
	 */
	private static final String[] ESCAPECHAR;

	static {
		// Each call adds two entries. escape() never reads this map, so a character listed here
		// above 0x7e is still written as a numeric hex reference; only unescape() recognizes these
		// names.
		makeEscape("&", "amp;");
		makeEscape("<", "lt;");
		makeEscape(">", "gt;");
		makeEscape("\"", "quot;");
		makeEscape("'", "apos;");
		makeEscape("\u00A0", "nbsp;");
		makeEscape("\u00A1", "iexcl;");
		makeEscape("\u00A2", "cent;");
		makeEscape("\u00A3", "pound;");
		makeEscape("\u00A4", "curren;");
		makeEscape("\u00A5", "yen;");
		makeEscape("\u00A6", "brvbar;");
		makeEscape("\u00A7", "sect;");
		makeEscape("\u00A8", "uml;");
		makeEscape("\u00A9", "copy;");
		makeEscape("\u00AA", "ordf;");
		makeEscape("\u00AB", "laquo;");
		makeEscape("\u00AC", "not;");
		makeEscape("\u00AD", "shy;");
		makeEscape("\u00AE", "reg;");
		makeEscape("\u00AF", "macr;");
		makeEscape("\u00B0", "deg;");
		makeEscape("\u00B1", "plusmn;");
		makeEscape("\u00B2", "sup2;");
		makeEscape("\u00B3", "sup3;");
		makeEscape("\u00B4", "acute;");
		makeEscape("\u00B5", "micro;");
		makeEscape("\u00B6", "para;");
		makeEscape("\u00B7", "middot;");
		makeEscape("\u00B8", "cedil;");
		makeEscape("\u00B9", "sup1;");
		makeEscape("\u00BA", "ordm;");
		makeEscape("\u00BB", "raquo;");
		makeEscape("\u00BC", "frac14;");
		makeEscape("\u00BD", "frac12;");
		makeEscape("\u00BE", "frac34;");
		makeEscape("\u00BF", "iquest;");
		makeEscape("\u00C0", "Agrave;");
		makeEscape("\u00C1", "Aacute;");
		makeEscape("\u00C2", "Acirc;");
		makeEscape("\u00C3", "Atilde;");
		makeEscape("\u00C4", "Auml;");
		makeEscape("\u00C5", "Aring;");
		makeEscape("\u00C6", "AElig;");
		makeEscape("\u00C7", "Ccedil;");
		makeEscape("\u00C8", "Egrave;");
		makeEscape("\u00C9", "Eacute;");
		makeEscape("\u00CA", "Ecirc;");
		makeEscape("\u00CB", "Euml;");
		makeEscape("\u00CC", "Igrave;");
		makeEscape("\u00CD", "Iacute;");
		makeEscape("\u00CE", "Icirc;");
		makeEscape("\u00CF", "Iuml;");
		makeEscape("\u00D0", "ETH;");
		makeEscape("\u00D1", "Ntilde;");
		makeEscape("\u00D2", "Ograve;");
		makeEscape("\u00D3", "Oacute;");
		makeEscape("\u00D4", "Ocirc;");
		makeEscape("\u00D5", "Otilde;");
		makeEscape("\u00D6", "Ouml;");
		makeEscape("\u00D7", "times;");
		makeEscape("\u00D8", "Oslash;");
		makeEscape("\u00D9", "Ugrave;");
		makeEscape("\u00DA", "Uacute;");
		makeEscape("\u00DB", "Ucirc;");
		makeEscape("\u00DC", "Uuml;");
		makeEscape("\u00DD", "Yacute;");
		makeEscape("\u00DE", "THORN;");
		makeEscape("\u00DF", "szlig;");
		makeEscape("\u00E0", "agrave;");
		makeEscape("\u00E1", "aacute;");
		makeEscape("\u00E2", "acirc;");
		makeEscape("\u00E3", "atilde;");
		makeEscape("\u00E4", "auml;");
		makeEscape("\u00E5", "aring;");
		makeEscape("\u00E6", "aelig;");
		makeEscape("\u00E7", "ccedil;");
		makeEscape("\u00E8", "egrave;");
		makeEscape("\u00E9", "eacute;");
		makeEscape("\u00EA", "ecirc;");
		makeEscape("\u00EB", "euml;");
		makeEscape("\u00EC", "igrave;");
		makeEscape("\u00ED", "iacute;");
		makeEscape("\u00EE", "icirc;");
		makeEscape("\u00EF", "iuml;");
		makeEscape("\u00F0", "eth;");
		makeEscape("\u00F1", "ntilde;");
		makeEscape("\u00F2", "ograve;");
		makeEscape("\u00F3", "oacute;");
		makeEscape("\u00F4", "ocirc;");
		makeEscape("\u00F5", "otilde;");
		makeEscape("\u00F6", "ouml;");
		makeEscape("\u00F7", "divide;");
		makeEscape("\u00F8", "oslash;");
		makeEscape("\u00F9", "ugrave;");
		makeEscape("\u00FA", "uacute;");
		makeEscape("\u00FB", "ucirc;");
		makeEscape("\u00FC", "uuml;");
		makeEscape("\u00FD", "yacute;");
		makeEscape("\u00FE", "thorn;");
		makeEscape("\u00FF", "yuml;");
		makeEscape("\u0152", "OElig;");
		makeEscape("\u0153", "oelig;");
		makeEscape("\u0160", "Scaron;");
		makeEscape("\u0161", "scaron;");
		makeEscape("\u0178", "Yuml;");
		makeEscape("\u0192", "fnof;");
		makeEscape("\u02C6", "circ;");
		makeEscape("\u02DC", "tilde;");
		makeEscape("\u0391", "Alpha;");
		makeEscape("\u0392", "Beta;");
		makeEscape("\u0393", "Gamma;");
		makeEscape("\u0394", "Delta;");
		makeEscape("\u0395", "Epsilon;");
		makeEscape("\u0396", "Zeta;");
		makeEscape("\u0397", "Eta;");
		makeEscape("\u0398", "Theta;");
		makeEscape("\u0399", "Iota;");
		makeEscape("\u039A", "Kappa;");
		makeEscape("\u039B", "Lambda;");
		makeEscape("\u039C", "Mu;");
		makeEscape("\u039D", "Nu;");
		makeEscape("\u039E", "Xi;");
		makeEscape("\u039F", "Omicron;");
		makeEscape("\u03A0", "Pi;");
		makeEscape("\u03A1", "Rho;");
		makeEscape("\u03A3", "Sigma;");
		makeEscape("\u03A4", "Tau;");
		makeEscape("\u03A5", "Upsilon;");
		makeEscape("\u03A6", "Phi;");
		makeEscape("\u03A7", "Chi;");
		makeEscape("\u03A8", "Psi;");
		makeEscape("\u03A9", "Omega;");
		makeEscape("\u03B1", "alpha;");
		makeEscape("\u03B2", "beta;");
		makeEscape("\u03B3", "gamma;");
		makeEscape("\u03B4", "delta;");
		makeEscape("\u03B5", "epsilon;");
		makeEscape("\u03B6", "zeta;");
		makeEscape("\u03B7", "eta;");
		makeEscape("\u03B8", "theta;");
		makeEscape("\u03B9", "iota;");
		makeEscape("\u03BA", "kappa;");
		makeEscape("\u03BB", "lambda;");
		makeEscape("\u03BC", "mu;");
		makeEscape("\u03BD", "nu;");
		makeEscape("\u03BE", "xi;");
		makeEscape("\u03BF", "omicron;");
		makeEscape("\u03C0", "pi;");
		makeEscape("\u03C1", "rho;");
		makeEscape("\u03C2", "sigmaf;");
		makeEscape("\u03C3", "sigma;");
		makeEscape("\u03C4", "tau;");
		makeEscape("\u03C5", "upsilon;");
		makeEscape("\u03C6", "phi;");
		makeEscape("\u03C7", "chi;");
		makeEscape("\u03C8", "psi;");
		makeEscape("\u03C9", "omega;");
		makeEscape("\u03D1", "thetasym;");
		makeEscape("\u03D2", "upsih;");
		makeEscape("\u03D6", "piv;");
		makeEscape("\u2002", "ensp;");
		makeEscape("\u2003", "emsp;");
		makeEscape("\u2009", "thinsp;");
		makeEscape("\u200C", "zwnj;");
		makeEscape("\u200D", "zwj;");
		makeEscape("\u200E", "lrm;");
		makeEscape("\u200F", "rlm;");
		makeEscape("\u2013", "ndash;");
		makeEscape("\u2014", "mdash;");
		makeEscape("\u2018", "lsquo;");
		makeEscape("\u2019", "rsquo;");
		makeEscape("\u201A", "sbquo;");
		makeEscape("\u201C", "ldquo;");
		makeEscape("\u201D", "rdquo;");
		makeEscape("\u201E", "bdquo;");
		makeEscape("\u2020", "dagger;");
		makeEscape("\u2021", "Dagger;");
		makeEscape("\u2022", "bull;");
		makeEscape("\u2026", "hellip;");
		makeEscape("\u2030", "permil;");
		makeEscape("\u2032", "prime;");
		makeEscape("\u2033", "Prime;");
		makeEscape("\u2039", "lsaquo;");
		makeEscape("\u203A", "rsaquo;");
		makeEscape("\u203E", "oline;");
		makeEscape("\u2044", "frasl;");
		makeEscape("\u20AC", "euro;");
		makeEscape("\u2111", "image;");
		makeEscape("\u2118", "weierp;");
		makeEscape("\u211C", "real;");
		makeEscape("\u2122", "trade;");
		makeEscape("\u2135", "alefsym;");
		makeEscape("\u2190", "larr;");
		makeEscape("\u2191", "uarr;");
		makeEscape("\u2192", "rarr;");
		makeEscape("\u2193", "darr;");
		makeEscape("\u2194", "harr;");
		makeEscape("\u21B5", "crarr;");
		makeEscape("\u21D0", "lArr;");
		makeEscape("\u21D1", "uArr;");
		makeEscape("\u21D2", "rArr;");
		makeEscape("\u21D3", "dArr;");
		makeEscape("\u21D4", "hArr;");
		makeEscape("\u2200", "forall;");
		makeEscape("\u2202", "part;");
		makeEscape("\u2203", "exist;");
		makeEscape("\u2205", "empty;");
		makeEscape("\u2207", "nabla;");
		makeEscape("\u2208", "isin;");
		makeEscape("\u2209", "notin;");
		makeEscape("\u220B", "ni;");
		makeEscape("\u220F", "prod;");
		makeEscape("\u2211", "sum;");
		makeEscape("\u2212", "minus;");
		makeEscape("\u2217", "lowast;");
		makeEscape("\u221A", "radic;");
		makeEscape("\u221D", "prop;");
		makeEscape("\u221E", "infin;");
		makeEscape("\u2220", "ang;");
		makeEscape("\u2227", "and;");
		makeEscape("\u2228", "or;");
		makeEscape("\u2229", "cap;");
		makeEscape("\u222A", "cup;");
		makeEscape("\u222B", "int;");
		makeEscape("\u2234", "there4;");
		makeEscape("\u223C", "sim;");
		makeEscape("\u2245", "cong;");
		makeEscape("\u2248", "asymp;");
		makeEscape("\u2260", "ne;");
		makeEscape("\u2261", "equiv;");
		makeEscape("\u2264", "le;");
		makeEscape("\u2265", "ge;");
		makeEscape("\u2282", "sub;");
		makeEscape("\u2283", "sup;");
		makeEscape("\u2284", "nsub;");
		makeEscape("\u2286", "sube;");
		makeEscape("\u2287", "supe;");
		makeEscape("\u2295", "oplus;");
		makeEscape("\u2297", "otimes;");
		makeEscape("\u22A5", "perp;");
		makeEscape("\u22C5", "sdot;");
		makeEscape("\u2308", "lceil;");
		makeEscape("\u2309", "rceil;");
		makeEscape("\u230A", "lfloor;");
		makeEscape("\u230B", "rfloor;");
		makeEscape("\u2329", "lang;");
		makeEscape("\u232A", "rang;");
		makeEscape("\u25CA", "loz;");
		makeEscape("\u2660", "spades;");
		makeEscape("\u2663", "clubs;");
		makeEscape("\u2665", "hearts;");
		makeEscape("\u2666", "diams;");
		
		// Indexes 0 to 126 only; escape() rejects any char above 0x7e before using it as an index.
		// A null entry means the char is written as is. For example, char 1 becomes "&#x1;", while
		// tab, line-feed and carriage return stay null.
		ESCAPECHAR = new String[127];
		// The loop variable is a char; it stops at 126 because the table has 127 slots.
		for (char i = 0; i < ESCAPECHAR.length; ++i) {
			// Integer.toHexString gives lowercase hex without padding, so ESC (0x1b) becomes
			// "&#x1b;".
			if (i < ' ' && i != '\n' && i != '\r' && i != '\t') {
				ESCAPECHAR[i] = "&#x" + Integer.toHexString(i) + ";";
			} else {
				if (i == '\'') {
					ESCAPECHAR[i] = "&apos;";
				} else if (i == '"') {
					ESCAPECHAR[i] = "&quot;";
				} else if (i == '<') {
					ESCAPECHAR[i] = "&lt;";
				} else if (i == '>') {
					ESCAPECHAR[i] = "&gt;";
				} else if (i == '&') {
					ESCAPECHAR[i] = "&amp;";
				}
			}
		}
	}

	/**
	 * When null, toString writes no start or end tag, only the children, so the node serializes as
	 * a fragment.
	 */
	private String name_;

	/**
	 * Written verbatim after the name and one space; parseAttrs() expects it to be
	 * name=quoted-value pairs.
	 */
	private String attrs_;

	/**
	 * Stays null until the first add; size(), getChild() and toString() all treat null as zero
	 * children.
	 */
	private ArrayList<Object> children_;

	/**
	 * Registers the mapping in both directions: character to entity name and
	 * entity name to character.
	 */
	private static void makeEscape(String s, String s1) {
		ESCAPE.put(s, s1);
		ESCAPE.put(s1, s);
	}

	/**
	 * Without a name the node acts as a container whose serialized form is just its children
	 * joined together.
	 */
	public XMLNode() {
	}

	public XMLNode(String name) {
		name_ = name;
	}

	/**
	 * The same node instance is stored and this node is returned, so calls can be chained.
	 */
	public XMLNode add(XMLNode node) {
		return addObject(node);
	}

	/**
	 * The string is stored unchanged and written as is by toString, so text holding '<' or '&'
	 * must be escaped first.
	 */
	public XMLNode add(String node) {
		return addObject(node);
	}

	/**
	 * Initial capacity 1 keeps nodes with a single child small.
	 */
	private XMLNode addObject(Object node) {
		if (children_ == null) {
			children_ = new ArrayList<>(1);
		}
		children_.add(node);

		return this;
	}

	/**
	 * Escape attribute values and text values. Double quotes, single quotes,
	 * less than and greater than, and the ampersand are escaped. Control
	 * characters, with the exception of carriage return, line-feed and tab are
	 * escaped. Any character >= 0x7f is escaped.
	 */
	public static String escape(String text) {
		final int textLen = text.length();
		int i = 0;
		boolean doEscape = false;
		// A first pass finds the first char that needs escaping; when none does, the original
		// string is returned with no copy made.
		for (; i < textLen; ++i) {
			char c = text.charAt(i);

			// Checked before the table lookup, since any char above 0x7e would index past the
			// 127-entry table.
			if (c > 0x7e) {
				doEscape = true;
				break;
			}

			String ch = ESCAPECHAR[c];
			if (ch != null) {
				doEscape = true;
				break;
			}
		}
		if (!doEscape) {
			return text;
		}

		StringBuffer sb = new StringBuffer(textLen + 32);
		// The unchanged prefix before the first escaped char is copied in one append, and the
		// second loop continues from that same index i.
		sb.append(text.substring(0, i));

		for (; i < textLen; ++i) {
			char c = text.charAt(i);

			if (c > 0x7e) {
				// Any char above 0x7e becomes a lowercase hex reference. For example, 0xE9 is
				// written as "&#xe9;" and 0x7F as "&#x7f;". A surrogate pair is one reference to
				// its code point, so U+1F600 is written as "&#x1f600;".
				final int cp = text.codePointAt(i);
				final String hex = Integer.toHexString(cp);
				// For a surrogate pair this skips the low surrogate, which the loop increment
				// would otherwise visit on its own.
				i += Character.charCount(cp) - 1;
				sb.append("&#x");
				sb.append(hex);
				sb.append(';');
				continue;
			}

			String s = ESCAPECHAR[c];
			// A null entry means a plain printable char or tab, line-feed or carriage return,
			// appended unchanged.
			if (s == null) {
				s = "" + c;
			}
			sb.append(s);
		}

		return sb.toString();
	}

	public String getAttrs() {
		return attrs_;
	}

	public Object getChild(int n) throws XMLException {
		// A node with no children reports size 0 in the message, for example "Invalid index 0 out
		// of 0".
		if (children_ == null || n < 0 || n >= children_.size()) {
			throw new XMLException("Invalid index " + n + " out of " + size());
		}
		return children_.get(n);
	}

	public String getChildString(int n) throws XMLException {
		final Object child = getChild(n);
		// A type mismatch throws XMLException instead of ClassCastException, with the child's own
		// text in the message.
		if (!(child instanceof String)) {
			throw new XMLException("Expected String, but was " + child);
		}
		return (String) child;
	}

	public XMLNode getChildXMLNode(int n) throws XMLException {
		final Object child = getChild(n);
		if (!(child instanceof XMLNode)) {
			throw new XMLException("Expected XMLNode, but was " + child);
		}
		return (XMLNode) child;
	}

	/**
	 * Returns the live list, so changes through it affect this node; returns null, not an empty
	 * list, when no child was ever added.
	 */
	public ArrayList getChildren() {
		return children_;
	}

	public String getName() {
		return name_;
	}

	/**
	 * For attrs `a="1" b='x"y'`: at off 0 '=' is found at 1, the quote is '"', the closing quote
	 * at 4, giving a=1; off becomes 5, the space is skipped, then '=' at 7 and quote '\'' give
	 * b=x"y. Values are not unescaped, a later duplicate name overwrites an earlier one, and any
	 * spaces before '=' become part of the name.
	 */
	public Properties parseAttrs() throws XMLException {
		final Properties p = new Properties();
		if (attrs_ == null) {
			return p;
		}

		int off = 0, eq = 0, end = 0;
		final int len = attrs_.length();
		while (off < len) {
			if (Character.isWhitespace(attrs_.charAt(off))) {
				++off;
				continue;
			}
			// Everything from off up to the next '=' is taken as the name, so the name itself
			// cannot contain '='.
			eq = attrs_.indexOf('=', off);
			if (eq < 0) {
				throw new XMLException("Malformed attribute " + attrs_.substring(off) + " in " + this);
			}
			// value is delimited by the quote character following '='
			end = attrs_.indexOf(attrs_.charAt(eq + 1), eq + 2);
			if (end < 0) {
				throw new XMLException("Malformed attribute " + attrs_.substring(off) + " in " + this);
			}
			p.setProperty(attrs_.substring(off, eq), attrs_.substring(eq + 2, end));

			// Parsing resumes just after the closing quote; a missing space before the next name
			// is accepted.
			off = end + 1;
		}

		return p;
	}

	/**
	 * Replaces every non-overlapping match from left to right, each search starting after the
	 * previous match; replace("a\"b\"", "\"", "&quot;") gives "a&quot;b&quot;". Returns the
	 * original instance when find does not occur.
	 */
	public static String replace(String original, String find, String replacement) {
		int idx = original.indexOf(find);
		if (idx < 0) {
			return original;
		}
		final int len = original.length();
		final int findLen = find.length();
		StringBuffer sb = new StringBuffer(len + 32);
		int off = 0;
		for (;;) {
			// Skips the empty slice when two matches are adjacent or a match starts at off.
			if (idx > off) {
				sb.append(original.substring(off, idx));
			}
			sb.append(replacement);
			off = idx + findLen;
			idx = original.indexOf(find, off);
			if (idx < 0) {
				break;
			}
		}
		sb.append(original.substring(off));
		return sb.toString();
	}

	/**
	 * Values are written unescaped. A value containing '"' is wrapped in single quotes so that
	 * parseAttrs() can find its end; one that also holds '\'' keeps double quotes and has each '"'
	 * written as "&quot;", which parseAttrs() returns as it stands.
	 */
	public XMLNode setAttrs(Properties p) {
		if (p == null) {
			attrs_ = null;
		} else {
			// The size estimate is only an initial capacity; the buffer grows as needed.
			final StringBuffer sb = new StringBuffer(16 * p.size());
			boolean first = true;
			char quote;
			// Pairs are written in whatever order p.keys() returns, and only keys held directly in
			// p are included.
			Enumeration<?> propNames = p.keys();
			while (propNames.hasMoreElements()) {
				final String key = (String) propNames.nextElement();
				String value = p.getProperty(key);
				// With both quote kinds present, '"' becomes "&quot;" and double quotes are used,
				// so parseAttrs() stops at the real closing quote, not at one inside the value.
				if (value.indexOf('"') >= 0 && value.indexOf('\'') >= 0) {
					value = replace(value, "\"", "&quot;");
					quote = '"';
				} else if (value.indexOf('"') >= 0) {
					quote = '\'';
				} else {
					quote = '"';
				}
				// Pairs are separated by one space with none in front; toString adds the space
				// between the name and the attributes.
				if (first) {
					first = false;
				} else {
					sb.append(' ');
				}
				sb.append(key).append('=').append(quote).append(value).append(quote);
			}
			attrs_ = sb.toString();
		}

		return this;
	}

	/**
	 * The string is stored unchecked; a malformed value only fails later, when parseAttrs() throws
	 * XMLException.
	 */
	public XMLNode setAttrs(String attrs) {
		attrs_ = attrs;
		return this;
	}

	public XMLNode setName(String name) {
		name_ = name;
		return this;
	}

	public int size() {
		return children_ == null ? 0 : children_.size();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(256);
		toString(sb);
		return sb.toString();
	}

	/**
	 * Appends into the caller's buffer so the whole tree is built without intermediate strings;
	 * recursion depth equals the tree depth.
	 */
	public void toString(StringBuffer sb) {
		final int n = size();

		// start tag
		if (name_ != null) {
			sb.append('<').append(name_);
			if (attrs_ != null) {
				sb.append(' ').append(attrs_);
			}
			// A named node with no children is written self-closing with a space, e.g. `<a x="1"
			// />`; a nameless empty node writes nothing.
			if (n == 0) {
				sb.append(' ').append('/').append('>');
			} else {
				sb.append('>');
			}
		}

		// contents
		if (n > 0) {
			for (int i = 0; i < n; ++i) {
				final Object child = children_.get(i);
				if (child instanceof XMLNode) {
					((XMLNode) child).toString(sb);
				} else {
					// Any child that is not an XMLNode was added through add(String), so the cast
					// holds.
					sb.append((String) child);
				}
			}

			// end tag
			if (name_ != null) {
				sb.append('<').append('/').append(name_).append('>');
			}
		}
	}

	/**
	 * Returns the same instance when there is no '&'. Each '&' must have a ';' later in the text,
	 * and everything between them is read as one reference. Entity names are case-sensitive, so
	 * "&Agrave;" and "&agrave;" give different chars, while "&AMP;" throws.
	 */
	public static String unescape(String text) throws XMLException {
		int o = text.indexOf('&');
		if (o < 0) {
			return text;
		}
		int c = 0;
		final int len = text.length();
		StringBuffer sb = new StringBuffer(len);

		for (;;) {
			if (o > c) {
				sb.append(text.substring(c, o));
			}

			// Because a ';' was found after o, charAt(o + 1) below is in range; with "&#;" the
			// number is empty and parseInt fails, giving an XMLException.
			int e = text.indexOf(';', o + 1);
			if (e < 0) {
				// The message shows at most eight chars starting at the '&'.
				throw new XMLException(
						"Invalid character reference: " + text.substring(o, Math.min(text.length(), o + 8)) + "...");
			}
			// "&#65;" is read as decimal and "&#x41;" as hex; both give 'A'. Only a lowercase 'x'
			// selects hex.
			if (text.charAt(o + 1) == '#') {
				try {
					if (text.charAt(o + 2) == 'x') {
						sb.appendCodePoint(Integer.parseInt(text.substring(o + 3, e), 16));
					} else {
						sb.appendCodePoint(Integer.parseInt(text.substring(o + 2, e)));
					}
				} catch (IllegalArgumentException nfe) {
					throw new XMLException("Invalid character reference: " + text.substring(o, e + 1));
				}
			} else {
				// The key includes the ';', matching how makeEscape() stored entity names. For
				// example, "&lt;" looks up "lt;" and yields "<".
				String tok = ESCAPE.get(text.substring(o + 1, e + 1));
				if (tok == null) {
					throw new XMLException("Unknown entity reference: " + text.substring(o, e + 1));
				}
				sb.append(tok);
			}
			// Scanning resumes after the ';', so the text produced by a reference is never
			// unescaped a second time. For example, "&amp;lt;" gives "&lt;".
			c = e + 1;
			// When no further '&' remains, the rest of the text is copied once and the loop ends.
			o = text.indexOf('&', c);
			if (o < 0) {
				sb.append(text.substring(c));
				break;
			}
		}
		return sb.toString();
	}

}
