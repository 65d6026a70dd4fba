/**
 * Icon images of the pieces, by piece name.
 */
public final class Icons {
	private static final String[] NAMES = {"spring", "rope", "fan", "magnet", "rocket", "ladder", "glue", "bomb", "balloon", "anvil"};

	/** The image id of the named piece's icon; an unknown name gets the first icon. */
	public static int idFor(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				// Icon ids run consecutively in NAMES order from the first icon's id.
				return 33556992 + i;
			}
		}
		return 33556992;
	}
}
