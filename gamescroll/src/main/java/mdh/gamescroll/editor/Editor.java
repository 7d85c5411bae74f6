/*
 * Runs a Swing window for building GameScroll scrolls. A column of buttons sends "file.*",
 * "page.*" and "command.*" action commands through actionPerformed to do* handlers that act on the
 * current scroll_. Page and command editing share doEdit, which opens a modal dialog over working
 * copies of a script's tokens. Those copies are held in scriptTokens_ and shown row for row in
 * scriptList_. The dialog's token buttons and Add combo box call back into actionPerformed, whose
 * token handlers keep both lists paired and open doTokenEdit for attribute forms, and only
 * accepting the dialog writes the tokens back. Loading and saving go through Scroll and a file
 * chooser set to the .gs.xml ending.
 */
package mdh.gamescroll.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import mdh.gamescroll.Command;
import mdh.gamescroll.Page;
import mdh.gamescroll.Script;
import mdh.gamescroll.Scroll;
import mdh.gamescroll.Token;
import mdh.leastxml.XMLException;

/**
 * A programming/development environment for creating GameScroll script
 * files.
 */
public class Editor
  extends JFrame
  implements ActionListener
{
  private static final long serialVersionUID = 2001964259555710009L;

  /**
   * Builds and shows the window from the constructor; a bad argument list ends startup with the
   * usage exception thrown out of the constructor.
   */
  public static void main(String[] args)
  {
    new Editor(args);
  }
  
  /**
   * Width and height in pixels given to the token list in the page/command dialog, and the largest
   * size allowed for the list in alertMenu.
   */
  private static final int MAXWIDTH = 720;
  private static final int MAXHEIGHT = 560;
  
  private static final Color BGCOLOR = Color.white;
  private static final Color FGCOLOR = Color.black;
  
  /**
   * Button backgrounds by group: FILECOLOR for file actions, DANGERCOLOR for Quit and every Delete
   * button, PAGECOLOR for page buttons and token Edit, COMMANDCOLOR for command buttons and the
   * Add Text/Add Choice buttons.
   */
  private static final Color FILECOLOR = new Color(0x6666ff);
  private static final Color DANGERCOLOR = new Color(0xff6666);
  private static final Color PAGECOLOR = new Color(0xffffcc);
  private static final Color COMMANDCOLOR = new Color(0x66ff66);

  /**
   * Shared by every component styled through addStyle.
   */
  private static final Font FONT = new Font("SansSerif", Font.PLAIN, 12);
  
  ///////////////////////////////////////////////////////////////////////////
  
  /**
   * Throws an Exception carrying the usage message.
   */
  private void usage()
  {
    // Callers rely on this never returning: the constructor's argument loop has no other way out
    // for a bad argument.
    throw new IllegalArgumentException("Usage: java -jar Editor.jar [FILENAME]");
  }

  /**
   * Accepts at most one argument, a script file to open; any argument starting with "-" or a
   * second name throws from usage before any component is built. For example, args {"a.gs.xml"}
   * loads that file, while {"a", "b"} or {"-x"} fail.
   */
  public Editor(String[] args)
  {
    super("GameScroll Editor");
    
    String filename = null;
    for (int i = 0; i < args.length; i ++) {
      String a = args[i];
      if (a.startsWith("-")) {
        usage();
      } else if (filename == null) {
        filename = a;
      } else {
        usage();
      }
    }
    
    // Set before any component exists, so every widget is created under the chosen look and feel.
    setLookAndFeel();
    
    // Closing the window is routed through doQuit so the user must confirm before the program
    // exits; with JFrame's default close operation the window would just hide.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() { 
      public void windowClosing(WindowEvent we) { doQuit(); } });
    
    int gridy;
    Container cont = getContentPane();
    cont.setLayout(new GridBagLayout());
    addStyle(cont);
    
    // Buttons stack in column 0, one row each, with thin spacers between the file, page and
    // command groups. makeButton records each button in buttons_, which is already initialized
    // because field initializers run before this constructor body, and enableEditing finds the
    // buttons there.
    gridy = 0;
    addGrid(cont, makeButton("New", "file.new", FILECOLOR, Color.black), 0, gridy++);
    addGrid(cont, makeButton("Load", "file.load", FILECOLOR, Color.black), 0, gridy++);
    addGrid(cont, makeButton("Save", "file.save", FILECOLOR, Color.black), 0, gridy++);
    addGrid(cont, makeButton("Quit", "file.quit", DANGERCOLOR, Color.black), 0, gridy++);
    addGrid(cont, makeSpacer(2, 2, FGCOLOR, BGCOLOR), 0, gridy++);
    addGrid(cont, makeButton("Add Page", "page.add", PAGECOLOR, Color.black), 0, gridy++);
    addGrid(cont, makeButton("Edit Page", "page.edit", PAGECOLOR, Color.black), 0, gridy++);
    addGrid(cont, makeButton("Delete Page", "page.delete", DANGERCOLOR, Color.black), 0, gridy++);
    addGrid(cont, makeSpacer(2, 2, FGCOLOR, BGCOLOR), 0, gridy++);
    addGrid(cont, makeButton("Add Command", "command.add", COMMANDCOLOR, Color.black), 0, gridy++);
    addGrid(cont, makeButton("Edit Command", "command.edit", COMMANDCOLOR, Color.black), 0, gridy++);
    addGrid(cont, makeButton("Delete Command", "command.delete", DANGERCOLOR, Color.black), 0, gridy++);
    
    // Kept as a field so updateCountLabel can rewrite it after loads and edits.
    countLabel_ = makeLabel("0 pages, 0 commands");
    addGrid(cont, countLabel_, 0, gridy++);
    // scroll_ already holds an empty Scroll from its field initializer, so editing starts enabled.
    enableEditing(true);
    
    pack();
    
    setVisible(true);
    
    // Loading waits until the window is visible so a failure dialog from doLoad has its parent on
    // screen.
    if (filename != null) {
      doLoad(filename);
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent ae)
  {
    // Dispatches on the action command string: file, page and command buttons from the main
    // window, token buttons from the edit dialog, and the Add combo box, which reports
    // "comboBoxChanged" and is resolved by its selected item. Any exception, including the one for
    // an unrecognised command, is caught below and only printed, so it does not propagate to the
    // Swing event loop.
    try {
      String cmd = ae.getActionCommand();
      // Empty or missing commands are ignored rather than reported.
      if (cmd == null || cmd.equals("")) {
        return;
      }
      else if (cmd.startsWith("file.")) {
        if (cmd.equals("file.new")) {
          doNew();
          return;
        }
        if (cmd.equals("file.load")) {
          doLoad();
          return;
        }
        if (cmd.equals("file.save")) {
          doSave();
          return;
        }
        if (cmd.equals("file.quit")) {
          doQuit();
          return;
        }
      }
      else if (cmd.startsWith("page.")) {
        if (cmd.equals("page.add")) {
          doPageAdd();
          return;
        }
        if (cmd.equals("page.edit")) {
          doPageEdit();
          return;
        }
        if (cmd.equals("page.delete")) {
          doPageDelete();
          return;
        }
      }
      else if (cmd.startsWith("command.")) {
        if (cmd.equals("command.add")) {
          doCommandAdd();
          return;
        }
        if (cmd.equals("command.edit")) {
          doCommandEdit();
          return;
        }
        if (cmd.equals("command.delete")) {
          doCommandDelete();
          return;
        }
      }
      else if (cmd.startsWith("token.")) {
        if (cmd.startsWith("token.edit")) {
          doTokenEdit();
          return;
        }
        if (cmd.equals("token.text")) {
          doTokenAdd(Token.TEXT);
          return;
        }
        if (cmd.equals("token.choice")) {
          doTokenAdd(Token.CHOICE);
          return;
        }
        if (cmd.equals("token.moveup")) {
          doTokenMove(-1);
          return;
        }
        if (cmd.equals("token.movedown")) {
          doTokenMove(1);
          return;
        }
        if (cmd.equals("token.delete")) {
          doTokenDelete();
          return;
        }
      }
      else if (cmd.equals("comboBoxChanged")) {
        // The selected name is matched against Token.CMD_NAME to find the token type; the loop
        // index is a byte because doTokenAdd takes the type as a byte. A selection that matches no
        // name falls through to the exception below.
        JComboBox box = (JComboBox)ae.getSource();
        cmd = (String)box.getSelectedItem();
        for (byte i = 0; i < Token.NTOKENS; i ++) {
          if (Token.CMD_NAME[i].equals(cmd)) {
            doTokenAdd(i);
            return;
          }
        }
      }
      // Reached for an unknown prefix, or for an unknown suffix under a known prefix, since each
      // branch returns only on an exact match.
      throw new IllegalStateException("Unknown command '" + cmd + "'");
    }
    catch (Exception e) {
      // The stack trace is rendered to a string and cut to its first ten lines on standard error,
      // with a "..." line if more remain; a 14-line trace prints ten lines and then the ellipsis.
      // Using \r and \n as delimiters means blank lines are skipped.
      StringWriter sw = new StringWriter();
      PrintWriter out = new PrintWriter(sw);
      e.printStackTrace(out);
      out.close();
      StringTokenizer st = new StringTokenizer(sw.toString(), "\r\n");
      for (int i = 0; st.hasMoreTokens() && i < 10; i ++) {
        System.err.println(st.nextToken());
      }
      if (st.hasMoreTokens()) {
        System.err.println("        ...");
      }
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////

  private void addGrid(Container cont, Component comp, int x, int y)
  {
    addGrid(cont, comp, x, y, 1, 1);
  }
  
  private void addGrid(Container cont, Component comp, int x, int y, int w, int h)
  {
    // Each cell gets 0.5 weights so extra space is shared among columns and rows, is anchored
    // top-left, and stretches horizontally while keeping its preferred height.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = w;
    gbc.gridheight = h;
    gbc.weightx = 0.5;
    gbc.weighty = 0.5;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    cont.add(comp, gbc);
  }
  
  ///////////////////////////////////////////////////////////////////////////

  public void alertError(String title, String e)
  {
    JOptionPane.showMessageDialog
      (this, e, title, JOptionPane.ERROR_MESSAGE);
  }
  
  public void alertError(String title, Exception e)
  {
    // The full trace goes to standard error while the dialog shows only the exception's toString
    // text.
    e.printStackTrace();
    JOptionPane.showMessageDialog
      (this, e.toString(), title, JOptionPane.ERROR_MESSAGE);
  }
  
  public String alertInput(String title, String message, String initial)
  {
    // Returns the typed text, or null when the dialog is cancelled or closed; callers use null as
    // their only cancel signal, so an empty string still counts as input.
    return (String)JOptionPane.showInputDialog
      (this, message, title, JOptionPane.QUESTION_MESSAGE,
       null, null, initial);
  }

  /**
   * Shows the strings of menu in a single-selection list inside an OK/Cancel dialog, with the
   * first row preselected. Returns the selected string on OK and null on cancel; elements must be
   * Strings or the copy loop throws ClassCastException.
   */
  public String alertMenu(String title, String message, ArrayList menu)
  {
    String[] items = new String[menu.size()];
    int len = menu.size();
    for (int i = 0; i < len; i ++) {
      items[i] = (String)menu.get(i);
    }
    
    JPanel p = new JPanel(new GridBagLayout());
    addStyle(p);
    addGrid(p, makeLabel(message), 0, 0);
    JList list = new JList(items);
    list.setVisibleRowCount(8);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setSelectedIndex(0);
    list.setMaximumSize(new Dimension(MAXWIDTH, MAXHEIGHT));
    addGrid(p, new JScrollPane(list), 0, 1);
    
    int rc = JOptionPane.showConfirmDialog
      (this, p, title, JOptionPane.OK_CANCEL_OPTION, 
       JOptionPane.QUESTION_MESSAGE);
    // If nothing is selected when OK is pressed, getSelectedValue returns null, so callers see the
    // same result as a cancel.
    if (rc != JOptionPane.OK_OPTION) {
      return null;
    }
    return (String)list.getSelectedValue();
  }
  
  public boolean alertOk(String title, Object message)
  {
    // Closing the dialog counts as a refusal, since only OK_OPTION returns true.
    int rc = JOptionPane.showConfirmDialog
      (this, message, title, JOptionPane.OK_CANCEL_OPTION);
    return rc == JOptionPane.OK_OPTION;
  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * Allows the user to load a new game, potentially destroying
   * unsaved work in the process, so prompt for permission.
   * 
   * @return True if it's okay to clobber the current game.
   */
  private boolean checkReplace(String title)
  {
    // An absent scroll, or one with no pages and no commands, has nothing to lose, so no prompt is
    // shown.
    if (scroll_ == null) {
      return true;
    }
    if (scroll_.countPages() == 0 && scroll_.countCommands() == 0) {
      return true;
    }
    return alertOk
    (title, "You already have a game loaded.\n" +
     "Are you sure you want to replace it?");
  }
  
  private void enableEditing(boolean editing)
  {
    // Only buttons that act on a loaded scroll are toggled; New, Load and Quit are never touched
    // here.
    getButton("file.save").setEnabled(editing);
    getButton("page.add").setEnabled(editing);
    getButton("page.edit").setEnabled(editing);
    getButton("page.delete").setEnabled(editing);
    getButton("command.add").setEnabled(editing);
    getButton("command.edit").setEnabled(editing);
    getButton("command.delete").setEnabled(editing);
  }

  private JButton getButton(String cmd)
  {
    // Returns null for a command never passed to makeButton. The token dialog's buttons register
    // here too and replace earlier entries under the same command each time a dialog is built.
    return buttons_.get(cmd);
  }
  
  private ArrayList<String> listPages()
  {
    // Page ids are copied from the scroll and sorted in natural String order for menus and the
    // href combo box, so "B" sorts before "a".
    ArrayList<String> list = new ArrayList<String>();
    Iterator<String> it = scroll_.listPages();
    while (it.hasNext()) {
      list.add(it.next());
    }
    Collections.sort(list);
    return list;
  }
  
  private JButton makeButton(String title, String cmd)
  {
    return makeButton(title, cmd, null, BGCOLOR, FGCOLOR);
  }

  private JButton makeButton(String title, String cmd, Color bgcolor, Color fgcolor)
  {
    return makeButton(title, cmd, null, bgcolor, fgcolor);
  }

  private JButton makeButton
    (String title, String cmd, String iconfile, Color bgcolor, Color fgcolor)
  {
    // An icon, when given, is loaded from the file path and the title text is placed to its left.
    JButton b = new JButton(title);
    if (iconfile != null) {
      b.setIcon(new ImageIcon(iconfile));
      b.setHorizontalTextPosition(AbstractButton.LEFT);
    }
    b.setActionCommand(cmd);
    addStyle(b, bgcolor, fgcolor);
    // Zero margins keep the buttons compact in the one-column layout.
    b.setMargin(new Insets(0, 0, 0, 0));
    // Every button reports to this frame's actionPerformed and is registered in buttons_ under cmd
    // so getButton can find it.
    b.addActionListener(this);
    buttons_.put(cmd, b);
    return b;
  }
  
  private JLabel makeLabel(String title)
  {
    JLabel lbl = new JLabel(title);
    addStyle(lbl);
    return lbl;
  }
  
  private void addStyle(Component comp)
  {
    addStyle(comp, BGCOLOR, FGCOLOR);
  }
  
  private void addStyle(Component comp, Color bgcolor, Color fgcolor)
  {
    // Applies the shared font and the given colours; used on buttons, labels, panels and the
    // content pane.
    comp.setFont(FONT);
    comp.setBackground(bgcolor);
    comp.setForeground(fgcolor);
  }
  
  private JPanel makeSpacer(int width, int height, Color bgcolor, Color fgcolor)
  {
    JPanel spacer = new JPanel();
    addStyle(spacer, bgcolor, fgcolor);
    // Only the preferred size is set, so a 2 by 2 spacer in the main column still stretches
    // horizontally under addGrid's horizontal fill.
    spacer.setPreferredSize(new Dimension(width, height));
    return spacer;
  }
  
  private void setLookAndFeel()
  {
    // The lookandfeel system property picks a look and feel: the short names metal, gtk, motif,
    // windows and mac map to class names, and any other value is used as a class name itself. With
    // no property the system look is used, except on Linux, where Motif is chosen.
    String lnf = System.getProperty("lookandfeel");
    if (lnf == null) {
      lnf = UIManager.getSystemLookAndFeelClassName();
      if (System.getProperty("os.name").equals("Linux")) {
        lnf = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
      }
    } else if (lnf.equals("metal")) {
      lnf = "javax.swing.plaf.metal.MetalLookAndFeel";
    } else if (lnf.equals("gtk")) {
      lnf = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
    } else if (lnf.equals("motif")) {
      lnf = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
    } else if (lnf.equals("windows")) {
      lnf = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
    } else if (lnf.equals("mac")) {
      lnf = "com.sun.java.swing.plaf.mac.MacLookAndFeel";
    }
    // A class that cannot be loaded or installed only prints a trace, and the previous look and
    // feel stays in use.
    try {
      UIManager.setLookAndFeel(lnf);
      SwingUtilities.updateComponentTreeUI(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void updateCountLabel()
  {
    // The null branch keeps the label valid before any scroll exists; otherwise 3 pages and 5
    // commands read "3 pages, 5 commands".
    if (scroll_ == null) {
      countLabel_.setText("0 pages, 0 commands");
    } else {
      countLabel_.setText
        (scroll_.countPages() + " pages, " + scroll_.countCommands() + " commands");
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////

  private void doCommandAdd()
  {
    // Adds a new command under the typed id and opens its editor at once; cancelling that editor
    // still leaves the new command in the scroll.
    String id = alertInput("Add Command", "command id:", "");
    if (id == null) {
      // Command Canceled.
      return;
    }
    Command cmd = new Command(id);
    scroll_.addCommand(cmd);
    updateCountLabel();
    doCommandEdit(id);
  }

  private void doCommandDelete()
  {
    // Command ids are copied out of the scroll's iterator and sorted so the menu shows them in
    // String order.
    ArrayList<String> menu = new ArrayList<String>();
    Iterator<String> it = scroll_.listCommands();
    while (it.hasNext()) {
      menu.add(it.next());
    }
    Collections.sort(menu);
    String id = alertMenu("Delete Command", "command id:", menu);
    if (id == null) {
      // Delete Canceled.
      return;
    }
    // Runs only after a choice in the menu, since alertMenu returns null for cancel.
    scroll_.removeCommand(id);
    updateCountLabel();
  }
  
  private void doCommandEdit()
  {
    // Same sorted menu as for deletion; the chosen id goes to the shared edit dialog below.
    ArrayList<String> menu = new ArrayList<String>();
    Iterator<String> it = scroll_.listCommands();
    while (it.hasNext()) {
      menu.add(it.next());
    }
    Collections.sort(menu);
    String id = alertMenu("Edit Command", "command id:", menu);
    if (id == null) {
      // Edit Canceled.
      return;
    }
    doCommandEdit(id);
  }

  /**
   * The description is applied only if the token dialog is accepted with OK.
   */
  private void doCommandEdit(String id)
  {
    // Builds the id label and description field, then hands the panel to doEdit, which appends the
    // token list and controls below these rows and shows the dialog.
    Command cmd = scroll_.getCommand(id);
    JPanel p = new JPanel(new GridBagLayout());
    addStyle(p);

    int gridy = 0;
    addGrid(p, makeLabel("id:"), 0, gridy);
    addGrid(p, makeLabel(id), 1, gridy);

    gridy ++;
    addGrid(p, makeLabel("Description:"), 0, gridy);
    JTextField descField = new JTextField(cmd.getDesc(), 40);
    addGrid(p, descField, 1, gridy);

    // Rows 0 and 1 hold the id and description, so doEdit starts its controls at row 2.
    gridy ++;
    if (!doEdit(cmd, p, gridy)) {
      // Edit canceled.
      return;
    }

    cmd.setDesc(descField.getText());
  }
  
  ///////////////////////////////////////////////////////////////////////////

  private boolean doEdit(Script script, JPanel p, int gridy)
  {
    // Work on copies of the tokens so a canceled edit leaves the script alone.
    scriptTokens_ = new ArrayList<Token>();
    // Returns true only when the dialog is accepted; callers apply their own extra fields only in
    // that case. While the modal dialog is open, token buttons call back into actionPerformed and
    // the token handlers work on scriptTokens_ and scriptList_, so both must be set before
    // alertOk.
    Iterator<Token> it = script.listTokens();
    while (it.hasNext()) {
      Token tok = it.next();
      scriptTokens_.add((Token)tok.clone());
    }

    // Row i of the list model shows scriptTokens_.get(i).toString(); every token handler changes
    // both at the same index to keep that pairing.
    DefaultListModel model = new DefaultListModel();
    scriptList_ = new JList(model);
    scriptList_.setVisibleRowCount(8);
    scriptList_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    for (int i = 0, len = scriptTokens_.size(); i < len; i ++) {
      Token tok = scriptTokens_.get(i);
      model.addElement(tok.toString());
    }
    // Fixing preferred, minimum and maximum sizes to MAXWIDTH by MAXHEIGHT keeps the list at that
    // size inside the dialog.
    JScrollPane scroll = new JScrollPane(scriptList_);
    scroll.setPreferredSize(new Dimension(MAXWIDTH, MAXHEIGHT));
    scroll.setMaximumSize(new Dimension(MAXWIDTH, MAXHEIGHT));
    scroll.setMinimumSize(new Dimension(MAXWIDTH, MAXHEIGHT));
    scroll.setSize(MAXWIDTH, MAXHEIGHT);
    // The list spans columns 0 and 1 and twelve rows from gridy, while each control takes one row
    // in column 2 beside it.
    addGrid(p, scroll, 0, gridy, 2, 12);
    addGrid(p, makeButton("Edit", "token.edit", PAGECOLOR, Color.black), 2, gridy ++);
    addGrid(p, makeButton("Add Text", "token.text", COMMANDCOLOR, Color.black), 2, gridy ++);
    addGrid(p, makeButton("Add Choice", "token.choice", COMMANDCOLOR, Color.black), 2, gridy ++);

    JPanel newitems = new JPanel();
    addStyle(newitems);
    newitems.add(makeLabel("Add:"));
    // The blank first entry leaves the box on no token type; choosing another entry fires
    // "comboBoxChanged", which actionPerformed turns into doTokenAdd for that type. Names are
    // listed from index 2 of Token.CMD_NAME onward.
    JComboBox newchoices = new JComboBox();
    newchoices.addItem("");
    for (int i = 2; i < Token.NTOKENS; i ++) {
      newchoices.addItem(Token.CMD_NAME[i]);
    }
    newchoices.addActionListener(this);
    newitems.add(newchoices);
    addGrid(p, newitems, 2, gridy ++);

    addGrid(p, makeButton("Move Up", "token.moveup"), 2, gridy ++);
    addGrid(p, makeButton("Move Down", "token.movedown"), 2, gridy ++);
    addGrid(p, makeButton("Delete", "token.delete", DANGERCOLOR, Color.black), 2, gridy ++);
    addGrid(p, makeSpacer(1, 64, BGCOLOR, FGCOLOR), 2, gridy ++);

    // Any script that is not a Page is titled as a Command.
    String typename = (script instanceof Page)? "Page" : "Command";
    if (!alertOk("Edit " + typename + " " + script.id(), p)) {
      // Edit canceled.
      return false;
    }
    System.out.println(scriptTokens_);
    // The edited working list becomes the script's token list, and both fields are cleared because
    // they belong to this dialog only.
    script.setTokens(scriptTokens_);
    scriptList_ = null;
    scriptTokens_ = null;
    return true;
  }

  private void doLoad()
  {
    // Asks before discarding a non-empty scroll, then lets the user pick a file starting in the
    // working directory.
    if (!checkReplace("Load")) { return; }
    JFileChooser chooser = new JFileChooser
      (System.getProperty("user.dir"));
    chooser.setFileFilter(new ExtensionFilter(new String[] {".gs.xml"} ));
    // Turning off the accept-all filter leaves the ExtensionFilter built from the .gs.xml ending
    // as the only filter offered.
    chooser.setAcceptAllFileFilterUsed(false);
    int rc = chooser.showOpenDialog(this);
    if (rc != JFileChooser.APPROVE_OPTION) { return; }
    String filename = chooser.getSelectedFile().toString();
    doLoad(filename);
  }
  
  private void doLoad(String filename)
  {
    // scroll_ is replaced only when the Scroll constructor returns, so a file that fails to read
    // or parse leaves the current scroll in place and shows an error dialog instead.
    try {
      scroll_ = new Scroll(filename);
      enableEditing(true);
      updateCountLabel();
    }
    catch (IOException e) {
      alertError("ERROR", e);
    }
    catch (XMLException e) {
      alertError("ERROR", e);
    }
  }

  private void doNew()
  {
    if (!checkReplace("New")) { return; }
    // Replaces the scroll with a fresh empty one after the same replace check that Load uses.
    scroll_ = new Scroll();
    enableEditing(true);
    updateCountLabel();
  }

  private void doPageAdd()
  {
    String id = alertInput("Add Page", "page id:", "");
    if (id == null) {
      // Page add canceled.
      return;
    }
    // The page is added and its editor opened at once; cancelling that editor still leaves the new
    // page in the scroll.
    Page page = new Page(id, true);  // save_allowed=true
    scroll_.addPage(page);
    updateCountLabel();
    doPageEdit(id);
  }

  private void doPageDelete()
  {
    // The menu lists page ids in the sorted order from listPages.
    String id = alertMenu("Delete Page", "page id:", listPages());
    if (id == null) {
      // Delete canceled.
      return;
    }
    scroll_.removePage(id);
    updateCountLabel();
  }

  private void doPageEdit()
  {
    String id = alertMenu("Edit Page", "page id:", listPages());
    if (id == null) {
      // Edit canceled.
      return;
    }
    doPageEdit(id);
  }

  private void doPageEdit(String id)
  {
    // The checkbox starts from the page's current save flag and is written back only when doEdit
    // reports OK.
    Page page = scroll_.getPage(id);
    JPanel p = new JPanel(new GridBagLayout());
    addStyle(p);

    int gridy = 0;
    addGrid(p, makeLabel("id:"), 0, gridy);
    addGrid(p, makeLabel(id), 1, gridy);

    gridy ++;
    addGrid(p, makeLabel("Save allowed?"), 0, gridy);
    JCheckBox saveBox = new JCheckBox();
    saveBox.setSelected(page.getSave());
    addGrid(p, saveBox, 1, gridy);

    // Rows 0 and 1 hold the id and checkbox, so the token controls start at row 2.
    gridy ++;
    if (!doEdit(page, p, gridy)) { 
      // Edit canceled.
      return;
    }
    
    page.setSave(saveBox.isSelected());
  }

  void doQuit()
  {
    // Reached from the Quit button and from the window's close event; only an OK answer ends the
    // JVM, with status 0.
    if (alertOk("Quit", "Are you sure you want to quit?")) {
      System.exit(0);
    }
  }
  
  /**
   * Preselects the file the scroll came from; a name without the .gs.xml ending gets it.
   */
  private void doSave()
  {
    JFileChooser chooser = new JFileChooser
      (System.getProperty("user.dir"));
    chooser.setFileFilter(new ExtensionFilter(new String[] {".gs.xml"} ));
    chooser.setAcceptAllFileFilterUsed(false);
    // setSelectedFile opens the chooser in that file's directory and fills in its name.
    if (scroll_.getFile() != null) {
      chooser.setSelectedFile(scroll_.getFile());
    }
    int rc = chooser.showSaveDialog(this);
    if (rc != JFileChooser.APPROVE_OPTION) { return; }
    String filename = chooser.getSelectedFile().toString();
    // For example, a typed name "story" is saved as "story.gs.xml", while "story.gs.xml" is kept
    // as is.
    if (!filename.endsWith(".gs.xml")) {
      filename = filename + ".gs.xml";
    }
    try {
      // A write failure is reported in an error dialog.
      scroll_.save(filename);
    }
    catch (IOException e) {
      alertError("ERROR", e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  
  private void doTokenAdd(byte ttype)
  {
    Token tok;
    try {
      // A new token starts with empty text and no properties; an XMLException here is rethrown
      // unchecked, and actionPerformed then catches and prints it.
      tok = new Token(ttype, "", new Properties());
    }
    catch (XMLException e) {
      throw new IllegalStateException("Can't happen: " + e);
    }
    // The token goes right after the selected row. With three tokens and row 1 selected it lands
    // at index 2; with no selection, selected becomes 2 and it lands at 3, the end; on an empty
    // list it lands at 0.
    int selected = scriptList_.getSelectedIndex();
    if (selected < 0) {
      // No selection: append after the last token.
      selected = scriptTokens_.size() - 1;
    }
    scriptTokens_.add(selected + 1, tok);
    DefaultListModel model = (DefaultListModel)scriptList_.getModel();
    model.add(selected + 1, tok.toString());
    // Selecting the new row lets doTokenEdit, which reads the selection, open the attribute form
    // for it at once.
    scriptList_.setSelectedIndex(selected + 1);
    doTokenEdit();
  }

  private void doTokenDelete()
  {
    // Needs a selected row; the token and its list row are removed at the same index to keep them
    // paired.
    int selected = scriptList_.getSelectedIndex();
    if (selected < 0) {
      alertError("ERROR", "Invalid selection " + selected);
      return;
    }
    scriptTokens_.remove(selected);
    // FIXME: Orphaned tokens?
    DefaultListModel model = (DefaultListModel)scriptList_.getModel();
    model.remove(selected);
    // The same index is reselected, which now holds the token that followed the deleted one; once
    // the list is empty no selection is made.
    if (scriptTokens_.size() > 0) {
      scriptList_.setSelectedIndex(selected);
    }
  }

  private void doTokenMove(int delta)
  {
    // delta is -1 for Move Up and +1 for Move Down.
    int selected = scriptList_.getSelectedIndex();
    if (selected < 0) {
      alertError("ERROR", "Invalid selection " + selected);
      return;
    }

    // The target index must stay within 0 to size-1; with four tokens, moving row 3 down gives 4
    // and moving row 0 up gives -1, and both only beep.
    if (selected + delta < 0 || selected + delta > scriptTokens_.size() - 1) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    
    // Moving is a remove followed by an insert at selected + delta: with tokens A,B,C and B
    // selected, moving down removes B to leave A,C and reinserts it at index 2, giving A,C,B, with
    // the selection following it.
    Token tok = scriptTokens_.remove(selected);
    // FIXME: Orphaned tokens?
    DefaultListModel model = (DefaultListModel)scriptList_.getModel();
    model.remove(selected);
    scriptTokens_.add(selected + delta, tok);
    model.add(selected + delta, tok.toString());
    scriptList_.setSelectedIndex(selected + delta);
  }

  private void doTokenEdit()
  {
    // Edits the selected token in place; that token is the working copy held in scriptTokens_, so
    // nothing reaches the script until doEdit's dialog is accepted.
    int selected = scriptList_.getSelectedIndex();
    if (selected < 0) {
      alertError("ERROR", "Invalid selection " + selected);
      return;
    }
    
    Token tok = scriptTokens_.get(selected);
    // prompts maps each attribute name to the widget that edits it, so the second loop below can
    // read values back by the same keys.
    HashMap<String,JComponent> prompts = new HashMap<String,JComponent>();

    JPanel p = new JPanel(new GridBagLayout());
    addStyle(p);
    
    int gridy = 0;
    // The form is built from the attribute names Token.CMD_ATTRS lists for this token's type, one
    // row per attribute in that order; a name not handled below throws IllegalStateException.
    final String[] ATTRS = Token.CMD_ATTRS[tok.cmd()];
    for (int i = 0; i < ATTRS.length; i++) {
      String attr = ATTRS[i];
      if (attr.equals("text")) {
        // Text gets an 8 by 80 scrolling area spanning both columns instead of a label and field.
        JTextArea text = new JTextArea(8, 80);
        text.setText(tok.text());
        prompts.put(attr, text);
        addGrid(p, new JScrollPane(text), 0, gridy, 2, 1);
        gridy ++;
      }
      else if (attr.equals("href")) {
        addGrid(p, makeLabel("Jump to page:"), 0, gridy);
        // The jump target is chosen from the current page ids; the token's href, or "" when it has
        // none, is passed to setSelectedItem to pick the matching entry.
        JComboBox box = new JComboBox(listPages().toArray());
        box.setSelectedItem(tok.prop(attr, ""));
        prompts.put(attr, box);
        addGrid(p, box, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("value")) {
        addGrid(p, makeLabel("Value:"), 0, gridy);
        JTextField text = new JTextField(5);
        text.setText(tok.prop(attr, ""));
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("var")) {
        addGrid(p, makeLabel("Variable:"), 0, gridy);
        JTextField text = new JTextField(32);
        text.setText(tok.prop(attr, ""));
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("src")) {
        addGrid(p, makeLabel("Filename:"), 0, gridy);
        JTextField text = new JTextField(40);
        text.setText(tok.prop(attr, ""));
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("loop")) {
        addGrid(p, makeLabel("Looping:"), 0, gridy);
        JCheckBox box = new JCheckBox();
        // Only the exact string "true" checks the box; a missing property reads as "false".
        boolean loop = tok.prop(attr, "false").equals("true");
        box.setSelected(loop);
        prompts.put(attr, box);
        addGrid(p, box, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("n")) {
        // When the token has no value, n, id, x and y show the defaults "1", "map", "0" and "0".
        addGrid(p, makeLabel("Number:"), 0, gridy);
        JTextField text = new JTextField(5);
        text.setText(tok.prop(attr, "1"));
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("id")) {
        addGrid(p, makeLabel("Map ID:"), 0, gridy);
        JTextField text = new JTextField(5);
        text.setText(tok.prop(attr, "map"));
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("x")) {
        addGrid(p, makeLabel("Map X:"), 0, gridy);
        JTextField text = new JTextField(5);
        text.setText(tok.prop(attr, "0"));
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("y")) {
        addGrid(p, makeLabel("Map Y:"), 0, gridy);
        JTextField text = new JTextField(5);
        text.setText(tok.prop(attr, "0"));
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("tile")) {
        addGrid(p, makeLabel("Tile:"), 0, gridy);
        JTextField text = new JTextField(40);
        text.setText(tok.prop(attr, ""));
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("color")) {
        addGrid(p, makeLabel("Text Color:"), 0, gridy);
        JTextField text = new JTextField(8);
        text.setText(tok.prop(attr, ""));
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;
      }
      else if (attr.equals("IF")) {
        // IF is one listed attribute but produces three prompts stored under ifvar, ifop and
        // ifvalue; the operator box is selected by the token's ifop index and read back the same
        // way, so IFOP_NAMES order must match the operator codes.
        attr = "ifvar";
        addGrid(p, makeLabel("If Variable:"), 0, gridy);
        JTextField text = new JTextField(32);
        text.setText(tok.ifvar());
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;

        attr = "ifop";
        addGrid(p, makeLabel("If Operator:"), 0, gridy);
        JComboBox box = new JComboBox(Token.IFOP_NAMES);
        box.setSelectedIndex(tok.ifop());
        prompts.put(attr, box);
        addGrid(p, box, 1, gridy);
        gridy ++;

        attr = "ifvalue";
        addGrid(p, makeLabel("If Value:"), 0, gridy);
        text = new JTextField(40);
        text.setText(tok.ifvalue());
        prompts.put(attr, text);
        addGrid(p, text, 1, gridy);
        gridy ++;
      }
      else {
        throw new IllegalStateException("Unimplemented attribute '" + 
                                        attr + "'");
      }
    }
    
    // Cancelling leaves the token untouched, since the widgets are only read after OK.
    if (!alertOk("Edit " + Token.CMD_NAME[tok.cmd()], p)) {
      // Edit Canceled.
      return;
    }

    // Values are applied attribute by attribute in list order; a validation error from numprop or
    // colorprop stops the loop and is shown in a dialog, so attributes earlier in the list keep
    // their new values and later ones keep their old ones.
    try {
      for (int i = 0; i < ATTRS.length; i++) {
        String attr = ATTRS[i];
        if (attr.equals("text")) {
          JTextArea text = (JTextArea)prompts.get(attr);
          tok.setText(text.getText());
        }
        else if (attr.equals("href")) {
          JComboBox box = (JComboBox)prompts.get(attr);
          tok.setProp(attr, (String)box.getSelectedItem());
        }
        else if (attr.equals("value")) {
          JTextField text = (JTextField)prompts.get(attr);
          tok.setProp(attr, numprop(text.getText()));
        }
        else if (attr.equals("var")) {
          JTextField text = (JTextField)prompts.get(attr);
          tok.setProp(attr, text.getText());
        }
        else if (attr.equals("src")) {
          JTextField text = (JTextField)prompts.get(attr);
          tok.setProp(attr, text.getText());
        }
        else if (attr.equals("loop")) {
          JCheckBox box = (JCheckBox)prompts.get(attr);
          // An unchecked box stores null rather than "false".
          tok.setProp(attr, box.isSelected()? "true" : null);
        }
        else if (attr.equals("n")) {
          JTextField text = (JTextField)prompts.get(attr);
          tok.setProp(attr, numprop(text.getText()));
        }
        else if (attr.equals("id")) {
          JTextField text = (JTextField)prompts.get(attr);
          tok.setProp(attr, text.getText());
        }
        else if (attr.equals("x")) {
          JTextField text = (JTextField)prompts.get(attr);
          tok.setProp(attr, numprop(text.getText()));
        }
        else if (attr.equals("y")) {
          JTextField text = (JTextField)prompts.get(attr);
          tok.setProp(attr, numprop(text.getText()));
        }
        else if (attr.equals("tile")) {
          JTextField text = (JTextField)prompts.get(attr);
          tok.setProp(attr, text.getText());
        }
        else if (attr.equals("color")) {
          JTextField text = (JTextField)prompts.get(attr);
          tok.setProp(attr, colorprop(text.getText()));
        }
        else if (attr.equals("IF")) {
          attr = "ifvar";
          JTextField text = (JTextField)prompts.get(attr);
          // A blank variable clears the whole condition and resets the operator to IFOP_EQ,
          // ignoring the operator and value fields; otherwise all three come from the form, with a
          // blank value stored as null.
          String ifvar = nullprop(text.getText());
          if (ifvar == null) {
            // No IF conditional.
            tok.setIfvar(null);
            tok.setIfop(Token.IFOP_EQ);
            tok.setIfvalue(null);
          } else {
            // Valid IF conditional.
            tok.setIfvar(ifvar);
            
            attr = "ifop";
            JComboBox box = (JComboBox)prompts.get(attr);
            tok.setIfop(box.getSelectedIndex());

            attr = "ifvalue";
            text = (JTextField)prompts.get(attr);
            tok.setIfvalue(nullprop(text.getText()));
          }
        }
        else {
          throw new IllegalStateException("Unimplemented attribute '" + 
                                          attr + "'");
        }
      }
    }
    catch (Exception e) {
      alertError("ERROR", e);
    }

    // The row is refreshed whether or not applying the values failed, so the list shows the
    // token's current state.
    DefaultListModel model = (DefaultListModel)scriptList_.getModel();
    model.set(selected, tok.toString());
  }

  /**
   * Blank input means no color and returns null. Other text must parse with Color.decode, which
   * reads an integer in decimal, 0x or # hex, or leading-0 octal; the trimmed text itself is
   * returned, so "#ff0000" is stored as typed and "red" throws IllegalArgumentException.
   */
  private String colorprop(String value)
  {
    value = value.trim();
    if (value.length() == 0) {
      return null;
    }
    try {
      Color.decode(value);
      return value;
    }
    catch (NumberFormatException e) {
      throw new IllegalArgumentException
        ("Cannot convert '" + value + "' to color.");
    }
  }

  /**
   * Trims the value and turns blank input into null; any other text is returned trimmed, with no
   * further check.
   */
  private String nullprop(String value)
  {
    value = value.trim();
    if (value.length() == 0) {
      return null;
    }
    // FIXME: Check this for validity.
    return value;
  }
  
  /**
   * Blank input becomes null; other text must parse as an int and is returned trimmed, so " 7 "
   * gives "7", while "1.5" or "99999999999" throws IllegalArgumentException.
   */
  private String numprop(String value)
  {
    value = value.trim();
    if (value.length() == 0) {
      return null;
    }
    try {
      Integer.parseInt(value);
      return value;
    }
    catch (NumberFormatException e) {
      throw new IllegalArgumentException
        ("Cannot convert '" + value + "' to number.");
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////

  private HashMap<String,JButton> buttons_ = new HashMap<String,JButton>();
  /**
   * Starts as an empty scroll and is replaced by New and Load; the page, command and save handlers
   * all read it.
   */
  private Scroll scroll_ = new Scroll();
  private JLabel countLabel_;
  private ArrayList<Token> scriptTokens_;  // Only defined while page/command is open in editor.
  private JList scriptList_;  // Only defined while page/command is open in editor.

}
