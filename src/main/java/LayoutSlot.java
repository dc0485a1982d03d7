/**
 * Position of one piece of a TextFlow's draw list.
 */
public final class LayoutSlot {
	public int x;
	public int y;
	final TextFlow flow;

	public LayoutSlot(TextFlow flow) {
		this.flow = flow;
	}
}
