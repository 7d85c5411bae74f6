/*
 * Swing component that draws a Map as 32-pixel tiles with centred, outlined text labels, plus a
 * cursor image on one cell. ClientFrame puts it in a scroll pane inside the map window; setMap
 * resizes it to the map and hides the cursor, and setAt moves the cursor and scrolls the viewport
 * to centre it. Tile images are loaded from files on every paint.
 */
package mdh.gamescroll;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JViewport;

/**
 * Map viewer.
 */

public class MapView extends JComponent {
	private static final long serialVersionUID = 1963121239001797714L;
	/**
	 * Side in pixels of the view while no map is set.
	 */
	public static final int VIEWSIZE = 256;
	public static final int TILESIZE = 32;
	private Image atImage_;
	private Map map_;
	private int atX_;
	private int atY_;

	/**
	 * Constructor.
	 */
	public MapView() {
		setBackground(Color.black);
		setForeground(Color.white);
		setFont(new Font("SansSerif", Font.PLAIN, 12));

		try {
			// The cursor image is loaded from a path relative to the working directory.
			atImage_ = new ImageIcon(new URL("file:images/at.png")).getImage();
			if (atImage_ == null)
				throw new RuntimeException("Missing images/at.png");
		}
		catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Get cursor X-coordinate.
	 */
	public int getAtX() {
		return atX_;
	}

	
	/**
	 * Get cursor Y-coordinate.
	 */
	public int getAtY() {
		return atY_;
	}

	
	/**
	 * Get map.
	 */
	public Map getMap() {
		return map_;
	}

	
	/**
	 * Get preferred size.
	 */
	public Dimension getPreferredSize() {
		if (map_ == null)
			return new Dimension(VIEWSIZE, VIEWSIZE);
		return new Dimension(map_.getWidth() * TILESIZE, map_.getHeight() * TILESIZE);
	}

	
	/**
	 * Paint.
	 */
	public void paint(Graphics g) {
		// Tiles and the cursor are drawn first, then all labels in a second pass, so labels paint
		// over neighbouring tiles and the cursor.
		Dimension d = getSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, d.width, d.height);

		if (map_ == null)
			return;
		FontMetrics fm = g.getFontMetrics();

		int width = map_.getWidth();
		int height = map_.getHeight();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				drawTile(g, x, y);
				if (x == atX_ && y == atY_)
					g.drawImage(atImage_, x * TILESIZE, y * TILESIZE, null);
			}
		}

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				drawText(g, x, y, fm);
			}
		}
	}


	/**
	 * E.g. the tile "dungeon.png,2,1" draws the 32x32 region starting at pixel (64, 32) of that
	 * image into the cell; a bare filename uses the top-left region, and a tile with exactly one
	 * comma throws.
	 */
	private void drawTile(Graphics g, int x, int y) {
		String tile = map_.getTile(x, y);
		if (tile == null)
			return;
		// Tile is either "filename" or "filename,ix,iy"
		int comma = tile.indexOf(',');
		String filename;
		int ix, iy;
		if (comma < 0) {
			filename = tile;
			ix = 0;
			iy = 0;
		}
		else {
			int comma2 = tile.indexOf(',', comma + 1);
			if (comma2 < 0)
				throw new IllegalArgumentException("Invalid tile '" +
					tile + "' at map " + map_.id() + ',' + x + ',' + y);
			filename = tile.substring(0, comma);
			ix = GameScroll.atoi(tile.substring(comma + 1, comma2));
			iy = GameScroll.atoi(tile.substring(comma2 + 1));
		}
		Image img;
		try {
			// The filename is read as a file URL relative to the working directory.
			img = new ImageIcon(new URL("file:" + filename)).getImage();
		}
		catch(MalformedURLException e) {
			throw new IllegalArgumentException("Illegal filename '" + filename + "'");
		}

		if (img == null)
			System.err.println("ERROR loading '" + tile + "'");
		else {
			g.drawImage(
				img, x * TILESIZE, y * TILESIZE,
					x * TILESIZE + TILESIZE, y * TILESIZE + TILESIZE,
				ix * TILESIZE, iy * TILESIZE,
					ix * TILESIZE + TILESIZE, iy * TILESIZE + TILESIZE,
				null);
		}
	}


	private void drawText(Graphics g, int x, int y, FontMetrics fm) {
		String text = map_.getText(x, y);
		if (text == null)
			return;
		int textw = fm.stringWidth(text);
		// Centres the label in its cell, e.g. a 20-pixel-wide label in cell (1,0) gives sx = 32 +
		// 16 - 10 = 38; sy centres the font's line height vertically.
		int sx = x * TILESIZE + TILESIZE/2 - textw/2;
		int sy = y * TILESIZE + TILESIZE/2 - fm.getHeight()/2 + fm.getAscent();

		// Draw outline in background color.
		g.setColor(getBackground());
		g.drawString(text, sx - 1, sy - 1);
		g.drawString(text, sx + 1, sy - 1);
		g.drawString(text, sx - 1, sy + 1);
		g.drawString(text, sx + 1, sy + 1);

		// Draw text.
		g.setColor(new Color(map_.getColor(x, y)));
		g.drawString(text, sx, sy);
	}
	

	/**
	 * Set at-cursor position.
	 */
	public void setAt(int x, int y) {
		// Uses the size of the enclosing JFrame to centre the cell; e.g. cell (10,4) in a 400x300
		// frame gives view position (120, 0), since 128 - 150 is raised to 0. The parent must be a
		// JViewport.
		atX_ = x;
		atY_ = y;

		JViewport viewport = (JViewport) getParent();
		Container cont = viewport;
		while (!(cont instanceof JFrame))
			cont = cont.getParent();
		Dimension viewSize = cont.getSize();
		int sx = x * TILESIZE - viewSize.width / 2;
		int sy = y * TILESIZE - viewSize.height / 2;
		sx = Math.max(0, sx);
		sy = Math.max(0, sy);
		viewport.setViewPosition(new Point(sx, sy));

		repaint(0L);
	}


	/**
	 * Set map.
	 */
	public void setMap(Map m) {
		map_ = m;
		// -1 matches no cell, so no cursor is drawn until setAt.
		atX_ = -1;
		atY_ = -1;
		setSize(getPreferredSize());
		repaint(0L);
	}


	/**
	 * Skips the default clearing step, since paint fills the whole area itself.
	 */
	public void update(Graphics g) {
		paint(g);
	}

}
