import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's saved profile: the name and score table and the saved game, kept in record 0 after
 * the vibration flag.
 */
public final class SaveData {
	public static String saveName;
	public static String[] entryNames = new String[5];
	public static int[] entryValues = new int[5];
	private static byte[][] gameStates = new byte[1][];

	/**
	 * Reads exactly what save writes, in the same order: the table rows first, then the game
	 * states. The array sizes set how many of each are read.
	 */
	public static void load(DataInputStream in) throws IOException {
		for (int i = 0; i < entryNames.length; i++) {
			entryNames[i] = in.readUTF();
			entryValues[i] = in.readInt();
		}
		for (int i = 0; i < gameStates.length; i++) {
			// A length of 0 loads as null, meaning no saved game. A negative length makes the
			// whole record unreadable.
			int length = in.readShort();
			if (length < 0) {
				throw new IOException();
			}
			gameStates[i] = length == 0 ? null : new byte[length];
			if (length > 0) {
				in.readFully(gameStates[i]);
			}
		}
	}

	public static void save(DataOutputStream out) throws IOException {
		for (int i = 0; i < entryNames.length; i++) {
			out.writeUTF(entryNames[i]);
			out.writeInt(entryValues[i]);
		}
		for (int i = 0; i < gameStates.length; i++) {
			// A null state is written as length 0, which load turns back into null.
			if (gameStates[i] == null) {
				out.writeShort(0);
			} else {
				out.writeShort(gameStates[i].length);
				out.write(gameStates[i]);
			}
		}
	}

	/** A new profile: every table row holds saveName and 0, and no game is saved. */
	public static void reset() {
		for (int i = 0; i < entryNames.length; i++) {
			entryNames[i] = saveName == null ? "" : saveName;
			entryValues[i] = 0;
		}
		for (int i = 0; i < gameStates.length; i++) {
			gameStates[i] = null;
		}
	}

	/**
	 * slot must be below gameStates.length, which is 1 here. The given array itself is stored.
	 */
	public static void setGameState(int slot, byte[] state) {
		gameStates[slot] = state;
	}
}
