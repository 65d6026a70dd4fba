/**
 * A place in the scene.
 */
public final class Slot {
	/**
	 * A plain position whose fields are read and written directly.
	 */
	public int x;
	public int y;
}
