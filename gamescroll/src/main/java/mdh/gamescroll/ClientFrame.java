/*
 * Provides the game's main window: an HTML output pane that every printed line is appended to and
 * logged, a toolbar of command buttons, and an input field. Typed lines, toolbar clicks and '#'
 * hyperlinks all go through pushLine into a locked queue, which readLine polls from another
 * thread, echoing each line before returning it. Other hyperlinks are opened with a browser
 * command read from browser.cfg for the current OS. The frame also owns an optional second window
 * showing a MapView, built on the first non-null showMap and torn down by hideMaps, and it keeps
 * the audio clips it starts so stopSounds can halt them.
 */
package mdh.gamescroll;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A JFrame for GameScroll.
 */
public class ClientFrame extends JFrame
	implements ActionListener, KeyListener, HyperlinkListener {
		
	private static final long serialVersionUID = 1L;
	private static final boolean DEBUG = false;
	private JPanel toolbar_;
	/**
	 * Last filename passed to setPicture, which may be null; getPicture returns it.
	 */
	private String pictureFilename_;
	JTextPane outputPane_;
	private JScrollPane outputScroll_;
	JTextField input_;
	private MapView mapView_;
	private JFrame mapFrame_;
	private String osname_;
	/**
	 * Command words from browser.cfg for this OS, any of which may contain $URL; null when no
	 * entry matched, which makes hyperlinkUpdate print URLs instead of opening them.
	 */
	private String [] browser_;
	/**
	 * Append-mode, autoflushing writer on gamescroll.log; null if opening failed, in which case
	 * println and printlnError skip logging.
	 */
	private PrintWriter logger_;
	/**
	 * Lines waiting for readLine: filled by event handlers and drained by the reading thread, so
	 * every access locks on the list itself.
	 */
	private LinkedList<String> inputQueue_ = new LinkedList<String>();
	/**
	 * Clips started by playSound, kept until stopSounds stops and clears them.
	 */
	private ArrayList<AudioClip> clipsPlaying_ = new ArrayList<AudioClip>();


	/**
	 * ClientFrame constructor.
	 */
	public ClientFrame(GameScroll parent) {
		super(GameScroll.VERSION);
		// The log is opened first so the HTML header printed below is already written to it.
		doLog();

		// Set look-and-feel based on system properties
		String lnf = System.getProperty("lookandfeel");
		// A short name from the lookandfeel property maps to a class name, and any other value is
		// passed on as a class name; with no property, Linux gets Motif instead of the system
		// look-and-feel.
		if (lnf == null) {
			// Default to system look-and-feel
			lnf = UIManager.getSystemLookAndFeelClassName();
			if (System.getProperty("os.name").equals("Linux"))
				lnf = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
		}
		else if (lnf.equals("metal"))
			lnf = "javax.swing.plaf.metal.MetalLookAndFeel";
		else if (lnf.equals("gtk"))
			lnf = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
		else if (lnf.equals("motif"))
			lnf = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
		else if (lnf.equals("windows"))
			lnf = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
		else if (lnf.equals("mac"))
			lnf = "com.sun.java.swing.plaf.mac.MacLookAndFeel";

		// A look-and-feel that cannot be set is only reported, and the window keeps the current
		// one.
		try {
			UIManager.setLookAndFeel(lnf);
			SwingUtilities.updateComponentTreeUI(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		addKeyListener(this);

		// The icon file is looked up relative to the working directory.
		ImageIcon icon = new ImageIcon("scroll.png");
		setIconImage(icon.getImage());
		
		Container cont = getContentPane();

		initToolbar();
		cont.add(toolbar_, BorderLayout.NORTH);

		cont.add(makeSpacer(4, 4), BorderLayout.WEST);

		// The pane holds the HTMLDocument that println appends to; it is not focusable, so typing
		// stays in the input field.
		outputPane_ = new JTextPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		outputPane_.setEditorKit(kit);
		HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
		outputPane_.setDocument(doc);

		outputPane_.setEditable(false);
		outputPane_.setBackground(Color.white);
		outputPane_.setForeground(Color.black);
		outputPane_.addHyperlinkListener(this);
		outputPane_.addKeyListener(this);
		outputPane_.setFocusable(false);

		outputScroll_ = new JScrollPane(outputPane_,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		// Starts the document with a style that removes the top margin of paragraphs, so each
		// printed paragraph sits right below the one before it.
		println("<html><head><title>GameScroll</title>\n" +
			"<style type='text/css'>\nP { margin-top: 0in; }\n</style>\n" +
			"</head><body>\n");
		cont.add(outputScroll_, BorderLayout.CENTER);

		Font font = new Font("Monospaced", Font.PLAIN, 14);

		input_ = new JTextField(80);
		input_.setBackground(Color.white);
		input_.setForeground(Color.black);
		input_.setFont(font);
		input_.addActionListener(this);
		input_.addKeyListener(this);
		cont.add(input_, BorderLayout.SOUTH);

		// Display window in visible area up to 704 pixels high
		pack();
		// Width is the packed preferred width, clipped to the usable screen; height is 704 or the
		// usable screen height if smaller. E.g. on a 1920x1080 screen with a 40-pixel bottom
		// taskbar, height is min(704, 1040) = 704, placed at the top-left of the usable area.
		Dimension size = getPreferredSize();
		Dimension desktop = 
		Toolkit.getDefaultToolkit().getScreenSize();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets
		(GraphicsEnvironment.getLocalGraphicsEnvironment().
			getDefaultScreenDevice().getDefaultConfiguration());
		int width = Math.min(size.width,
			desktop.width - insets.left - insets.right);
		int height = Math.min(704, 
			desktop.height - insets.top - insets.bottom);
		setBounds(insets.left, insets.top, width, height);
		setVisible(true);

		// Runs once the output pane exists, because initBrowsers prints errors and warnings to it.
		initBrowsers();
		// Focus is requested later on the event queue, after the frame has been shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				input_.requestFocus();
			}
		});
	}


	/**
	 * Handle events from the GUI.
	 */
	public void actionPerformed(ActionEvent ae) {
		// Enter in the input field queues the typed text and clears the field; a toolbar button
		// queues its action command, the key given to addToolbar, e.g. "save".
		if (ae.getSource() == input_) {
			String text = input_.getText();
			input_.setText("");
			pushLine(text);
		}
		else
			pushLine(ae.getActionCommand());
	}


	/**
	 * Alert user to an error.
	 */
	public void alertError(String text) {
		// Only the first 256 characters are kept for the dialog.
		if (text.length() > 256)
			text = text.substring(0, 256);
		JOptionPane.showMessageDialog(this, text, "Error!",
			JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Reopen logfile.
	 */
	public void doLog() {
		// Any open log is closed before reopening, so a repeated call does not leave a second
		// writer open.
		if (logger_ != null) {
			logger_.close();
			logger_ = null;
		}
		try {
			logger_ = new PrintWriter(new FileWriter("gamescroll.log", true), true);
		}
		catch (IOException e) {
			// At startup the output pane does not exist yet, so the error can only go to stderr.
			if (outputPane_ != null)
				printlnError(e);
			else
				e.printStackTrace();
		}
	}


	/**
	 * Get picture
	 */
	public String getPicture() {
		return pictureFilename_;
	}


	/**
	 * Get all text from screen.
	 */
	public String getText() {
		// Returns the document's plain text, without HTML tags; a failure is printed, shown in a
		// dialog and rethrown unchecked.
		HTMLDocument doc = (HTMLDocument) outputPane_.getStyledDocument();
		int start = doc.getStartPosition().getOffset();
		int end = doc.getEndPosition().getOffset();
		try {
			return outputPane_.getStyledDocument().getText(start, end);
		} catch (BadLocationException e) {
			System.err.println(e + ": start=" + start + ", end=" + end);
			e.printStackTrace();
			alertError(e.toString());
			throw new RuntimeException(e);
		}
	}


	/**
	 * Handle hyperlink activation.
	 */
	public void hyperlinkUpdate(HyperlinkEvent he) {
		// Only clicks are handled; mouse enter and exit events are ignored.
		if (he.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
			return;
		String link = he.getDescription();
		// Links starting with '#' are game commands
		if (link.startsWith("#")) {
			// E.g. a link with href "#look" queues the command "look" as if typed.
			pushLine(link.substring(1));
			return;
		}

		// A link that does not form a URL has no further effect.
		URL url = he.getURL();
		if (url == null)
			return;

		if (browser_ == null) {
			println("<p>URL: " + url + "</p>\n");
		}
		else {
			// In each configured word the first $URL is replaced with the link, e.g. the words
			// "firefox $URL" become the arguments firefox and the link itself.
			String [] args = new String[browser_.length];
			for (int i = 0; i < args.length; i++) {
				String s = browser_[i];
				int j = s.indexOf("$URL");
				if (j >= 0)
					s = s.substring(0, j) + url + s.substring(j + 4);
				args[i] = s;
			}
			try {
				// The browser is started without waiting for it to finish.
				Runtime.getRuntime().exec(args);
			}
			catch (IOException e) {
				printlnError(e);
			}
		}
	}


	private void initBrowsers() {
		// os.name is lowercased, so the keys in browser.cfg are matched as lowercase prefixes,
		// e.g. key "linux" matches os.name "Linux".
		osname_ = System.getProperty("os.name").toLowerCase();
		Properties props = new Properties();
		FileInputStream in = null;
		// A missing or unreadable browser.cfg is printed as an error and leaves props empty, so no
		// browser is found.
		try {
			in = new FileInputStream("browser.cfg");
			props.load(in);
		}
		catch (IOException e) {
			printlnError(e);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The first key that is a prefix of the OS name is used; the order in which Properties
		// returns keys decides between overlapping prefixes.
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = props.getProperty(key);
			if (osname_.startsWith(key)) {
				// The value is split on spaces to form the exec arguments, so no single argument
				// can contain a space.
				StringTokenizer st = new StringTokenizer(value, " ");
				browser_ = new String[st.countTokens()];
				for (int i = 0; st.hasMoreTokens(); i++)
					browser_[i] = st.nextToken();
				return;
			}
		}
		// Reached only when no key matched, leaving browser_ null.
		println("<p style='color: red'>No browser for " + osname_ +
			" found in browser.cfg, hyperlinks disabled.</p>\n");
	}


	private void initToolbar() {
		// The FlowLayout has no gaps; the only spacing comes from the 4x4 spacer panels.
		toolbar_ = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		toolbar_.setBackground(Color.white);
		toolbar_.setForeground(Color.black);
		resetToolbar();
	}


	/**
	 * Reset toolbar at end of a game.
	 */
	public void resetToolbar() {
		// Rebuilds the default buttons from scratch, dropping any that were added with addToolbar
		// during a game.
		toolbar_.removeAll();
		addToolbar("score");
		toolbar_.add(makeSpacer(4, 4));
		addToolbar("load");
		addToolbar("save");
		addToolbar("quit");
		toolbar_.add(makeSpacer(4, 4));
		addToolbar("help");
		toolbar_.add(makeSpacer(4, 4));
		// The panel is laid out again because its children changed while it may already be
		// showing.
		toolbar_.invalidate();
		toolbar_.validate();
	}


	/**
	 * Add a button to the toolbar.
	 */
	public void addToolbar(String key) {
		// The label is the key with its first letter in upper case, e.g. "score" gives "Score"; an
		// empty key throws.
		String label = Character.toUpperCase(key.charAt(0)) + key.substring(1);
		toolbar_.add(makeButton(label, key));
		toolbar_.invalidate();
		toolbar_.validate();
	}


	/**
	 * Empties the view first, then drops it and disposes its window, so the next showMap builds a
	 * new window.
	 */
	public void hideMaps() {
		showMap(null);
		mapView_ = null;
		if (mapFrame_ != null) {
			mapFrame_.dispose();
			mapFrame_ = null;
		}
	}


	/**
	 * Key pressed callback.
	 */
	public void keyPressed(KeyEvent ke) {
	}


	/**
	 * Key released callback.
	 */
	public void keyReleased(KeyEvent ke) {
		// Only unmodified Page Up and Page Down are handled; they move the output scrollbar by one
		// block, kept inside its range, so the transcript scrolls while focus stays in the input
		// field.
		int mods = ke.getModifiers();
		boolean shift = (mods & KeyEvent.SHIFT_MASK) != 0;
		boolean ctrl = (mods & KeyEvent.CTRL_MASK) != 0;
		boolean alt = (mods & KeyEvent.ALT_MASK) != 0;
		int key = ke.getKeyCode();
		if (!shift && !ctrl && !alt) {
			switch (key) {
			case KeyEvent.VK_PAGE_UP:
				{
					JScrollBar bar = outputScroll_.getVerticalScrollBar();
					bar.setValue(Math.max(bar.getMinimum(),
						bar.getValue() - bar.getBlockIncrement(-1)));
				}
				break;
			case KeyEvent.VK_PAGE_DOWN:
				{
					JScrollBar bar = outputScroll_.getVerticalScrollBar();
					bar.setValue(Math.min(bar.getMaximum(),
						bar.getValue() + bar.getBlockIncrement(1)));
				}
				break;
			default:
			}
		}
	}


	/**
	 * Key typed callback.
	 */
	public void keyTyped(KeyEvent ke) {
	}


	/**
	 * Zero margins keep the buttons compact; each click goes to actionPerformed.
	 */
	private JButton makeButton(String title, String cmd) {
		JButton b = new JButton(title);
		b.setActionCommand(cmd);
		b.setBackground(Color.white);
		b.setForeground(Color.black);
		b.addActionListener(this);
		b.setMargin(new Insets(0, 0, 0, 0));
		return b;
	}


	private JPanel makeSpacer(int width, int height) {
		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(width, height));
		spacer.setBackground(Color.white);
		spacer.setForeground(Color.black);
		return spacer;
	}


	/**
	 * Play a sound.
	 */
	public void playSound(String filename, boolean loop) {
		// The filename must be a URL string such as "file:sounds/bell.wav"; a plain path without a
		// scheme throws MalformedURLException, which is an IOException and is printed to the
		// output pane.
		URL url;
		try {
			url = new URL(filename);
			// Opening the stream makes a missing or unreadable file fail here, with an
			// IOException, before a clip is created; the stream is closed at once.
			url.openStream().close();
		}
		catch (IOException e) {
			println("ERROR: " + e);
			return;
		}
		// A looping clip keeps playing until stopSounds.
		AudioClip clip = Applet.newAudioClip(url);
		if (loop)
			clip.loop();
		else
			clip.play();
		clipsPlaying_.add(clip);
	}


	/**
	 * Print a line to the output screen.
	 */
	public void println(String text) {
		// Self-closing tags such as "<br />" are rewritten to "<br>" before the text is logged and
		// inserted.
		text = text.replaceAll(" />", ">");
		if (logger_ != null)
			logger_.println(text);
		// Inserting at end - 1, just before the document's final position, appends after all
		// earlier output.
		HTMLEditorKit kit = (HTMLEditorKit) outputPane_.getEditorKit();
		HTMLDocument doc = (HTMLDocument) outputPane_.getStyledDocument();
		int start = doc.getStartPosition().getOffset();
		int end = doc.getEndPosition().getOffset();
		try {
			kit.insertHTML(doc, end - 1, text, 0, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
			alertError(e.toString());
		} catch (BadLocationException e) {
			System.err.println(e + ": start=" + start + ", end=" + end);
			e.printStackTrace();
			alertError(e.toString());
		}
		// The scroll runs later on the event queue, so it uses the pane's height after the new
		// content has been laid out.
		outputPane_.repaint(0L);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				outputPane_.scrollRectToVisible(new
					Rectangle(0, outputPane_.getBounds(null).height, 1, 1));
			}
		});
	}


	/**
	 * Print an exception to screen.
	 */
	public void printlnError(Exception e) {
		// Escapes &, < and > so the exception text shows literally; & goes first, or the & in
		// "&lt;" and "&gt;" would be escaped again.
		String s = e.toString();
		s = s.replaceAll("&", "\\&amp;");
		s = s.replaceAll("<", "\\&lt;");
		s = s.replaceAll(">", "\\&gt;");
		println("<pre style='color: red'>" + s + "</pre>");
		if (logger_ != null)
			e.printStackTrace(logger_);
		e.printStackTrace();
	}


	/**
	 * Producer side of the queue that readLine drains.
	 */
	private void pushLine(String text) {
		synchronized(inputQueue_) {
			inputQueue_.addLast(text);
		}
	}


	/**
	 * readLine() in Java style.
	 */
	public String readLine() {
		// Blocks the calling thread, polling every 100 ms; it must not run on the event dispatch
		// thread, because the handlers that fill the queue run there and could never fire.
		input_.requestFocus();
		while (true) {
			synchronized(inputQueue_) {
				if (!inputQueue_.isEmpty()) {
					String s = inputQueue_.removeFirst();
					// Echoes the line, e.g. "look" is shown as ">look".
					println("<p>&gt;" + s + "</p>");
					return s;
				}
			}
			try {
				Thread.sleep(100);
			} catch(InterruptedException e) {
				e.printStackTrace();
				// An interrupt ends the wait and returns null.
				return null;
			}
		}
	}


	/**
	 * Set background color of the input line.
	 */
	public void setInputColor(Color c) {
		// Repaints at once so the new colour shows right away.
		input_.setBackground(c);
		input_.repaint(0L);
	}


	/**
	 * Set Picture.
	 */
	public void setPicture(String filename) {
		// A null filename clears the picture without printing anything.
		pictureFilename_ = filename;
		if (filename != null)
			println("<p><img src='" + filename + "'></p>\n");
	}


	/**
	 * Show cursor on map.
	 */
	public void setMapAt(int x, int y) {
		// Ignored while no map window exists.
		if (mapView_ == null)
			return;
		mapView_.setAt(x, y);
	}


	/**
	 * Show a map.
	 */
	public void showMap(Map map) {
		// A null map empties the view but keeps its window open.
		if (map == null) {
			if (mapView_ != null) {
				mapView_.setMap(null);
				mapFrame_.setTitle("Maps");
			}
			return;
		}
		// The first map builds the window; its close button does nothing, so only hideMaps removes
		// it.
		if (mapView_ == null) {
			mapView_ = new MapView();
			mapFrame_ = new JFrame("Maps");
			mapFrame_.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			Container cont = mapFrame_.getContentPane();
			cont.add(new JScrollPane(mapView_,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.CENTER);
			mapFrame_.pack();
			mapFrame_.setVisible(true);

			// Position frame near primary window
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(
				GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
			Rectangle screenBounds = new Rectangle(
				screenInsets.left, screenInsets.top,
				screenSize.width - screenInsets.left - screenInsets.right,
				screenSize.height - screenInsets.top - screenInsets.bottom);
			Dimension frameSize = mapFrame_.getSize();
			Rectangle bounds = getBounds();
			// The map window goes just right of the main window, shifted left if needed to stay on
			// screen; e.g. a main window at x=0, 800 wide, on a 1920-wide screen with a 300-wide
			// map window gives x = min(800, 1620) = 800.
			int x = Math.min(bounds.x + bounds.width, screenBounds.x + screenBounds.width - frameSize.width);
			int y = Math.max(bounds.y, screenBounds.y);
			
			mapFrame_.setBounds(x, y, frameSize.width, frameSize.height);
		}
		mapView_.setMap(map);
		mapFrame_.setTitle("Map: " + map.id());
	}


	/**
	 * Stop any sounds that are playing.
	 */
	public void stopSounds() {
		// Every clip gets stop, and the list is emptied so later calls start fresh.
		int len = clipsPlaying_.size();
		for (int i = 0; i < len; i++) {
			AudioClip clip = clipsPlaying_.get(i);
			clip.stop();
		}
		clipsPlaying_.clear();
	}

}
