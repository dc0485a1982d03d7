/**
 * Accumulates the union of rectangles. Inverted starting extremes let the first include set all
 * four bounds, and every include sets dirty.
 */
public final class BoundingBox {
	int minX = Integer.MAX_VALUE;
	int minY = Integer.MAX_VALUE;
	int maxX = Integer.MIN_VALUE;
	int maxY = Integer.MIN_VALUE;
	boolean dirty;
	
	public final void include(int x, int y, int w, int h) {
		if (x < minX) {
			minX = x;
		}
		if (y < minY) {
			minY = y;
		}
		if (x + w > maxX) {
			maxX = x + w;
		}
		if (y + h > maxY) {
			maxY = y + h;
		}
		dirty = true;
	}
}
