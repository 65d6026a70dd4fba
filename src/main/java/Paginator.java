/**
 * Filters menu items by a visibility mask.
 */
public final class Paginator {
	/**
	 * Keeps item i when bit i of the mask is set.
	 *
	 * @return the kept items as a String[] and their original indexes as an int[]
	 */
	public static Object[] paginate(Object[] items, int mask) {
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			if ((mask >> i & 1) != 0) {
				count++;
			}
		}
		String[] kept = new String[count];
		int[] indexes = new int[count];
		count = 0;
		for (int i = 0; i < items.length; i++) {
			if ((mask >> i & 1) != 0) {
				kept[count] = (String) items[i];
				indexes[count++] = i;
			}
		}
		return new Object[]{kept, indexes};
	}
}
