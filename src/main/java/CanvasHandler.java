/*
 * Callbacks a canvas forwards: key press, repeat and release codes, visibility changes, size
 * changes and painting.
 */
import javax.microedition.lcdui.Graphics;

public interface CanvasHandler {
	public void keyPressed(int keyCode);
	public void keyRepeated(int keyCode);
	public void keyReleased(int keyCode);
	public void showNotify();
	public void hideNotify();
	public void sizeChanged(int width, int height);
	public void paint(Graphics g);
}
