import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a group loaded by LevelLoader. Animation a of group g is the frames
 * groupFrames[g][a], each shown for groupDurations[g][a] ms; a frame is the tiles frameTiles[g][f],
 * placed at frameOffsets[g][f] (x in the high 16 bits, y in the low 16).
 */
public final class ProgressBar {
	private int group;
	private int animation;
	private boolean looping;
	private int transform;
	private int time;

	public void setGroup(int group) {
		this.group = group;
	}

	public void setAnimation(int animation) {
		this.animation = animation;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/** A sprite transform applied to the whole frame. */
	public void setTransform(int transform) {
		this.transform = transform;
	}

	public int getDuration() {
		int[] durations = LevelLoader.groupDurations[group][animation];
		int total = 0;
		for (int i = 0; i < durations.length; i++) {
			total += durations[i];
		}
		return total;
	}

	public void reset() {
		time = 0;
	}

	/** Moves time on; a looping animation wraps, any other stops at its end. */
	public void advance(int ms) {
		int duration = getDuration();
		time += ms;
		if (looping && duration > 0) {
			// 250 ms into a 200 ms loop is 50 ms; a zero-length animation skips the modulo, so
			// nothing divides by zero.
			time %= duration;
		} else if (time > duration) {
			// Time holds at the end, so the last frame stays shown.
			time = duration;
		}
	}

	public void draw(Graphics g, int x, int y) {
		int[] durations = LevelLoader.groupDurations[group][animation];
		if (durations.length == 0) {
			return;
		}
		int step = 0;
		// The last frame takes any time left over, so the index never passes the end.
		for (int t = time; step < durations.length - 1 && t >= durations[step]; step++) {
			t -= durations[step];
		}
		int frame = LevelLoader.groupFrames[group][animation][step];
		short[] tiles = LevelLoader.frameTiles[group][frame];
		for (int p = 0; p < tiles.length; p++) {
			int packed = LevelLoader.getPacked(tiles[p]);
			int code = LevelLoader.frameOffsets[group][frame][p];
			// centre of the part relative to the draw point, turned with the frame
			int cx = (code >> 16) + (packed >> 16) / 2;
			// The cast keeps a negative y offset negative.
			int cy = (short) code + (packed & 0xFFFF) / 2;
			// Centres are turned rather than corners, since each part is drawn centred and turns
			// about its own middle.
			int tx = transform == 2 || transform == 3 ? -cx : transform == 4 || transform == 6 ? cy : transform == 5 || transform == 7 ? -cy : cx;
			int ty = transform == 1 || transform == 3 ? -cy : transform == 4 || transform == 5 ? cx : transform == 6 || transform == 7 ? -cx : cy;
			int flag = LevelLoader.getFlag(tiles[p]);
			// A frame-wide transform replaces each part's own flag rather than combining with it.
			LevelLoader.getEntry(tiles[p], false).drawFrame(g, x + tx, y + ty, Graphics.HCENTER | Graphics.VCENTER, transform != 0 ? transform : flag);
		}
	}
}
