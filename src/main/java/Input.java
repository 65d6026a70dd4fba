/*
 * Turns key codes and soft-key commands into the bit masks listed above. Presses are OR-ed into
 * pendingKeys and keyState under the midlet lock, which onKey, onCommand and resetKeys all take.
 * isPressed reads the per-frame keys and isHeld reads keyState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Key state as bits: 16 fire, 32 right, 64 left, 128 down, 256 up, 512 look/select toggle (key 0),
 * 1 << (10 + n) number key n, 0x800000 back soft key, 0x1000000 select soft key.
 */
public final class Input {
	/** Presses since the last frame, OR-ed in under the midlet lock */
	public static int pendingKeys;
	/** Presses latched for the current frame */
	public static int keys;
	/** Keys held down now */
	public static int keyState;
	public static int lives;
	public static int leftKeyCode = -6;
	public static int rightKeyCode = -7;
	public static int backKeyCode = -11;
	public static boolean swapSoftKeys;
	public static char[] primaryChars;
	public static char[] secondaryChars;
	public static char[] tertiaryChars;
	private static int commands;

	public static boolean isPressed(int mask) {
		return (keys & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (keyState & mask) != 0;
	}

	public static void onKey(int keyCode, boolean down) {
		int bits = toBits(keyCode);
		synchronized (GameCore.midlet) {
			if (down) {
				pendingKeys |= bits;
				keyState |= bits;
			} else {
				// A release clears only the held bit, so a tap shorter than a frame stays in
				// pendingKeys.
				keyState &= ~bits;
			}
		}
	}

	private static int toBits(int keyCode) {
		// With swapSoftKeys false the left soft key selects and the right one goes back.
		if (keyCode == leftKeyCode) {
			return swapSoftKeys ? 0x800000 : 0x1000000;
		}
		if (keyCode == rightKeyCode) {
			return swapSoftKeys ? 0x1000000 : 0x800000;
		}
		// The back key always means back, whatever the swap.
		if (keyCode == backKeyCode) {
			return 0x800000;
		}
		int bits = 0;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// For example, KEY_NUM3 (51) gives 1 << 13, or 0x2000.
			bits = 1 << (10 + keyCode - Canvas.KEY_NUM0);
		}
		if (keyCode == Canvas.KEY_NUM0) {
			bits |= 0x200;
		}
		// getGameAction throws IllegalArgumentException on a key code it does not know; catching
		// it keeps any number-key bits.
		try {
			switch (GameCore.canvas.getGameAction(keyCode)) {
				case Canvas.FIRE: bits |= 16; break;
				case Canvas.RIGHT: bits |= 32; break;
				case Canvas.LEFT: bits |= 64; break;
				case Canvas.DOWN: bits |= 128; break;
				case Canvas.UP: bits |= 256; break;
			}
		} catch (IllegalArgumentException e) {
		}
		return bits;
	}

	public static void onCommand(Command command) {
		int type = command.getCommandType();
		// Back, exit, stop and cancel commands act as the back soft key, and any other command
		// type acts as select.
		int bits = type == Command.BACK || type == Command.EXIT || type == Command.STOP || type == Command.CANCEL ? 0x800000 : 0x1000000;
		synchronized (GameCore.midlet) {
			pendingKeys |= bits;
		}
	}

	public static void setCommands(int mask) {
		commands = mask;
	}

	/**
	 * which is not read; all three masks are cleared.
	 */
	public static void resetKeys(int which) {
		synchronized (GameCore.midlet) {
			pendingKeys = 0;
			keys = 0;
			keyState = 0;
		}
	}

	public static void setSoftkeyReversed(boolean reversed) {
		swapSoftKeys = reversed;
	}
}
