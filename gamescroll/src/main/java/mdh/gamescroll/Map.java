/*
 * Grid of cells, each holding an optional tile string, an optional text label and an RGB colour,
 * stored row-major in three parallel arrays at index x + y * width. The grid starts at 1x1 and
 * each setter first grows it to fit the coordinate it is given, so it only ever grows. Getters do
 * not grow it and expect coordinates inside the current size.
 */
package mdh.gamescroll;

import java.io.Serializable;

public class Map implements Serializable {
	static final long serialVersionUID = -2158532965006640900L;
	public static final int DEFAULT_COLOR = 0xffffff;  // White, maximum color
	private String id_;
	private int width_;
	private int height_;
	private String [] tile_;
	private int [] color_;
	private String [] text_;

	public Map() {
		// Calling this constructor always throws; maps are built with an id.
		throw new UnsupportedOperationException("Map() is only used for serialization");
	}

	public Map(String id) {
		id_ = id;
		width_ = 1;
		height_ = 1;
		tile_ = new String[width_ * height_];
		color_ = new int[width_ * height_];
		color_[0] = DEFAULT_COLOR;
		text_ = new String[width_ * height_];
	}

	public int getHeight() {
		return height_;
	}

	public int getColor(int x, int y) {
		return color_[x + y * width_];
	}

	public String getText(int x, int y) {
		return text_[x + y * width_];
	}

	public String getTile(int x, int y) {
		return tile_[x + y * width_];
	}

	public int getWidth() {
		return width_;
	}

	public String id() {
		return id_;
	}

	/**
	 * Never shrinks: each side becomes the larger of the old and requested size, and cells keep
	 * their (x, y). E.g. growing 2x2 to 3x2 moves cell (0,1) from index 2 to index 3, and new
	 * cells get DEFAULT_COLOR with null tile and text.
	 */
	public void setSize(int w, int h) {
		if (w <= width_ && h <= height_)
			return;
		w = Math.max(w, width_);
		h = Math.max(h, height_);

		String [] tmpTile = new String[w * h];
		int [] tmpColor = new int[w * h];
		String [] tmpText = new String[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				tmpColor[x + y * w] = DEFAULT_COLOR;
			}
		}
		for (int y = 0; y < height_; y++) {
			for (int x = 0; x < width_; x++) {
				tmpTile[x + y * w] = tile_[x + y * width_];
				tmpColor[x + y * w] = color_[x + y * width_];
				tmpText[x + y * w] = text_[x + y * width_];
			}
		}
		tile_ = tmpTile;
		color_ = tmpColor;
		text_ = tmpText;

		width_ = w;
		height_ = h;
	}

	public void setColor(int x, int y, int c) {
		setSize(x + 1, y + 1);
		color_[x + y * width_] = c;
	}

	public void setText(int x, int y, String t) {
		setSize(x + 1, y + 1);
		text_[x + y * width_] = t;
	}

	public void setTile(int x, int y, String t) {
		setSize(x + 1, y + 1);
		tile_[x + y * width_] = t;
	}

	/**
	 * Each cell prints '#' if it has a tile, 'T' if it has only text, and '.' otherwise.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("[Map ").append(id_).append(" ").append(width_).append("x").
			append(height_).append(":\n");
		for (int y = 0; y < height_; y++) {
			for (int x = 0; x < width_; x++) {
				if (getTile(x, y) != null)
					sb.append('#');
				else if (getText(x, y) != null)
					sb.append('T');
				else
					sb.append('.');
			}
			sb.append('\n');
		}
		sb.append(']');
		return sb.toString();
	}

}
