import javax.microedition.lcdui.Graphics;

/**
* Vertical scroll bar item.
*/
public final class ScrollBar extends FormItem
{
	/**
	* Offset to top of scroll location.
	*/
	private int scrollOffset;

	/**
	* Scroll bar length.
	*/
	private int scrollLength;

	/**
	* Height available to the scroll bar.
	*/
	protected int contentHeight;

	/**
	* Default constructor.
	*/
	public ScrollBar()
	{
		// Super constructor.
		super();
	}

	/**
	*  Constructor - creates a scroll bar with a style.
	*
	* @param style The style for this scroll bar
	*/
	public ScrollBar(PropertyTable style) 
	{
		// Super constructor.
		super(style);
	}

	/**
	* Sets the scroll position.
	*
	* @param availableWidth  Width passed on when the bar is laid out again.
	* @param contentHeight   Visible height.
	* @param totalHeight     Height of everything being scrolled.
	* @param scrollPosition  Scroll position.
	* @return The width requested by the scrollbar.
	*/
	public final int scrollTo(int availableWidth, int contentHeight,
		int totalHeight, int scrollPosition)
	{
		// Hide the bar if everything fits.
		if(contentHeight >= totalHeight)
		{
			// When everything fits, the bar hides and asks for no height. The stored offset and
			// length are left as they were.
			visible = false;
			return 0;
		}

		// The previous values are kept to tell whether the thumb moved.
		int tempOffset = scrollOffset;
		int tempLength = scrollLength;

		// Show the bar.
		visible = true;

		// Set the content height.
		this.contentHeight = contentHeight;

		// Set the scroll location and length.
		scrollOffset = -scrollPosition*contentHeight / totalHeight;
		// Offset and length scale by contentHeight/totalHeight, and scrollPosition is negative
		// when scrolled down. For example, content 100, total 400 and position -200 give offset 50
		// and length 100*100/400 = 25. Integer division truncates.
		scrollLength = (contentHeight*contentHeight) / totalHeight;

		// Lay the bar out again if needed.
		if(laidOut == false || 
			this.contentHeight < layoutHeight)
			measure(availableWidth, availableWidth);

		// Restart the fade if the bar moved.
		if(tempOffset != scrollOffset ||
			tempLength != scrollLength)
		{
			// A moved thumb resets the alpha to the full duration. Clearing fadeColors stops
			// tickFade until colors are set again.
			fadeColors = null;
			fadeAlpha = fadeDuration;
		}

		// Return the width.
		return width;
	}

	/**
	* Reset the fade behavior - called if the scroll bar is reused.
	*/
	public final void resetFade()
	{
		fadeAlpha = fadeDuration;
	}

	/**
	* Tick the fade - if the bar is fading, lowers the alpha of its colors.
	*
	* @return True if the tick does something, and false otherwise.
	*/
	public final boolean update()
	{
		boolean dirty = false;

		// See if we have fading to do.
		int[] colors = fadeColors;
		// Each tick lowers the alpha by 10 and stops at 0, so a duration of 100 fades in ten
		// ticks.
		if(fadeEnabled == true && colors != null && 
			fadeAlpha > 0 )
		{
			// Decrement the fade.
			fadeAlpha -= 10;
			if(fadeAlpha <= 0) fadeAlpha = 0;

			// Set alpha of all items, to 0 on the last tick.
			int newAlpha = fadeAlpha << 24;
			// Keeps each color's RGB and replaces the top byte with the alpha, so fadeAlpha
			// has to stay within 0 to 255.
			for(int i = 0; i < colors.length; i++)
				colors[i] =
					(colors[i] & 0xFFFFFF) |
					newAlpha;

			// Reported as a change on every tick that lowered the alpha.
			dirty = true;
		}

		// Finally, let Form Item check the Fader.
		return dirty | super.update();
	}

	/**
	* Layout the bar in its actual dimensions.
	*
	* @param firstWidth      Width of the first line.
	* @param availableWidth  Width of the container.
	*/
	protected final void layout(int firstWidth, int availableWidth) 
	{
		// Set the width.
		contentWidth = barWidth;

		// Set the height.
		super.contentHeight =
			contentHeight -
			(marginTop + marginBottom + paddingTop + paddingBottom + (borderWidth << 1));
	}

	/**
	* Draw the bar if it is visible.
	*
	* @param x       Absolute x coordinate of the bar origin in the graphics
	* @param y       Absolute y coordinate of the bar origin in the graphics
	* @param left    Left edge of the container this bar is drawn in
	* @param right   Right edge of the container this bar is drawn in
	* @param g       The graphics to draw into.
	*/
	public final void paintItem(int x, int y, int left, int right, 
		Graphics g)
	{
		// We can never paint a bar if it's not visible.
		if(visible == false) return;

		// Call the super method.
		super.paintItem(x, y, left, right, g);
	}

	/**
	* Draw a scroll bar indicating current scroll amount.
	*
	* @param x       Absolute x coordinate of the bar origin in the graphics
	* @param y       Absolute y coordinate of the bar origin in the graphics
	* @param left    Left edge of the container this bar is drawn in
	* @param right   Right edge of the container this bar is drawn in
	* @param g       The graphics to draw into.
	*/
	protected final void paint(int x, int y, int left, int right, 
		Graphics g)
	{
		// Set the color and draw the scroll location in the track.
		g.setColor(color);
		// The thumb sits scrollOffset pixels below the track origin and is scrollLength pixels
		// long.
		g.fillRect(x, y + scrollOffset, barWidth, scrollLength);
	}

	/**
	* Return the type name.
	*
	* @return the name of the item type.
	*/
	protected final String getTypeName()
	{
		return "scrollbar";
	}

	/**
	*  Applies the given style: the bar width (2 if not set), the bar color,
	*  the fade amount and whether the bar fades.
	*
	*  @param style  The style used to lay the item out.
	**/
	public final void applyStyle(PropertyTable style)
	{
		// Apply the parent's style values first.
		super.applyStyle(style);

		// Item bar width.
		Integer width =
			style.getInteger(119);
		// barWidth keeps its default of 2 when the style sets none.
		if(width != null)
			barWidth = width;

		// Item bar color.
		Integer color =
			style.getInteger(120);
		if(color != null)
			this.color = color.intValue();

		// Fade amount
		Integer fadeAmount =
			style.getInteger(31);
		if(fadeAmount != null)
			fadeDuration = fadeAmount;

		// Fadeable?
		Boolean fadeable =
			style.getBoolean(303);
		if(fadeable != null)
			fadeEnabled = fadeable;
	}

	// The bar color.
	private int color;

	// The bar width
	private int barWidth = 2;

	// The scroll bar is visible?
	private boolean visible;

	// The fading values for the scroll bar.
	private int fadeDuration;
	protected boolean fadeEnabled;
}
