/*
 * Runs a text adventure held in a parsed scroll of pages, driving a client frame through a
 * read-evaluate-print loop. main builds the game, which loads an adventure or a saved game, and
 * then run() repeats four steps: evaluate the current page when one has been newly set, list the
 * lettered choices, show any pending map, and read one input line. Evaluation works on shared
 * state: a string variable table, per-page score bookkeeping, maps, and two parallel choice lists.
 * setPage only marks a page for evaluation, and the loop evaluates it on its next pass. A
 * GameOverException ends a game and returns control to main, which offers to load another game or
 * exits. Saving writes the whole session to a gzip object stream, which loadSaved reads back field
 * by field in the same order.
 */
package mdh.gamescroll;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import mdh.leastxml.XMLException;

/**
 * Main class for runnable GameScroll.
 */
public class GameScroll
{
	//////////////////////////////////////////////////////////////////////////
	// Private data
	//////////////////////////////////////////////////////////////////////////
	
	private static final boolean	DEBUG		= false;
	
	/**
	 * Shown in the welcome banner and, through showTitle, in the window title.
	 */
	public static final String		TITLE		= "GameScroll";
	public static final String		VERSION		= "0.7.1";
	public static final String		COPYRIGHT	=
		"Copyright \u00a9 2002-2005 by Jane Doe &lt;<a href='mailto:author@mail.example?Subject=GameScroll%20feedback'>author@mail.example</a>&gt;";
	public static final String		HELPTEXT	=
		"<p style='color: blue'><img src='file:images/help.png' width='16' height='16' /> <a href='#help'>Type 'help' for instructions.</a></p>\n";
	/**
	 * loadGame picks the loader by these suffixes, and selectLoadFilename lists only files that
	 * end in one of them.
	 */
	public static final String		GS_EXT		= ".gs.xml";
	public static final String		SAV_EXT		= ".sav";
	public static final String		USAGE		= "Usage: GameScroll ADVENTUREFILE";
	
	/**
	 * Stays null until the constructor creates it after parseArgs, so println checks it before
	 * use.
	 */
	private ClientFrame				frame_;				///< client frame
	private String					filename_;			///< load filename
	
	private Scroll					scroll_;			///< gamescroll
	
	/**
	 * Keys are the pages that have already paid out a score, so addScore grants at most once per
	 * page.
	 */
	private HashMap					scorePages_		= new HashMap();	///< set of pages which provide score
	private int						score_;				///< current score
	private int						turn_;				///< turn number
	
	/**
	 * Maps variable names to string values; numbers are stored as decimal strings and reparsed
	 * with atoi when used.
	 */
	private HashMap					vars_			= new HashMap();
	/**
	 * Maps a map id to its Map, created on first reference by evalMap or evalMapAt.
	 */
	private HashMap					maps_			= new HashMap();
	
	private Page					page_;				///< current page
	/**
	 * Set by setPage and cleared by eval(), so a page's tokens run once per visit, on the loop
	 * pass after the page is chosen.
	 */
	private boolean					eval_;				///< do we need to run eval()?
	private boolean					showChoices_;		///< do we need to show choices
	/**
	 * Id of the map that run() must display on its next pass; run() resets it to null once the map
	 * is shown.
	 */
	private String					showMap_;			///< map to show
	private int						showMapAtX_, showMapAtY_; ///< at position
	
	/**
	 * Parallel to choiceText_: the entry at index i is the target page of the choice with key
	 * getKeyForIndex(i).
	 */
	private ArrayList				choiceHref_		= new ArrayList();
	private ArrayList				choiceText_		= new ArrayList();
	
	/**
	 * Seeded from the clock, so dice rolls differ from run to run.
	 */
	private Random					rnd_			= new Random(System.currentTimeMillis());
		
