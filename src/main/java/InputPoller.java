/**
 * Countdown timers by slot: 0 times Cursor's picture box, 1 the boot splash.
 */
public final class InputPoller {
	private static int[] remaining = new int[2];

	/** Expires every slot. */
	public static void init() {
		for (int i = 0; i < remaining.length; i++) {
			remaining[i] = 0;
		}
	}

	public static void startTimer(int slot, int ms) {
		remaining[slot] = ms;
	}

	/** True once the slot has run out; a slot that is not running is already out. */
	public static boolean tick(int slot, int dt) {
		// A slot that is not running stays at or below zero and is not ticked further.
		if (remaining[slot] <= 0) {
			return true;
		}
		remaining[slot] -= dt;
		// Overshoot counts as out: 100 ms ticked by 60 ends on the second call.
		return remaining[slot] <= 0;
	}

	public static boolean isActive() {
		return remaining[0] > 0;
	}
}
