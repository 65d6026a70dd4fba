/**
 * Random numbers, searching and sleeping helpers
 */
public final class Random {
	private static java.util.Random random = new java.util.Random(System.currentTimeMillis());

	/**
	 * Gets a random number between 5000 and 16000
	 *
	 * @return randomized number as integer
	 */
	public static int randomNumber() {
		// With a divisor of 195209, the largest value 2147483647 gives 11000, so positive draws
		// map to 5000 to 16000.
		return 5000 + Math.abs(random.nextInt()) / (Integer.MAX_VALUE / 11001 + 1);
	}

	/**
	 * Binary search in a sorted list, always starting at index 0
	 *
	 * @param list sorted list to search
	 * @param key key to search
	 * @param from ignored
	 * @param lastIndex last index to search, or a negative value for the whole list
	 *
	 * @return index of the key, or -1 if not found
	 */
	public static int binarySearch(int[] list, int key, int from, int lastIndex) {
		if (lastIndex < 0) {
			lastIndex = list.length - 1;
		}
		// Starts at index 0 whatever "from" is.
		int low = 0;
		int high = lastIndex;
		while (low <= high) {
			// Parsed as (low + high) >> 1, because + binds tighter than >>.
			int mid = low + high >> 1;
			int found;
			if ((found = list[mid]) == key) {
				return mid;
			}
			if (key < found) {
				high = mid - 1;
				continue;
			}
			if (key > found) {
				low = mid + 1;
			}
		}
		return -1;
	}

	/**
	 * Wrapper method for Thread.sleep() that ignores interruptions
	 *
	 * @param ms amount of time to sleep in milliseconds
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
