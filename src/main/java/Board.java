import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level's rules and script: which pieces are left, the queue of plays and the map tables
 * that drive the units. Row 0 of each table is the units' rest pose, row p + 1 what piece p does;
 * a table is indexed [row][unit entry][step].
 */
public final class Board {
	/** The level is over */
	public static boolean gameOver;
	/** The progress that ends the level */
	public static int goal;
	/** 0 while playing, 1 while the end banner shows, 2 while fading out */
	public static int endPhase;
	public static int endTimer;
	/** The piece under the selector */
	public static int selectedIndex;
	/** The step of the action being played; play starts again at 0 */
	public static int step;
	/** Per piece: not played yet */
	public static boolean[] available;
	/** Per piece: 0 to 5 stars */
	public static byte[] stars;
	public static int score;
	public static int collected;
	public static int bonus;

	/** Cells linked in a ring; plays are queued from current up to last */
	public Cell[] ring;
	public Cell current;
	private Cell last;
	/** The play being started */
	public Cell cell;
	public Slot[] initialSlots;
	public Slot[] slots;
	public Slot[] slotPool;
	public int poolIndex;
	public int[][] unitIds;
	public int[][] restPoseFlags;
	public int[][][] animationIds;
	public int[][][] groups;
	public int[][][] dirIndexes;
	public int[][][] startXs;
	public int[][][] startYs;
	public int[][][] destXs;
	public int[][][] destYs;
	public int[][][] moveFlags;
	public boolean[][][] idleFlags;

	public boolean isIdle() {
		// The queue is empty when current has caught up with last.
		return current == last;
	}

	/** Empties the queue and puts the selector on the first piece. */
	public void reset() {
		current = ring[0];
		last = ring[0];
		selectedIndex = 0;
	}

	/**
	 * Queues the selected piece's action and switches to play, unless that piece is used.
	 *
	 * @return whether the piece was played
	 */
	public boolean confirmSelection(boolean fromKey) {
		// A used piece cannot be queued twice; it is marked used before it is queued.
		if (!available[selectedIndex]) {
			return false;
		}
		available[selectedIndex] = false;
		last.type = 0;
		// Row 0 is the rest pose, so piece p plays row p + 1.
		last.value = selectedIndex + 1;
		// last always names the next free cell, following the ring's links.
		last = last.next;
		Game.mode = 2;
		return true;
	}

	/** The entry of the unit in the rest pose row, or -1. */
	public int findIndex(int id) {
		// Only the rest pose row is searched, so each unit must have an entry in row 0.
		for (int i = 0; i < unitIds[0].length; i++) {
			if (unitIds[0][i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads a map: the scene header (see Decoder.readHeader), s16 goal, u16 slot count and
	 * {s16 x, s16 y} per slot, u8 row count, then per row u8 entry count and per entry
	 * {s16 unit id, u8 step count, per step {u8 animation, u8 group, u8 direction, u8 flags,
	 * s16 x, s16 y, s16 destination x, s16 destination y}}. Flags: bit 0 the move flag, bit 1
	 * idle, bit 2 the unit has a rest pose.
	 */
	public void loadMap(int resId) {
		DataInputStream in = Localisation.loadStream(resId);
		try {
			Game.scene.readHeader(in);
			goal = in.readShort();
			initialSlots = new Slot[in.readUnsignedShort()];
			for (int i = 0; i < initialSlots.length; i++) {
				initialSlots[i] = new Slot();
				initialSlots[i].x = in.readShort();
				initialSlots[i].y = in.readShort();
			}
			// Every table gets the same row count, so row r means the same action in all of them.
			int rows = in.readUnsignedByte();
			unitIds = new int[rows][];
			restPoseFlags = new int[rows][];
			animationIds = new int[rows][][];
			groups = new int[rows][][];
			dirIndexes = new int[rows][][];
			startXs = new int[rows][][];
			startYs = new int[rows][][];
			destXs = new int[rows][][];
			destYs = new int[rows][][];
			moveFlags = new int[rows][][];
			idleFlags = new boolean[rows][][];
			for (int r = 0; r < rows; r++) {
				int entries = in.readUnsignedByte();
				unitIds[r] = new int[entries];
				restPoseFlags[r] = new int[entries];
				animationIds[r] = new int[entries][];
				groups[r] = new int[entries][];
				dirIndexes[r] = new int[entries][];
				startXs[r] = new int[entries][];
				startYs[r] = new int[entries][];
				destXs[r] = new int[entries][];
				destYs[r] = new int[entries][];
				moveFlags[r] = new int[entries][];
				idleFlags[r] = new boolean[entries][];
				for (int c = 0; c < entries; c++) {
					unitIds[r][c] = in.readShort();
					int steps = in.readUnsignedByte();
					animationIds[r][c] = new int[steps];
					groups[r][c] = new int[steps];
					dirIndexes[r][c] = new int[steps];
					startXs[r][c] = new int[steps];
					startYs[r][c] = new int[steps];
					destXs[r][c] = new int[steps];
					destYs[r][c] = new int[steps];
					moveFlags[r][c] = new int[steps];
					idleFlags[r][c] = new boolean[steps];
					for (int k = 0; k < steps; k++) {
						animationIds[r][c][k] = in.readUnsignedByte();
						groups[r][c][k] = in.readUnsignedByte();
						dirIndexes[r][c][k] = in.readUnsignedByte();
						int flags = in.readUnsignedByte();
						moveFlags[r][c][k] = flags & 1;
						idleFlags[r][c][k] = (flags & 2) != 0;
						// The rest pose bit is taken from the first step only; bit 2 of later
						// steps is ignored.
						if (k == 0) {
							restPoseFlags[r][c] = flags >> 2 & 1;
						}
						startXs[r][c][k] = in.readShort();
						startYs[r][c][k] = in.readShort();
						destXs[r][c][k] = in.readShort();
						destYs[r][c][k] = in.readShort();
					}
				}
			}
		} catch (IOException e) {
			// A short read ends as an unchecked exception naming the resource; tables read before
			// it stay assigned.
			throw new IllegalArgumentException("bad map " + resId);
		}
	}
}
