/*
 * Holds an adventure's pages and commands in two maps keyed by id, loads them from an XML file and
 * writes them back in the same shape. Loading runs from the filename constructor through parse,
 * parseScroll and then parsePage or parseCommand, which both pass the element's children to
 * parseScript to turn each child element into a Token. Saving builds an XMLNode tree with
 * saveScript for each page and command and writes it as UTF-8. Any structural problem during
 * loading aborts with an XMLException, so the constructor never returns a partly filled scroll.
 */
package mdh.gamescroll;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import mdh.leastxml.LeastParser;
import mdh.leastxml.XMLException;
import mdh.leastxml.XMLNode;

/**
 * Top-level data structure.
 */
public class Scroll implements Serializable {

    static final long serialVersionUID = -891520820375123562L;

    /**
     * Transient, so a deserialized scroll has no file until it is saved again; the path is made
     * absolute so getFile does not depend on the working directory.
     */
    private transient File file_;

    /**
     * Keys always equal the page's own id, because every insertion uses page.id() or the parsed
     * id; a second page with the same id replaces the first.
     */
    private HashMap<String, Page> pages_ = new HashMap<String, Page>();

    private HashMap<String, Command> commands_ = new HashMap<String, Command>();

    /**
     * Empty scroll with no file and no start page; the start-page check is made only when loading.
     */
    public Scroll() {
    }

    public Scroll(String filename) throws IOException, XMLException {
        file_ = new File(filename).getAbsoluteFile();
        LeastParser parser = new LeastParser();
        XMLNode root = parser.parse(file_);
        parse(root);
    }

    /**
     * A command whose id is already present silently replaces the old one.
     */
    public void addCommand(Command cmd) {
        commands_.put(cmd.id(), cmd);
    }

    public void addPage(Page page) {
        pages_.put(page.id(), page);
    }

    public int countCommands() {
        return commands_.size();
    }

    /**
     * Tells how many pages are in the script.
     */
    public int countPages() {
        return pages_.size();
    }

    /**
     * The file the scroll was loaded from or last saved to, or null.
     */
    public File getFile() {
        return file_;
    }

    public Command getCommand(String key) {
        return commands_.get(key);
    }

    public Page getPage(String key) {
        return pages_.get(key);
    }

    public Iterator<String> listCommands() {
        return commands_.keySet().iterator();
    }

    public Iterator<String> listPages() {
        return pages_.keySet().iterator();
    }

    /**
     * Throws rather than ignoring an id that is not present, so a caller learns of a stale id.
     */
    public void removeCommand(String id) {
        Object o = commands_.remove(id);
        if (o == null) {
            throw new IllegalArgumentException("Cannot remove unknown command '"
                                               + id + "'");
        }
    }

    /**
     * Removes an existing page.
     */
    public void removePage(String id) {
        Object o = pages_.remove(id);
        if (o == null) {
            throw new IllegalArgumentException("Cannot remove unknown page '"
                                               + id + "'");
        }
    }

    /**
     * Accepts exactly one element at top level, which must be scroll, plus whitespace-only text
     * around it; any other text, or a second element, throws.
     */
    private void parse(XMLNode root) throws XMLException {
        int rootlen = root.size();
        if (rootlen == 0) {
            throw new XMLException("Empty document!");
        }

        // get the scroll node
        XMLNode scroll = null;
        for (int i = 0; i < rootlen; ++i) {
            Object o = root.getChild(i);
            if (o instanceof XMLNode) {
                if (scroll != null) {
                    throw new XMLException("Multiple root elements!");
                }
                scroll = (XMLNode) o;
                if (!scroll.getName().equals("scroll")) {
                    throw new XMLException("Illegal element " + scroll);
                }
                parseScroll(scroll);
            } else {
                String s = (String) o;
                if (s.trim().length() != 0) {
                    throw new XMLException("Illegal characters " + o);
                }
            }
        }
        // Checked after every page has been read, so the start page may appear anywhere in the
        // file.
        if (getPage("start") == null) {
            throw new XMLException("The adventure does not contain a 'start' page.");
        }
    }

    private void parseScroll(XMLNode scroll) throws XMLException {
        Properties props = scroll.parseAttrs();
        String version = props.getProperty("version");
        if (version == null) {
            throw new XMLException("Scroll with no id: " + scroll);
        }
        // The dotted parts compare as numbers, a missing part counting as 0: "0.7.0" is accepted,
        // and "0.8" and "0.10" are rejected.
        String[] parts = version.split("\\."), ours = GameScroll.VERSION.split("\\.");
        int cmp = 0;
        // Stops at the first differing part. Lengths are compared before characters, so digit
        // strings order numerically as long as neither has leading zeros: 9 against 10 gives 1 - 2
        // = -1.
        for (int i = 0; cmp == 0 && i < Math.max(parts.length, ours.length); ++i) {
            String p = i < parts.length ? parts[i] : "0", o = i < ours.length ? ours[i] : "0";
            cmp = p.length() != o.length() ? p.length() - o.length() : p.compareTo(o);
        }
        // Only a scroll newer than this program is refused; equal or older versions load.
        if (cmp > 0) {
            throw new XMLException("Scroll is for version " + version
                                   + ", this GameScroll program is version "
                                   + GameScroll.VERSION + ".\n"
                                   + "Please visit the web site and update your software!");
        }
        int len = scroll.size();
        for (int i = 0; i < len; ++i) {
            Object o = scroll.getChild(i);
            if (o instanceof XMLNode) {
                XMLNode node = (XMLNode) o;
                String name = node.getName();
                if (name.equals("page")) {
                    parsePage(node);
                } else if (name.equals("command")) {
                    parseCommand(node);
                } else {
                    throw new XMLException("Illegal element " + node);
                }
            } else {
                String s = (String) o;
                if (s.trim().length() != 0) {
                    throw new XMLException("Illegal characters " + o);
                }
            }
        }
    }

