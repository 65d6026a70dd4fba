/**
 * Visibility masks for menus: bit i set shows item i.
 */
public final class Choices {
	public static int pick(boolean[] flags) {
		int mask = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				mask |= 1 << i;
			}
		}
		return mask;
	}

	public static int pickAll(int count) {
		// A count of 3 gives 7; with 32 the shift wraps and the mask is 0.
		return (1 << count) - 1;
	}
}
