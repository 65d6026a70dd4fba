import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or a region of one, drawn with any sprite transform. Bit 24 + t of flags marks
 * transform t as wanted or held.
 */
public final class CacheEntry {
	public int flags;
	public Image data;
	private int x;
	/**
	 * -1 means the whole image's size is used.
	 */
	private int width = -1;
	private int height = -1;

	public CacheEntry() {
	}

	public CacheEntry(Image image) {
		this(image, 1);
	}

	/** @param mask bit t set for each transform t the image is drawn with */
	public CacheEntry(Image image, int mask) {
		data = image;
		// Transform bits sit at 24 and up: mask 5 sets bits 24 and 26, transforms 0 and 2.
		flags = mask << 24;
	}

	/** The region of src starting at x, w wide and h high. */
	public CacheEntry(CacheEntry src, int x, int w, int h) {
		data = src.data;
		// Offsets add up, so a region of a region stays relative to the whole image.
		this.x = src.x + x;
		width = w;
		height = h;
		flags = src.flags;
	}

	/** Keeps res when it is given, and marks transform t as held. */
	public void setData(Image res, int t) {
		if (res != null) {
			data = res;
		}
		// The transform is marked held even when res is null.
		flags |= 1 << (t + 24);
	}

	public int getWidth() {
		return width >= 0 ? width : data.getWidth();
	}

	public int getHeight() {
		return height >= 0 ? height : data.getHeight();
	}

	public void draw(Graphics g, int x, int y) {
		drawFrame(g, x, y, Graphics.TOP | Graphics.LEFT, 0);
	}

	public void drawCentered(Graphics g, int x, int y) {
		drawFrame(g, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
	}

	public void drawFrame(Graphics g, int x, int y, int anchor, int transform) {
		// Regions only shift horizontally; every region starts at y 0.
		g.drawRegion(data, this.x, 0, getWidth(), getHeight(), transform, x, y, anchor);
	}
}
