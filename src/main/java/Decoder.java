import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The scene of a level: its pieces and the units that play them out. A piece played as turn k
 * earns 5 stars when k is its order in the map, 2 fewer for each turn away from it.
 */
public final class Decoder {
	/** Maps of worlds 0..5 */
	private static final int[] MAPS = {50332047, 50332101, 50332100, 50332103, 50332099, 50332044};
	private static final int SCENE_WIDTH = 480;
	private static final int SCENE_HEIGHT = 320;
	/** Sprite transforms by the map's direction index */
	public static int[] directions = {0, 2, 5, 6};
	/** Pixel size of the grid the units' paths are stepped on */
	public static int tileSize = 16;

	public int pieceCount;
	public String[] pieceNames;
	private int[] orders;
	private int[] unitIds;
	private int[] unitGroups;
	private UnitMover[] units;
	private int built;
	private int[] durations;
	private int startTime;
	/** Pieces played so far */
	private int turn;
	/** Objectives met */
	public int progress;
	/** The action row being played, or -1 */
	public int activeRow = -1;
	private int cameraX;
	private int cameraY;

	/**
	 * Reads u8 piece count, per piece {UTF name, u8 order}, u8 unit count, per unit
	 * {s16 id, u8 group}.
	 */
	public void readHeader(DataInputStream in) throws IOException {
		pieceCount = in.readUnsignedByte();
		pieceNames = new String[pieceCount];
		orders = new int[pieceCount];
		for (int i = 0; i < pieceCount; i++) {
			pieceNames[i] = in.readUTF();
			orders[i] = in.readUnsignedByte();
		}
		unitIds = new int[in.readUnsignedByte()];
		unitGroups = new int[unitIds.length];
		for (int i = 0; i < unitIds.length; i++) {
			unitIds[i] = in.readShort();
			unitGroups[i] = in.readUnsignedByte();
		}
	}

	/** Reads the scene of the world chosen in the menu. */
	public void load() {
		try {
			readHeader(Localisation.loadStream(MAPS[Game.menu.selectedWorld]));
		} catch (IOException e) {
			throw new IllegalArgumentException("bad map " + Game.menu.selectedWorld);
		}
		units = new UnitMover[unitIds.length];
		durations = new int[unitIds.length];
		built = 0;
	}

	/** Creates the next fifth of the units, loading their sprites. */
	public void loadNext() {
		// A fifth per call, rounded up: 12 units build 3 a call; Math.min stops the last batch at
		// the end.
		int end = Math.min(units.length, built + (units.length + 4) / 5);
		for (; built < end; built++) {
			units[built] = new UnitMover(unitIds[built], unitGroups[built], built);
		}
	}

	public void unload() {
		// The null check lets unload run before load, or a second time, without touching units.
		for (int i = 0; units != null && i < units.length; i++) {
			LevelLoader.unloadGroup(unitGroups[i], 0);
		}
		units = null;
	}

	/** Puts the units on their start places; the tutorial runs in world 0 only. */
	public void reset() {
		Game.tutorialRunning = Game.menu.selectedWorld == 0;
		progress = 0;
		turn = 0;
		activeRow = -1;
		cameraX = 0;
		cameraY = 0;
		for (int i = 0; i < units.length; i++) {
			// Start places come from the rest pose row, first step.
			int entry = Game.board.findIndex(units[i].unitId);
			units[i].posX = Game.board.startXs[0][entry][0];
			units[i].posY = Game.board.startYs[0][entry][0];
			units[i].handleEvent(0, 1, 0);
			units[i].sprite.reset();
		}
	}

	public boolean isIdle() {
		return activeRow == -1;
	}

	/** Look mode: the arrows pan the view. */
	public void updateLook() {
		// 4 px a frame; right and down add, left and up subtract, so opposite keys cancel.
		int dx = (Input.isHeld(32) ? 4 : 0) - (Input.isHeld(64) ? 4 : 0);
		int dy = (Input.isHeld(128) ? 4 : 0) - (Input.isHeld(256) ? 4 : 0);
		moveCamera(cameraX + dx, cameraY + dy);
	}

	/** Select mode leaves the scene as it is. */
	public void updateSelect() {
	}

	/** Moves the acting units; when all have arrived the piece scores and the units rest. */
	public void updatePlay() {
		if (activeRow == -1) {
			return;
		}
		boolean done = true;
		for (int i = 0; i < units.length; i++) {
			// Units not in state 2 never hold back the end of the row.
			if (units[i].state == 2 && !units[i].interpolatePath(startTime, durations[i])) {
				done = false;
			}
		}
		if (done) {
			// Row r plays piece r - 1, since row 0 is the rest pose.
			int piece = activeRow - 1;
			// Turn equal to order gives 5 stars, one off 3, two off 1, three or more 0.
			Board.stars[piece] = (byte) Math.max(0, 5 - 2 * Math.abs(turn - orders[piece]));
			turn++;
			progress++;
			for (int i = 0; i < units.length; i++) {
				if (units[i].state == 2) {
					units[i].handleEvent(0, 0, 0);
				}
			}
			activeRow = -1;
		}
	}

	/** Starts an action row: each unit in the row walks its path, 150 ms a tile. */
	public void startRow(int row) {
		activeRow = row;
		// Every unit's path is timed from this one start clock.
		startTime = UnitMover.clock;
		for (int i = 0; i < units.length; i++) {
			units[i].handleEvent(2, row, 0);
			// pathCount points make pathCount - 1 tiles, at least one: 5 points take 600 ms.
			durations[i] = 150 * Math.max(1, units[i].pathCount - 1);
		}
	}

	/** Turns the view to the first unit of an action row. */
	public void lookAtRow(int row) {
		if (Game.board.unitIds[row].length > 0) {
			// Aims at the first entry's first destination; moveCamera clamps it to the scene.
			moveCamera(Game.board.destXs[row][0][0] - GameCore.halfWidth, Game.board.destYs[row][0][0] - GameCore.halfHeight);
		}
	}

	private void moveCamera(int x, int y) {
		// Keeps the view inside the 480 by 320 scene; a buffer wider or taller than the scene pins
		// that axis to 0.
		cameraX = Math.max(0, Math.min(x, SCENE_WIDTH - GameCore.bufferWidth));
		cameraY = Math.max(0, Math.min(y, SCENE_HEIGHT - GameCore.bufferHeight));
	}

	public void tick(int ms) {
		UnitMover.clock += ms;
		for (int i = 0; i < units.length; i++) {
			units[i].sprite.advance(ms);
		}
	}

	/** Draws the ground, the target places and the units. */
	public void render(Graphics g) {
		ScreenClip.resetClip(g);
		ScreenClip.fillBackground(g, 0x28486A);
		g.setColor(0x9CB8D0);
		for (int i = 0; i < Game.board.slots.length; i++) {
			// Each target is a 20 px square centred on the slot.
			g.drawRect(Game.board.slots[i].x - cameraX - 10, Game.board.slots[i].y - cameraY - 10, 20, 20);
		}
		for (int i = 0; i < units.length; i++) {
			units[i].sprite.draw(g, units[i].posX - cameraX, units[i].posY - cameraY);
		}
	}
}
