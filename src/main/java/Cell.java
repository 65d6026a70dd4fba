/**
 * One queued play: type 0 plays the action row held in value. Cells are linked in a ring.
 */
public final class Cell {
	public Cell next;
	public int type;
	public int value;

	/** Copies the payload of src, but not its link. */
	public void load(Cell src) {
		// The link is left alone so the ring stays intact.
		this.type = src.type;
		this.value = src.value;
	}
}