	//////////////////////////////////////////////////////////////////////////
	// Private functions
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Parse integer string, return Integer.MIN_VALUE on error.
	 */ 
	public static int atoi(String s)
	{
		// Integer.MIN_VALUE is the failure marker that every caller tests for.
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return Integer.MIN_VALUE;
		}
	}
	
	/**
	 * Main runner.
	 *
	 * <p>
	 * Parses parameters, loads first page, and repeatedly calls run().
	 */
	public static void main(String[] args)
	{
		// A bad command line throws from the constructor before any frame exists, so the usage
		// message propagates out of main.
		GameScroll gs = new GameScroll(args);
		
		// run and restore game
		for (;;)
		{
			// page_ is null when the last load failed; its message is shown already.
			if (gs.page_ != null) gs.run();
			
			gs.println("<hr />\n<h2>Load or restore a game?</h2>\n");
			// doLoad leaves filename_ null on cancel, because run() or a failed load cleared it.
			try
			{
				gs.doLoad();
			}
			catch (GameOverException e)
			{
				// As in run(): the message is shown and the failed game released, then the
				// prompt comes again.
				gs.println(e.getMessage());
				gs.page_ = null;
				gs.filename_ = null;
				gs.showTitle("");
				continue;
			}
			
			if (gs.filename_ == null) System.exit(0);
		}
	}
	
	/**
	 * Loads the game given on the command line, or asks for one when there is none; cancelling at
	 * that point exits the program.
	 */
	public GameScroll(String[] args)
	{
		// Arguments are parsed before the frame is built, so a usage error never opens a window.
		parseArgs(args);
		frame_ = new ClientFrame(this);
		
		println("<h1>" + TITLE + " v" + VERSION + "</h1>\n<h4>" + COPYRIGHT + "</h4>\n");
		if (filename_ == null)
		{
			filename_ = selectLoadFilename();
			if (filename_ == null) System.exit(0);
		}
		try
		{
			loadGame();
		}
		catch (GameOverException e)
		{
			// A file that fails to load ends the game before it starts, as in run(); main then asks
			// for another.
			println(e.getMessage());
			page_ = null;
			filename_ = null;
			showTitle("");
		}
	}
	
	/**
	 * Accepts at most one argument, the file to load; any argument starting with '-' or a second
	 * file name raises the usage message.
	 */
	private void parseArgs(String[] args)
	{
		for (int i=0; i<args.length; i++)
		{
			String arg = args[i];
			if (arg.startsWith("-")) throw new GameOverException(USAGE);
			else if (filename_ != null) throw new GameOverException(USAGE);
			else filename_ = arg;
		}
	}
	
	/**
	 * Appends to both lists together to keep them index-aligned, and flags the list to be shown
	 * again.
	 */
	private void addChoice(String href, String text)
	{
		choiceHref_.add(href);
		choiceText_.add(text);
		showChoices_ = true;
	}
	
	/**
	 * Grants the score only on the first SCORE token evaluated while a given page is current. For
	 * example, a page worth 10 that is visited twice adds 10 in total, and the SCORE variable is
	 * kept in step with score_.
	 */
	private void addScore(int score)
	{
		if (!scorePages_.containsKey(page_))
		{
			score_ += score;
			setVar("SCORE", score_);
			scorePages_.put(page_, Boolean.TRUE);
		}
	}
	
	/**
	 * Sets showChoices_ as well, so even an emptied list is printed on the next pass.
	 */
	private void clearChoices()
	{
		choiceHref_.clear();
		choiceText_.clear();
		showChoices_ = true;
	}
	
	private int countChoices()
	{
		return choiceHref_.size();
	}
	
	/**
	 * Only a key that maps to a listed choice costs a turn. TURN is updated before setPage, so the
	 * new page already sees the new turn number; any other key prints a hint and leaves the game
	 * unchanged.
	 */
	private void doChoice(String response)
	{
		if (page_ == null) return; // ignore choices in main menu
		
		int i = getIndexForKey(response);
		if (i < 0 || i >= countChoices())
		{
			showWhat();
			return;
		}
		
		String href = getChoiceHref(i);
		turn_++;
		setVar("TURN", turn_);
		setPage(href);
	}
	
	/**
	 * Lists the built-in commands first and then each command the scroll defines, in the scroll's
	 * listing order, with the command's description.
	 */
	private void doHelp()
	{
		StringBuffer sb = new StringBuffer(1024);
		sb.append("<table style='color: blue'>\n");
		sb.append("<tr><th align='left'>a-z</th>\t<td>Choose option</td></tr>\n");
		sb.append("<tr><th align='left'><a href='#help'>help</a></th>\t<td>Show this menu</td></tr>\n");
		sb.append("<tr><th align='left'><a href='#load'>load</a></th>\t<td>Load a new adventure or a saved game</td></tr>\n");
		sb.append("<tr><th align='left'><a href='#quit'>quit</a></th>\t<td>Quit the game</td></tr>\n");
		sb.append("<tr><th align='left'><a href='#save'>save</a></th>\t<td>Save current game (only in allowed rooms)</td></tr>\n");
		sb.append("<tr><th align='left'><a href='#score'>score</a></th>\t<td>Display your score and character sheet</td></tr>\n");
		
		for (Iterator<String> it=scroll_.listCommands(); it.hasNext(); )
		{
			String key = it.next();
			Command cmd = scroll_.getCommand(key);
			sb.append("<tr><th align='left'><a href='#");
			sb.append(key).append("'>");
			sb.append(key).append("</a></th>\t<td>");
			sb.append(cmd.getDesc()).append("</td></tr>\n");
		}
		
		sb.append("</table>\n");
		println(sb.toString());
	}
	
	/**
	 * Cancelling keeps the current filename_ and game untouched. Otherwise loadGame replaces the
	 * whole session, and run() goes on with the new game.
	 */
	private void doLoad()
	{
		String s = selectLoadFilename();
		if (s == null) return;
		filename_ = s;
		
		loadGame();
	}
	
	/**
	 * Does nothing in the main menu. It passes a null message, so run() prints nothing beyond the
	 * quit banner and the score.
	 */
	private void doQuit()
	{
		if (page_ == null) return;
		println("<h2>*** You have quit. ***</h2>\n");
		showScore();
		throw new GameOverException(null);
	}
	
	/**
	 * Saving is offered only while a page is current and that page allows saving.
	 */
	private void doSave()
	{
		if (page_ == null)
		{
			println("<p>It's a little late for that.</p>\n");
			return;
		}
		else if (!page_.getSave())
		{
			println("<p>You cannot save here.</p>\n");
			return;
		}
		
		// save to filename
		println("<p>Save to filename?</p>\n");
		
		frame_.setInputColor(Color.yellow);
		String savename = frame_.readLine().trim();
		frame_.setInputColor(Color.white);
		
		if (savename.length() == 0)
		{
			println("<p>Not saved.</p>\n");
			return;
		}
		// Ensures the result ends in SAV_EXT so that loadGame will later route the file to
		// loadSaved.
		if (!savename.endsWith(SAV_EXT)) savename = savename + SAV_EXT;
		
		File file = new File(savename);
		if (file.exists())
		{
			// already exists, overwrite
			println("<p>" + savename + " exists, overwrite it (y/[N])?</p>\n");
			frame_.setInputColor(Color.yellow);
			String yesno = frame_.readLine();
			frame_.setInputColor(Color.white);
			// Only an exact lowercase "y" overwrites the file; any other answer, including an
			// empty one, cancels the save.
			if (!yesno.equals("y")) return;
		}
		
		ObjectOutputStream out = null;
		try
		{
			// Primitive fields are autoboxed to Integer and Boolean here, and loadSaved unboxes
			// them with matching casts. The write order below must match its read order exactly.
			out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)));
			// filename_ names the adventure file even after a restore, because loadSaved switches
			// it back to the name stored here.
			out.writeObject(filename_);
			out.writeObject(scroll_);
			out.writeObject(scorePages_);
			out.writeObject(score_);
			out.writeObject(turn_);
			out.writeObject(vars_);
			out.writeObject(maps_);
			out.writeObject(page_);
			out.writeObject(eval_);
			out.writeObject(showChoices_);
			out.writeObject(showMap_);
			out.writeObject(showMapAtX_);
			out.writeObject(showMapAtY_);
			out.writeObject(choiceHref_);
			out.writeObject(choiceText_);
			// Stores the transcript text so that a restore can print the story so far.
			out.writeObject(frame_.getText());
			
			println("<p>Saved.</p>\n");
		}
		catch (IOException e)
		{
			frame_.printlnError(e);
		}
		finally
		{
			// Closing in finally also flushes the gzip trailer; a failure on close is only logged.
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				out = null;
			}
		}
	}

	/**
	 * Evaluates the current page once. It clears both flags first, then prints a rule and starts a
	 * fresh choice list, which clearChoices flags for display.
	 */
	private void eval()
	{
		eval_ = false;
		showChoices_ = false;
		
		if (page_ == null) return;
		
		println("<hr>\n");
		clearChoices();
		eval(page_);
	}
	
	/**
	 * Runs each token of a page, called script or command in order. Tokens whose if-condition
	 * fails are skipped, and ${VAR} references in the text are expanded before dispatch. END
	 * leaves only this script, so a CALL resumes in its caller.
	 */
	private void eval(Script page)
	{
		for (int i=0, len=page.countTokens(); i<len; i++)
		{
			Token tok = page.token(i);
			
			if (!evalIf(tok)) continue;
			
			String text = tok.text();
			
			// replace text variables
			text = replaceVars(text);
			
			switch (tok.cmd())
			{
				case Token.TEXT:
				{
					evalText(text);
				}
				break;
				
				case Token.CHOICE:
				{
					evalChoice(tok, text.trim());
				}
				break;
				
				case Token.CALL:
				{
					evalCall(tok, text);
				}
				break;
				
				case Token.GAMEOVER:
				{
					// run() would never reach its map step after the throw below, so a pending map
					// is shown here before the score.
					println("<h2>*** GAME OVER ***</h2>\n");
					if (showMap_ != null)
					{
						frame_.showMap((Map)maps_.get(showMap_));
						frame_.setMapAt(showMapAtX_, showMapAtY_);
						showMap_ = null;
					}
					showScore();
					throw new GameOverException(null);
				}
				
				case Token.SCORE:
				{
					evalScore(tok);
				}
				break;
				
				case Token.SET:
				{
					evalSet(tok, text);
				}
				break;
				
				case Token.IMAGE:
				{
					evalImage(tok);
				}
				break;
				
				case Token.SOUND:
				{
					evalSound(tok);
				}
				break;
				
				case Token.RND: // random
				{
					evalRandom(tok, text);
				}
				break;
				
				case Token.INPUT:
				{
					evalInput(tok, text);
				}
				break;
				
				case Token.CLEAR: // clear choices
				{
					// Drops choices gathered so far on this page; choices added by later tokens
					// still appear.
					clearChoices();
				}
				break;
				
				case Token.MAP:
				{
					evalMap(tok, text);
				}
				break;
				
				case Token.MAPAT: // map position
				{
					evalMapAt(tok, text);
				}
				break;
				
				case Token.COMMENT:
				{
					// ignored here
				}
				break;
				
				case Token.END: // return
				{
					return;
				}
				
				case Token.ADD:
				case Token.SUB:
				case Token.MUL:
				case Token.DIV:
				case Token.MOD:
				case Token.INDEXOF:
				case Token.LEFT:
				case Token.RIGHT:
				case Token.LEN:
				case Token.LOWER:
				case Token.UPPER:
				{
					// Arithmetic, search and string functions share one handler that updates the
					// variable named in the token.
					evalFunction(tok.cmd(), tok, text);
				}
				break;
				
				default:
					throw new IllegalStateException("Unknown token in page " + page.id() + ": " + tok);
			}
		}
	}
	
	/**
	 * Evaluates another page inline, as a subroutine of the current one, using the same variables
	 * and choice list; the href may itself contain ${VAR} references.
	 */
	private void evalCall(Token tok, String text)
	{
		String href = replaceVars(tok.props().getProperty("href"));
		if (href == null)
			throw new IllegalArgumentException("Missing call href in page " + page_.id() + ": " + tok);
		
		Page p = scroll_.getPage(href);
		if (p == null)
			throw new IllegalStateException("Unknown call page " + href + " in page " + page_.id() + ": " + tok);
		
		eval(p);
	}
	
	/**
	 * Collects a choice for display; the trimmed text is the label and the expanded href is the
	 * page to go to.
	 */
	private void evalChoice(Token tok, String text)
	{
		String href = replaceVars(tok.props().getProperty("href"));
		if (href == null)
			throw new IllegalArgumentException("Missing choice href in page " + page_.id() + ": " + tok);
		
		addChoice(href, text);
	}
	
	/**
	 * Returns whether a token's condition holds. Values that both parse as integers compare
	 * numerically, and all others compare as strings. For example, "10" against "9" gives 1, so GT
	 * is true, while "abc" against "9" uses String.compareTo. An unset variable counts as an empty
	 * string.
	 */
	private boolean evalIf(Token tok)
	{
		// check "if" conditions
		String ifvar = replaceVars(tok.ifvar());
		if (ifvar == null) return true; // no if test, accept item
		
		String varvalue = getVar(ifvar);
		if (varvalue == null) varvalue = ""; // unset variable to represent empty string
		int varivalue = atoi(varvalue);
		
		String ifvalue = replaceVars(tok.ifvalue());
		// For example, "0" and "" fail this test, while "abc" passes because atoi returns
		// MIN_VALUE, not 0.
		if (ifvalue == null) // var-only test, accept if var is non-empty and non-zero
			return (varvalue.length() != 0) && varivalue != 0;
		
		int ifivalue = atoi(ifvalue);
		int cmp;
		
		if (varivalue != Integer.MIN_VALUE && ifivalue != Integer.MIN_VALUE)
			cmp = varivalue - ifivalue;
		else
			cmp = varvalue.compareTo(ifvalue);
		
		// test condition
		switch (tok.ifop())
		{
			case Token.IFOP_EQ:
				return cmp == 0;
			
			case Token.IFOP_NE:
				return cmp != 0;
			
			case Token.IFOP_LT:
				return cmp < 0;
			
			case Token.IFOP_LE:
				return cmp <= 0;
			
			case Token.IFOP_GE:
				return cmp >= 0;
			
			case Token.IFOP_GT:
				return cmp > 0;
			
			case Token.IFOP_RANGE:
				// reparse values as integers
				if (varivalue == Integer.MIN_VALUE)
					throw new IllegalArgumentException("Cannot compare non-integer value '" + varvalue + "' to range '" + ifvalue + "' in page " + page_.id() + ": " + tok);
				
				// An absent ".." (-1) or a leading one is rejected here. An empty upper bound, as
				// in "3..", passes this test but fails in parseInt and is reported as non-integer.
				int dots = ifvalue.indexOf("..");
				if (dots < 1 || dots > ifvalue.length() - 2)
					throw new IllegalArgumentException("Invalid range '" + ifvalue + "' in page " + page_.id() + ": " + tok);
				try
				{
					int lo = Integer.parseInt(ifvalue.substring(0, dots));
					int hi = Integer.parseInt(ifvalue.substring(dots + 2));
					if (lo > hi) throw new IllegalArgumentException("Backwards range '" + ifvalue + "' in page " + page_.id() + ": " + tok);
					// Both bounds are inclusive, so "3..7" accepts 3, 7 and every value in
					// between.
					return varivalue >= lo && varivalue <= hi;
				}
				catch (NumberFormatException e)
				{
					throw new IllegalArgumentException("Non-integer range '" + ifvalue + "' in page " + page_.id() + ": " + tok);
				}
			
			default:
				throw new IllegalStateException("Unknown ifop in page " + page_.id() + ": " + tok);
		}
	}
	
	/**
	 * Shows an image in the frame; the source may contain ${VAR} references, and a name containing
	 * a backslash is rejected.
	 */
	private void evalImage(Token tok)
	{
		Properties props = tok.props();
		String filename = replaceVars(props.getProperty("src"));
		if (filename == null)
			throw new IllegalArgumentException("Missing image file in page " + page_.id() + ": " + tok);
		if (filename.indexOf('\\') >= 0)
			throw new IllegalArgumentException("Illegal backslash in sound src in page " + page_.id() + ": " + tok);
		
		frame_.setPicture(filename);
	}
	
	/**
	 * Prints the token text as a prompt, then blocks until the player types a line. The line is
	 * stored unchanged, so it may be empty.
	 */
	private void evalInput(Token tok, String text)
	{
		Properties props = tok.props();
		String varname = replaceVars(props.getProperty("var"));
		validateVarname(varname, tok);
		
		// ask prompt
		println(text);
		
		// read line and set var
		frame_.setInputColor(Color.yellow);
		String s = frame_.readLine();
		frame_.setInputColor(Color.white);
		
		setVar(varname, s);
	}
	
	/**
	 * Writes one cell of a map, creating the map on its first use, and queues the map for display
	 * by run().
	 */
	private void evalMap(Token tok, String text)
	{
		Properties props = tok.props();
		String mapid = replaceVars(props.getProperty("id"));
		int x = atoi(replaceVars(props.getProperty("x")));
		int y = atoi(replaceVars(props.getProperty("y")));
		if (mapid == null || x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
			throw new IllegalArgumentException("Illegal map coordinates in page " + page_.id() + ": " + tok);
		
		String tile = replaceVars(props.getProperty("tile"));
		
		String colortext = replaceVars(props.getProperty("color"));
		int color;
		if (colortext == null)
			color = Map.DEFAULT_COLOR;
		else
		{
			color = -1;
			// Only the "#RRGGBB" form is accepted. For example, "#ff0000" parses to 0xFF0000
			// (16711680), while a non-hex digit or a wrong length leaves -1 and is reported as
			// illegal.
			if (colortext.startsWith("#") && colortext.length() == 7)
			{
				try
				{
					color = Integer.parseInt(colortext.substring(1), 16);
				}
				catch (NumberFormatException e)
				{
					color = -1;
				}
			}
			if (color < 0)
				throw new IllegalArgumentException("Illegal color in page " + page_.id() + ": " + tok);
		}
		
		Map map = (Map)maps_.get(mapid);
		if (map == null)
		{
			map = new Map(mapid);
			maps_.put(mapid, map);
		}
		
		// The tile is changed only when the token names one; otherwise the cell keeps its current
		// tile.
		if (tile != null) map.setTile(x, y, tile);
		
		// Empty text removes the cell's label, and in that case the color is not applied.
		if (text.length() == 0)
		{
			map.setText(x, y, null);
		}
		else
		{
			map.setColor(x, y, color);
			map.setText(x, y, text);
		}
		
		showMap_ = mapid;
	}
	
	/**
	 * Records the position to mark on a map; run() applies it together with the map, creating the
	 * map empty if it is new.
	 */
	private void evalMapAt(Token tok, String text)
	{
		Properties props = tok.props();
		String mapid = replaceVars(props.getProperty("id"));
		int x = atoi(replaceVars(props.getProperty("x")));
		int y = atoi(replaceVars(props.getProperty("y")));
		if (mapid == null || x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
			throw new IllegalArgumentException("Illegal map coordinates in page " + page_.id() + ": " + tok);
		
		Map map = (Map)maps_.get(mapid);
		if (map == null)
		{
			map = new Map(mapid);
			maps_.put(mapid, map);
		}
		
		showMap_ = mapid;
		showMapAtX_ = x;
		showMapAtY_ = y;
	}
	
	/**
	 * Rolls n dice with `sides` sides each and stores the sum; n defaults to 1. For example, n=2
	 * with text 6 gives a value from 2 to 12. An n of 0 or below stores 0, and a sides value of 0
	 * or below makes nextInt throw, which run() reports.
	 */
	private void evalRandom(Token tok, String text)
	{
		Properties props = tok.props();
		String varname = replaceVars(props.getProperty("var"));
		validateVarname(varname, tok);
		
		String ntext = replaceVars(props.getProperty("n", "1"));
		int n = atoi(ntext);
		if (n == Integer.MIN_VALUE)
			throw new IllegalArgumentException("Expected integer n value in page " + page_.id() + ": " + tok);
		
		int sides = atoi(text);
		if (sides == Integer.MIN_VALUE)
			throw new IllegalArgumentException("Expected integer text value in page " + page_.id() + ": " + tok);
		
		int total = 0;
		for (int d=0; d<n; d++) total += rnd_.nextInt(sides) + 1;
		
		setVar(varname, total);
	}
	
	/**
	 * Plays a sound file; it loops only when the loop attribute is exactly "true".
	 */
	private void evalSound(Token tok)
	{
		Properties props = tok.props();
		String filename = replaceVars(props.getProperty("src"));
		if (filename == null)
			throw new IllegalArgumentException("Missing sound src in page " + page_.id() + ": " + tok);
		if (filename.indexOf('\\') >= 0)
			throw new IllegalArgumentException("Illegal backslash in sound src in page " + page_.id() + ": " + tok);
		
		boolean loop = props.getProperty("loop", "false").equals("true");
		
		frame_.playSound(filename, loop);
	}
	
	/**
	 * The value may be negative or taken from a variable; addScore decides whether this page still
	 * pays out.
	 */
	private void evalScore(Token tok)
	{
		String value = replaceVars(tok.props().getProperty("value"));
		int n = atoi(value);
		if (n == Integer.MIN_VALUE)
			throw new IllegalArgumentException("Illegal score value in page " + page_.id() + ": " + tok);
		
		addScore(n);
	}
	
	/**
	 * Stores the expanded token text under the named variable; the system variables are refused by
	 * validateVarname.
	 */
	private void evalSet(Token tok, String text)
	{
		String varname = replaceVars(tok.props().getProperty("var"));
		validateVarname(varname, tok);
		setVar(varname, text);
	}
	
	/**
	 * Applies one function to a variable and stores the result back in it, with the expanded token
	 * text as the operand. Every command code up to Token.MOD is treated as arithmetic and needs
	 * both values to be integers.
	 */
	private void evalFunction(int cmd, Token tok, String text)
	{
		String varname = replaceVars(tok.props().getProperty("var"));
		validateVarname(varname, tok);
		
		String varvalue = getVar(varname);
		if (varvalue == null) varvalue = "";
		int varivalue = atoi(varvalue);
		int textivalue = atoi(text);
		
		// reparse integer
		try
		{
			textivalue = Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			textivalue = Integer.MIN_VALUE;
		}
		
		String value;
		
		// Arithmetic needs two integers; an unset or non-numeric operand is an error, not a value.
		if (cmd <= Token.MOD && (varivalue == Integer.MIN_VALUE || textivalue == Integer.MIN_VALUE))
			throw new IllegalArgumentException("Expected integer values in page " + page_.id() + ": " + tok);
		
		switch (cmd)
		{
			case Token.ADD:
				value = String.valueOf(varivalue + textivalue);
				break;
			
			case Token.SUB:
				value = String.valueOf(varivalue - textivalue);
				break;
			
			case Token.MUL:
				value = String.valueOf(varivalue * textivalue);
				break;
			
			case Token.DIV:
				// A zero divisor throws ArithmeticException here, which run() prints as an error
				// before it continues.
				value = String.valueOf(varivalue / textivalue);
				break;
			
			case Token.MOD:
				value = String.valueOf(varivalue % textivalue);
				break;
			
			// For example, with var "hello" and text "l", indexOf gives 2, so 3 is stored.
			case Token.INDEXOF: // 1-based index of text, 0 if absent
				value = String.valueOf(varvalue.indexOf(text) + 1);
				break;
			
			// A count outside 0..length is clamped. For example, "hello" with 3 gives "hel", with
			// 9 gives "hello", and a non-numeric count becomes MIN_VALUE, is clamped to 0, and
			// gives "".
			case Token.LEFT:
				if (textivalue < 0) textivalue = 0;
				if (textivalue > varvalue.length()) textivalue = varvalue.length();
				value = varvalue.substring(0, textivalue);
				break;
			
			// Uses the same clamping as LEFT: "hello" with 3 gives "llo".
			case Token.RIGHT:
				if (textivalue < 0) textivalue = 0;
				if (textivalue > varvalue.length()) textivalue = varvalue.length();
				value = varvalue.substring(varvalue.length() - textivalue);
				break;
			
			// Measures the token's own text after expansion, so text "${NAME}" with NAME = "Bob"
			// stores 3.
			case Token.LEN:
				value = String.valueOf(text.length());
				break;
			case Token.LOWER:
				value = varvalue.toLowerCase();
				break;
			case Token.UPPER:
				value = varvalue.toUpperCase();
				break;
			
			default:
				throw new IllegalArgumentException("Unknown function " + cmd + " in page " + page_.id() + ": " + tok);
		}
		
		setVar(varname, value);
	}

	private void evalText(String text)
	{
		println(text);
	}

	private String getChoiceHref(int i)
	{
		return (String)choiceHref_.get(i);
	}
	
	private String getChoiceText(int i)
	{
		return (String)choiceText_.get(i);
	}
	
	/**
	 * Inverse of getKeyForIndex: "a".."z" map to 0..25 and two letters map to 26 + first*26 +
	 * second, for example "ab" gives 27 and "zz" gives 701. Anything else returns -1.
	 */
	private int getIndexForKey(String s)
	{
		if (s.length() == 1)
		{
			int ones = s.charAt(0) - 'a';
			if (ones < 0 || ones >= 26) return -1;
			
			return ones;
		}
		else if (s.length() == 2)
		{
			int tens = s.charAt(0) - 'a';
			int ones = s.charAt(1) - 'a';
			if (tens < 0 || tens >= 26 || ones < 0 || ones >= 26) return -1;
			
			return tens * 26 + ones + 26;
		}
		else return -1;
	}
	
	/**
	 * "a".."z" for 0..25; from 26 the index is offset by 26 and split into two base-26 letters, so
	 * 27 becomes "ab".
	 */
	private String getKeyForIndex(int i)
	{
		if (i < 26)
		{
			return String.valueOf((char)('a' + i));
		}
		else
		{
			char tens = (char)('a' + (i - 26) / 26);
			char ones = (char)('a' + (i - 26) % 26);
			return tens + "" + ones;
		}
	}
	
	private String getVar(String varname)
	{
		return (String)vars_.get(varname);
	}
	
	/**
	 * Resets every session field, then loads the chosen file. PAGE, SCORE and TURN are seeded
	 * before loading, so a fresh adventure starts with them set, while a restore replaces the
	 * whole table.
	 */
	private void loadGame()
	{
		// clear session
		showTitle("");
		scorePages_.clear();
		score_ = 0;
		turn_ = 0;
		vars_.clear();
		setVar("PAGE", "");
		setVar("SCORE", 0);
		setVar("TURN", 0);
		maps_.clear();
		// Maps from the previous game would otherwise stay on screen.
		frame_.hideMaps();
		page_ = null;
		eval_ = false;
		clearChoices();
		
		// load filename
		if (filename_.endsWith(GS_EXT))
		{
			loadXML();
		}
		else if (filename_.endsWith(SAV_EXT))
		{
			loadSaved();
		}
		else throw new IllegalArgumentException("Filename must end in " + GS_EXT + " or " + SAV_EXT);
		
		// rebuild toolbar
		frame_.resetToolbar();
		for (Iterator<String> it=scroll_.listCommands(); it.hasNext(); )
			frame_.addToolbar(it.next());
	}
	
	/**
	 * Parses the adventure and enters its "start" page; if that page is absent, setPage ends the
	 * game. Every failure is turned into a GameOverException, using the XML message or, for other
	 * exceptions, toString, which names the exception class.
	 */
	private void loadXML()
	{
		try
		{
			scroll_ = new Scroll(filename_);
			println("<p>Loaded " + filename_ + ".</p>\n");
			doHelp();
			setPage("start");
		}
		catch (XMLException e)
		{
			e.printStackTrace();
			throw new GameOverException(e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new GameOverException(e.toString());
		}
	}
	
	/**
	 * Restores a session written by doSave, reading fields in the same order and casting each one
	 * back. Classes in the stream are screened by isSavedGameClass before they are resolved, and
	 * any read or cast failure is reported as a GameOverException.
	 */
	private void loadSaved()
	{
		ObjectInputStream in = null;
		try
		{
			in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename_)))
			{
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if (!isSavedGameClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in saved game");
					return super.resolveClass(desc);
				}
			};
			String xmlFilename = (String)in.readObject();
			scroll_ = (Scroll)in.readObject();
			scorePages_ = (HashMap)in.readObject();
			score_ = ((Integer)in.readObject()).intValue();
			turn_ = ((Integer)in.readObject()).intValue();
			vars_ = (HashMap)in.readObject();
			maps_ = (HashMap)in.readObject();
			page_ = (Page)in.readObject();
			eval_ = ((Boolean)in.readObject()).booleanValue();
			showChoices_ = ((Boolean)in.readObject()).booleanValue();
			showMap_ = (String)in.readObject();
			showMapAtX_ = ((Integer)in.readObject()).intValue();
			showMapAtY_ = ((Integer)in.readObject()).intValue();
			choiceHref_ = (ArrayList)in.readObject();
			choiceText_ = (ArrayList)in.readObject();
			String text = (String)in.readObject();
			
			// Reprints the saved transcript between rules so that the player sees where the game
			// stopped.
			println("<hr>\n" + text + "<hr>\n");
			println("<p>Loaded " + filename_ + ".</p>\n" + HELPTEXT);
			// Switched only after the message above, which names the .sav file; from here on the
			// title and later saves refer to the adventure file.
			filename_ = xmlFilename;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new GameOverException(e.toString());
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			throw new GameOverException(e.toString());
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				in = null;
			}
		}
	}

	/**
	 * Return true if the class may appear in a saved game: the program's own
	 * classes and the core java.lang / java.util types, or arrays of them.
	 */
	private static boolean isSavedGameClass(String name)
	{
		// Array names are stripped of their "[" prefixes: primitive element types are allowed, and
		// object elements have their "L...;" wrapper removed before the checks below.
		if (name.startsWith("["))
		{
			while (name.startsWith("[")) name = name.substring(1);
			if (!name.startsWith("L")) return true; // primitive array
			if (!name.endsWith(";")) return false;
			name = name.substring(1, name.length() - 1);
		}
		// Classes in the program's own mdh packages are accepted.
		if (name.startsWith("mdh.")) return true;
		// Only direct members pass. "java.lang." and "java.util." are 10 characters long, so
		// "java.util.HashMap" has no dot from index 10 on and passes, while
		// "java.util.zip.ZipEntry" has one at 13 and is rejected.
		if (name.startsWith("java.lang.") || name.startsWith("java.util."))
			return name.indexOf('.', 10) < 0;
		return false;
	}

	/**
	 * Output before the frame exists is dropped.
	 */
	private void println(String s)
	{
		if (frame_ != null) frame_.println(s);
	}
	
	/**
	 * Replace ${VAR} substrings with variable values.
	 * Throw IllegalArgumentException on unclosed ${, which can only be ended by }.
	 * Return partial undefined ${VAR} text for undefined variables.
	 */
	private String replaceVars(String text)
	{
		// Expands each ${NAME}. For example, "Hi ${NAME}!" with NAME = "Bob" gives "Hi Bob!", and
		// an unset NAME gives "Hi ${UNDEFINED NAME}!". Text without "${" is returned unchanged.
		// Values are inserted as they are and are not expanded again.
		if (text == null) return null;
		
		int i = text.indexOf("${");
		if (i < 0) return text;
		
		StringBuffer sb = new StringBuffer(text.length());
		sb.append(text.substring(0, i));
		for (;;)
		{
			// find matching }
			int end = text.indexOf('}', i);
			if (end < 0) throw new IllegalArgumentException("Illegal text var in page " + page_.id() + ": " + text);
			
			String varname = text.substring(i + 2, end);
			String value = getVar(varname);
			if (value != null)
				sb.append(value);
			else
				sb.append("${UNDEFINED ").append(varname).append('}');
			
			// find next ${, or finish
			i = text.indexOf("${", end + 1);
			if (i < 0)
			{
				sb.append(text.substring(end + 1));
				return sb.toString();
			}
			else
				sb.append(text.substring(end + 1, i));
		}
	}
	
	/**
	 * Run GameScroll until quit.
	 *
	 * <p>
	 * Reacts to user input and executes commands.
	 */
	public void run()
	{
		// Loops until a GameOverException, which releases the game and returns to main. Any other
		// exception is printed and the loop continues with the same game.
		for (;;)
		{
			try
			{
				// Runs the page at most once per visit, then shows choices and any queued map, in
				// that order, before blocking for input.
				if (eval_) eval();
				if (showChoices_) showChoices();
				if (showMap_ != null)
				{
					frame_.showMap((Map)maps_.get(showMap_));
					frame_.setMapAt(showMapAtX_, showMapAtY_);
					showMap_ = null;
				}
				
				String response = frame_.readLine();
				if (response.length() == 0) continue; // ignore empty input
				
				// Built-in words are matched first, then the scroll's own commands, and only then
				// choice keys; a scroll command or choice key that matches a built-in word is
				// therefore never reached.
				if (response.equals("help") || response.equals("?"))
				{
					doHelp();
				}
				else if (response.equals("load"))
				{
					doLoad();
				}
				else if (response.equals("quit"))
				{
					doQuit();
				}
				else if (response.equals("save"))
				{
					doSave();
				}
				else if (response.equals("score"))
				{
					showScore();
				}
				else if (scroll_.getCommand(response) != null)
				{
					eval(scroll_.getCommand(response));
				}
				else
				{
					doChoice(response);
				}
			}
			catch (GameOverException e)
			{
				if (e.getMessage() != null) println(e.getMessage());
				
				// release game-dependent stuff
				page_ = null;
				filename_ = null;
				showTitle("");
				
				return;
			}
			catch (Exception e)
			{
				frame_.printlnError(e);
			}
		}
	}

	/**
	 * Prints the collected choices as a lettered list and clears the flag, so the list is printed
	 * only once until it changes.
	 */
	private void showChoices()
	{
		showChoices_ = false;
		
		StringBuffer sb = new StringBuffer(256);
		sb.append("<ul>\n");
		for (int i=0, len=countChoices(); i<len; i++)
		{
			String key = getKeyForIndex(i);
			String text = getChoiceText(i);
			
			sb.append("<li>").append(key).append(") <a href='#").append(key).append("'>").append(text).append("</a></li>\n");
		}
		sb.append("</ul>\n");
		
		println(sb.toString());
	}
	
	/**
	 * Offers every .gs.xml and .sav file in the working directory, sorted by path name. It returns
	 * the bare file name, resolved against the working directory, or null on "0".
	 */
	private String selectLoadFilename()
	{
		StringBuffer sb = new StringBuffer(1024);
		sb.append("<p><b>Load from?</b></p>\n");
		
		File dir = new File(System.getProperty("user.dir"));
		File[] dirlist = dir.listFiles();
		ArrayList files = new ArrayList();
		
		// add all .gs.xml and .sav files
		for (int i=0; i<dirlist.length; i++)
		{
			File file = dirlist[i];
			String name = file.getName();
			if (file.isFile() && (name.endsWith(GS_EXT) || name.endsWith(SAV_EXT)))
				files.add(file);
		}

		// sort by filename
		Collections.sort(files);
		
		sb.append("<ul>\n<li>0) <a href='#0'>cancel</a></li>\n");
		for (int i=0, len=files.size(); i<len; i++)
		{
			// tag by .gs.xml / .sav
			File file = (File)files.get(i);
			String name = file.getName();
			
			if (name.endsWith(GS_EXT))
				name = "New Adventure: " + name.substring(0, name.length() - GS_EXT.length());
			else
				name = "Saved Game:    " + name.substring(0, name.length() - SAV_EXT.length());
			
			String key = getKeyForIndex(i);
			sb.append("<li>" + key + ") <a href='#" + key + "'>" + name + "</a></li>\n");
		}
		sb.append("</ul>\n");
		
		println(sb.toString());
		
		// read keys until a valid choice or cancel
		for (;;)
		{
			// Invalid keys are ignored silently and the loop keeps reading until a listed key or
			// "0" arrives.
			String s = frame_.readLine();
			if (s.equals("0")) return null; // cancel

			int i = getIndexForKey(s);
			if (i >= 0 && i < files.size()) return ((File)files.get(i)).getName();
		}
	}

	/**
	 * Makes a page current but defers its evaluation to run() through eval_. An unknown key first
	 * clears the picture and sounds and then ends the game; every success returns true.
	 */
	public boolean setPage(String key)
	{
		Page p = scroll_.getPage(key);
		if (p == null)
		{
			frame_.setPicture(null);
			frame_.stopSounds();
			throw new GameOverException("Unknown page '" + key + "'");
		}
		
		page_ = p;
		setVar("PAGE", key);
		eval_ = true;
		// The title shows whether saving is allowed on this page.
		showTitle(p.getSave() ? " (Save allowed)" : "");
		
		// reset page
		frame_.stopSounds();
		if (frame_.getPicture() != null) frame_.setPicture(null);
		
		return true;
	}
	
	/**
	 * Stores numbers in decimal form, since all variables are strings.
	 */
	private void setVar(String varname, int value)
	{
		vars_.put(varname, String.valueOf(value));
	}
	
	private void setVar(String varname, String value)
	{
		vars_.put(varname, value);
	}
	
	private void showTitle(String s)
	{
		// For example, with filename_ set, the title reads "GameScroll v0.7.1: adventure.gs.xml
		// (Save allowed)"; without a file, only the name and version remain.
		frame_.setTitle(TITLE + " v" + VERSION + (filename_ == null ? "" : ": " + filename_) + s);
	}
	
	/**
	 * An adventure may define its own "score" page to show scores; otherwise a fixed line reports
	 * the score and turn count.
	 */
	private void showScore()
	{
		Page page = scroll_.getPage("score");
		if (page != null)
			eval(page);
		else
			println("<p>Score: " + score_ + " in " + turn_ + " turns.</p>\n");
	}
	
	private void showWhat()
	{
		println("<p>What?</p>\n" + HELPTEXT);
	}

	/**
	 * Rejects a missing or empty name, names with braces that replaceVars could not address, and
	 * the system variables PAGE, SCORE and TURN, which only the engine may change.
	 */
	private void validateVarname(String varname, Token tok)
	{
		if (varname == null)
			throw new IllegalArgumentException("Missing var in page " + page_.id() + ": " + tok);
		
		if (varname.length() == 0 || varname.indexOf('{') >= 0 || varname.indexOf('}') >= 0)
			throw new IllegalArgumentException("Illegal var name in page " + page_.id() + ": " + tok);
		
		if (varname.equals("PAGE") || varname.equals("SCORE") || varname.equals("TURN"))
			throw new IllegalArgumentException("Cannot modify system variable " + " in page " + page_.id() + ": " + tok);
	}
}