    private void parsePage(XMLNode page) throws XMLException {
        Properties props = page.parseAttrs();
        String id = props.getProperty("id");
        if (id == null) {
            throw new XMLException("Page with no id: " + page);
        }
        // Only the exact value true makes a save point; a missing save attribute, TRUE or yes all
        // give false.
        boolean save = props.getProperty("save", "false").equals("true");
        Page pageobj = new Page(id, save);
        parseScript(page, pageobj);
        pages_.put(id, pageobj);
    }

    /**
     * Commands need both id and desc attributes; the desc becomes the command's description and is
     * written back as the desc attribute on save.
     */
    private void parseCommand(XMLNode root) throws XMLException {
        Properties props = root.parseAttrs();
        String id = props.getProperty("id");
        if (id == null) {
            throw new XMLException("Command with no id: " + root);
        }
        String desc = props.getProperty("desc");
        if (desc == null) {
            throw new XMLException("Command with no desc: " + root);
        }
        Command script = new Command(id);
        script.setDesc(desc);
        parseScript(root, script);
        commands_.put(id, script);
    }

    private void parseScript(XMLNode root, Script script) throws XMLException {
        int len = root.size();
        for (int i = 0; i < len; ++i) {
            Object o = root.getChild(i);
            if (o instanceof XMLNode) {
                // it's a token
                XMLNode node = (XMLNode) o;

                String nodename = node.getName();
                byte toktype = 0;
                // Linear search of CMD_NAME for the element name; the index found is the token's
                // command byte, and reaching NTOKENS means no name matched.
                while (toktype < Token.NTOKENS) {
                    if (nodename.equals(Token.CMD_NAME[toktype])) {
                        break;
                    }
                    ++toktype;
                }
                if (toktype == Token.NTOKENS) {
                    throw new XMLException("Unknown element in page " + script.id() + ": " + node);
                }
                String text = parseContents(node);
                Properties props = node.parseAttrs();
                // The Token constructor reads the condition attributes from props and throws
                // XMLException for an unrecognized ifop.
                Token tok = new Token(toktype, text, props);
                script.addToken(tok);
            } else {
                // it's raw text
                String s = (String) o;
                if (s.trim().length() != 0) {
                    throw new XMLException("Illegal characters " + o);
                }
            }
        }
    }

    /**
     * Concatenates the string form of every child, text and nested elements alike, so markup
     * inside a token element is kept as part of its text.
     */
    private String parseContents(XMLNode node) throws XMLException {
        StringBuffer sb = new StringBuffer();
        int nodelen = node.size();
        for (int j = 0; j < nodelen; ++j) {
            Object child = node.getChild(j);
            sb.append(child);
        }
        return sb.substring(0);
    }

    /**
     * Writes the scroll as UTF-8 XML that Scroll(String filename) reads back, one element a line.
     */
    public void save(String filename) throws IOException {
        XMLNode scroll = new XMLNode("scroll").setAttrs("version=\"" + GameScroll.VERSION + "\"");
        scroll.add("\n");
        // Pages are written before commands; within each group the order follows HashMap
        // iteration, so it need not match the loaded file.
        Iterator<String> it = listPages();
        while (it.hasNext()) {
            Page page = getPage(it.next());
            scroll.add(saveScript("page", "save", String.valueOf(page.getSave()), page)).add("\n");
        }
        it = listCommands();
        while (it.hasNext()) {
            Command cmd = getCommand(it.next());
            scroll.add(saveScript("command", "desc", cmd.getDesc(), cmd)).add("\n");
        }
        File file = new File(filename).getAbsoluteFile();
        // UTF-8 here matches the encoding named in the declaration that is written first.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.write(scroll.toString());
            out.write("\n");
        } finally {
            out.close();
        }
        // Updated only after the write and close succeed; if either throws, the previously
        // recorded file stays.
        file_ = file;
    }

    /**
     * Each token's condition attributes are first set from its fields, which the Editor changes,
     * so that its props are the attributes written. The text is written unchanged, as
     * parseContents read it.
     */
    private XMLNode saveScript(String name, String key, String value, Script script) {
        // The id plus one extra attribute, save for pages and desc for commands, are the element's
        // own attributes.
        Properties props = new Properties();
        props.setProperty("id", script.id());
        props.setProperty(key, value);
        XMLNode node = new XMLNode(name).setAttrs(props);
        node.add("\n");
        Iterator<Token> it = script.listTokens();
        while (it.hasNext()) {
            Token tok = it.next();
            tok.setProp("ifvar", tok.ifvar());
            // Equality is written as a missing ifop, since Token's constructor treats an absent
            // ifop as eq; setProp with null removes the key, as also happens for a null ifvar or
            // ifvalue.
            tok.setProp("ifop", tok.ifop() == Token.IFOP_EQ ? null : Token.IFOP_NAMES[tok.ifop()]);
            tok.setProp("ifvalue", tok.ifvalue());
            XMLNode elem = new XMLNode(Token.CMD_NAME[tok.cmd()]);
            if (!tok.props().isEmpty()) {
                elem.setAttrs(tok.props());
            }
            // Token text must not be null here; empty text adds no child.
            if (tok.text().length() > 0) {
                elem.add(tok.text());
            }
            node.add(elem).add("\n");
        }
        return node;
    }

    /**
     * Lists pages only, each in its Page form; commands are not included.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(1024);
        Iterator<String> it = listPages();
        while (it.hasNext()) {
            String key = it.next();
            Page page = getPage(key);
            sb.append(page).append('\n');
        }
        return sb.toString();
    }
}
