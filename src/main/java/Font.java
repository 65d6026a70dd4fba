import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with the phone's own font in the font's own colour, with a dark shadow. Control
 * characters: '\u0002' is a blank 1 px wide, '\u0003' and '\u000b' are markers of no width.
 */
public final class Font {
	private final javax.microedition.lcdui.Font font;
	private final int color;

	/**
	 * @param ids image id in the high 32 bits and data id in the low 32 bits; an image id of -1
	 * is the plain system font
	 */
	public Font(long ids) {
		int image = (int) (ids >>> 32);
		if (image == -1) {
			font = javax.microedition.lcdui.Font.getDefaultFont();
			color = 0xFFFFFF;
		} else if (image == 33554709) {
			font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM);
			color = 0xFFE060;
		} else {
			font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
			color = 0xFFFFFF;
		}
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int charWidth(char c) {
		return c == '\u0002' ? 1 : c == '\u0003' || c == '\u000b' || c == '\n' ? 0 : font.charWidth(c);
	}

	public int stringWidth(String s) {
		return stringWidth(s.toCharArray());
	}

	public int stringWidth(char[] chars) {
		return width(chars, 0, chars.length);
	}

	private int width(char[] chars, int offset, int length) {
		int w = 0;
		for (int i = offset; i < offset + length; i++) {
			w += charWidth(chars[i]);
		}
		return w;
	}

	/**
	 * Breaks the text into lines no wider than width, at spaces where it can and at every '\n'.
	 *
	 * @return the characters, then each line's start, length and pixel width
	 */
	public char[][] wrap(String text, int width) {
		char[] chars = text.toCharArray();
		char[] starts = new char[chars.length + 1];
		char[] lengths = new char[chars.length + 1];
		char[] widths = new char[chars.length + 1];
		int lines = 0;
		int start = 0;
		while (start <= chars.length) {
			int end = start;
			int lineWidth = 0;
			int lastSpace = -1;
			while (end < chars.length && chars[end] != '\n') {
				int w = charWidth(chars[end]);
				if (lineWidth + w > width && end > start) {
					break;
				}
				if (chars[end] == ' ') {
					lastSpace = end;
				}
				lineWidth += w;
				end++;
			}
			int next = end + 1;
			if (end < chars.length && chars[end] != '\n') {
				if (chars[end] == ' ') {
					next = end + 1;
				} else if (lastSpace > start) {
					end = lastSpace;
					next = lastSpace + 1;
				} else {
					next = end;
				}
			}
			starts[lines] = (char) start;
			lengths[lines] = (char) (end - start);
			widths[lines] = (char) width(chars, start, end - start);
			lines++;
			start = next;
			if (start == chars.length) {
				break;
			}
		}
		char[][] result = new char[4][];
		result[0] = chars;
		result[1] = new char[lines];
		result[2] = new char[lines];
		result[3] = new char[lines];
		System.arraycopy(starts, 0, result[1], 0, lines);
		System.arraycopy(lengths, 0, result[2], 0, lines);
		System.arraycopy(widths, 0, result[3], 0, lines);
		return result;
	}

	/** Draws chars[offset..offset+length) at the anchor, clipped to the rectangle. */
	public void drawLine(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		g.clipRect(clipX, clipY, clipW, clipH);
		draw(g, chars, offset, length, x, y, anchor);
		g.setClip(oldX, oldY, oldW, oldH);
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		char[] chars = s.toCharArray();
		draw(g, chars, 0, chars.length, x, y, anchor);
	}

	private void draw(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
		int w = width(chars, offset, length);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= font.getHeight();
		}
		g.setFont(font);
		for (int i = offset; i < offset + length; i++) {
			char c = chars[i];
			if (c > ' ') {
				g.setColor(0);
				g.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(color);
				g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(c);
		}
	}
}
