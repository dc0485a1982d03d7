/**
 * Position of one piece of a TextFlow's draw list.
 */
public final class LayoutSlot {
	public int x;
	public int y;

	public LayoutSlot(TextFlow flow) {
	}
}
