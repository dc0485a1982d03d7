/*
 * Builds the application's visual styles once, during class initialization, as static
 * PropertyTable objects, together with shared bubble drawables, a default font and the OK and
 * Cancel commands. The static block creates the drawables first and then the tables in dependency
 * order. It registers the tables in styleTable under lowercase names and one-character aliases,
 * and finally gives each its label. getStyle(FormItem) resolves an item's table from its owner's
 * caption, its parent's style and its own style name, caching composite hits back into styleTable,
 * while getStyle(BaseCanvas) looks up a caption alone. getImage loads resource images and can keep
 * them in a cache that lasts as long as the class.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Theme {
	
	/**
	 * Created on the first cached load in getImage and null until then. Nothing in this class
	 * removes entries, so cached images stay for the life of the class.
	 */
	private static Hashtable imageCache;
	
	/**
	 * All of these but bubbleSel are stored by reference in several tables, as a background or as
	 * a value in the extras. topBubbleSel, for example, is the background of
	 * groupedItemTopFocusedStyle and choiceGroupLabelFocusedStyle and the value under key 79 of
	 * smoothLoginInputFieldTopFocusedStyle and smoothTextTopHeadlineFocusedStyle, so all four
	 * tables point at one instance.
	 */
	private static Drawable topBubbleUnsel, topBubbleSel, bubbleUnsel, bubbleSel, middleBubbleUnsel, middleBubbleSel;
	/**
	 * bottomBubbleSel is the background of smoothChoiceGroupRadioItemBottomFocusedStyle,
	 * smoothChoiceGroupItemBottomFocusedStyle and groupedItemBottomFocusedStyle, and the key 79
	 * value of smoothSettingsInputFieldBottomFocusedStyle, smoothTextBottomPlainFocusedStyle and
	 * smoothLoginInputFieldBottomFocusedStyle. bottomBubbleUnsel plays the same parts in the
	 * matching unfocused tables, such as groupedItemBottomStyle and smoothTextBottomPlainStyle.
	 */
	private static Drawable bottomBubbleUnsel, bottomBubbleSel;
	
	/**
	 * The medium plain system font is handed as one shared reference to the tables that pass
	 * defaultFont. Tables that want another size or style call Font.getFont or Font.getDefaultFont
	 * themselves when they are constructed.
	 */
	private static Font defaultFont;

	private static Drawable fallbackSkin;
	private static Primitive pendingCache;
	
	/**
	 * final fixes only the reference. label and any other fields stay writable, and label is
	 * filled in later in the static block.
	 */
	public static final PropertyTable defaultStyle, busyIndicatorStyle, inactiveTabStyle, menuBarStyle, leftCommandStyle, topFormStyle , activeTabStyle , menuStyle , menuItemStyle, middleCommandStyle , emptyItemStyle, scrollbarStyle, textFieldSymbolItemStyle, titleStyle, carouselItemStyle, alertContentStyle, tabBarStyle, tabbedFormStyle, rightCommandStyle;

	/**
	 * These tables are private, so outside this class they are reachable only through styleTable,
	 * by long name or alias, via getStyle.
	 */
	private static PropertyTable browserOptionItemStyle, browserOptionStyle, browserStyle, rssDescriptionAlertStyle, warningTitleStyle, infoTitleStyle;

	/**
	 * Every table declared on this line and the three after it also has a one-character key in
	 * styleTable besides its long name, for example menuItemUnavailFocusedStyle under "g" and
	 * errorTitleStyle under "W". An item whose styleName is that single character therefore
	 * resolves to the table through the plain-name lookup at the end of getStyle.
	 */
	private static PropertyTable menuItemUnavailFocusedStyle, menuItemZoomInFocusedStyle, menuItemZoomOutFocusedStyle, smoothMapItemFocusedStyle, browserLinkFocusedStyle, smoothChoiceGroupRadioItemBottomFocusedStyle, errorTitleStyle;

	private static PropertyTable menuItemFocusedStyle, smoothFilterFocusedStyle, labelTextFieldFocusedStyle, lifestreamBusyIndicatorLabelStyle, groupedItemTopFocusedStyle, browserTextFocusedStyle, browserTextItalicFocusedStyle, smoothTextMiddleHeadlineFocusedStyle, browserTextBoldItalicFocusedStyle, groupedItemBottomFocusedStyle, smoothItemListFocusedStyle, groupedItemMiddleFocusedStyle, smoothChoiceGroupItemBottomFocusedStyle, choiceGroupLabelFocusedStyle, labelLoginTextFieldFocusedStyle;
	private static PropertyTable smoothItemFocusedStyle, smoothCollapsedItemFocusedStyle, textFieldSymbolListFocusedStyle, smoothChoiceGroupRadioItemMiddleFocusedStyle, lifestreamItemFocusedStyle, browserTextBoldFocusedStyle, browserInputFocusedStyle, loginFormTitleStyle, choiceGroupFocusedStyle, smoothSettingsInputFieldBottomFocusedStyle, labelLoginTextFieldStyle, labelTextFieldStyle, smoothLoginInputFieldTopFocusedStyle, smoothSettingsInputFieldMiddleFocusedStyle,smoothTextTopHeadlineFocusedStyle, choiceGroupLabelStyle;
	private static PropertyTable smoothTextBottomPlainFocusedStyle, smoothLoginInputFieldMiddleFocusedStyle, smoothLoginInputFieldBottomFocusedStyle;

	/**
	 * None of these public tables has a one-character alias. Besides the field, each is found in
	 * styleTable only by its long lowercase name, such as progressStyle under "progress". Several
	 * of them, menuItemStyle and choiceGroupStyle among them, hold a private focused table under
	 * key 1.
	 */
	public static final PropertyTable progressStyle, menuItemZoomInStyle, smoothTextTopHeadlineStyle, infoStyle, groupedItemBottomStyle, lifestreamItemStyle, smoothChoiceGroupItemBottomStyle, smoothFilterStyle, loginFormStyle, groupedItemMiddleStyle, smoothMapItemStyle, choiceGroupStyle, smoothLoginInputFieldBottomStyle, smoothSettingsInputFieldBottomStyle, smoothItemStyle, smoothTextBottomPlainStyle, smoothChoiceGroupRadioItemMiddleStyle, smoothTextMiddleHeadlineStyle, smoothLoginInputFieldTopStyle, smoothSettingsInputFieldMiddleStyle, smoothItemListStyle, textFieldSymbolListStyle, errorStyle, smoothLoginInputFieldMiddleStyle, smoothChoiceGroupRadioItemBottomStyle, smoothCollapsedItemStyle, menuItemZoomOutStyle, groupedItemTopStyle, lifestreamBusyIndicatorStyle, warningStyle;

	/**
	 * These private tables have no alias either, so getStyle reaches them only by long name, such
	 * as browserTextStyle under "browsertext". Each of them holds its focused counterpart under
	 * key 1, built earlier in the static block.
	 */
	private static PropertyTable browserTextItalicStyle, browserTextStyle, browserTextBoldItalicStyle, browserTextBoldStyle, browserInputStyle, browserLinkStyle, menuItemUnavailStyle;
	
	/**
	 * Holds defaultStyle from the end of the table block on. Being public and not final, it can be
	 * pointed elsewhere from outside, but getStyle still returns defaultStyle on a miss, because
	 * it reads that field directly and never this one.
	 */
	public static PropertyTable fallbackStyle;
	/**
	 * Assigned only after every label has been set. Code run from inside the static block, such as
	 * a constructor that reads Theme.currentStyle, would therefore still see null.
	 */
	public static PropertyTable currentStyle;
	/**
	 * Maps String keys to PropertyTable values: the lowercase long names, the one-character
	 * aliases and, at run time, the composite keys cached by getStyle(FormItem). Hashtable methods
	 * are synchronized, so each get or put sees a consistent table. Two callers that miss on the
	 * same key at once each compute a table and put it, and the later put replaces the earlier
	 * one.
	 */
	private static Hashtable styleTable;
	
	/**
	 * Returns the cached image for url if one exists, regardless of doCache. Otherwise it loads
	 * the resource again and stores it only when doCache is true, so an uncached path yields a new
	 * Image on every call. Image.createImage throws IOException when the resource cannot be loaded
	 * and NullPointerException for a null name. A failed load leaves the cache unchanged.
	 */
	public static Image getImage(String url, boolean doCache) throws IOException {
		Image img;
		
		// The null check lets lookups run before anything has been cached. Images created from a
		// resource are immutable in MIDP, so one cached instance can be handed to every caller.
		if ((imageCache != null) && ((img = (Image) imageCache.get(url)) != null)) {
			return img;
		}
		
		// Reached on a cache miss or before any cache exists. Two threads that miss on the same
		// url can each load it. The later put then replaces the earlier entry, and the first
		// caller keeps an Image that the cache no longer holds.
		img = Image.createImage(url);
		
		if (doCache) {
			// The cache is created lazily, on the first load that asks to be stored.
			if (imageCache == null) {
				imageCache = new Hashtable();
			}
			
			imageCache.put(url, img);
		}
		
		return img;
	}
	
	static {
		// The shared bubble drawables are created first because the tables below take them by
		// reference. Static fields start out null, so a table built before one of these
		// assignments would store null in its place. Each instance is shared by several tables, so
		// any state it holds is seen by all of them. Any exception thrown in this static block
		// aborts class initialization with ExceptionInInitializerError, and every later use of
		// Theme then fails.
		bottomBubbleSel = new CachedBarItem("/simple_bottom_bubble_sel.png",
				8307430, 2, 15, 11);
		// middleBubbleUnsel and middleBubbleSel share the arguments 8307430, 8, 2, 8. The top pair
		// uses 8, 2, 11, the bottom pair 2, 15, 11 and the plain bubbles 15, 15, 11. Within each
		// pair only the image path tells the selected drawable from the unselected one.
		middleBubbleUnsel = new CachedBarItem("/simple_middle_bubble_unsel.png",
				8307430, 8, 2, 8);
		
		new CachedBarItem("/simple_top_bubble_sel_red.png",
				8307430, 8, 2, 11);
		middleBubbleSel = new CachedBarItem("/simple_middle_bubble_sel.png",
				8307430, 8, 2, 8);
		topBubbleUnsel = new CachedBarItem("/simple_top_bubble_unsel.png",
				8307430, 8, 2, 11);
		new CachedBarItem("/simple_top_bubble_sel_green.png",
				8307430, 8, 2, 11);
		new CachedBarItem("/simple_top_bubble_sel_orange.png",
				8307430, 8, 2, 11);
		topBubbleSel = new CachedBarItem("/simple_top_bubble_sel.png",
				8307430, 8, 2, 11);
		// Several tables below build their own CachedBarItem for "/bubble_sel.png" with these same
		// arguments, smoothMapItemFocusedStyle, smoothFilterFocusedStyle and smoothFilterStyle
		// among them. Those are separate instances, so state kept by one is not seen by this
		// shared bubbleSel or by each other.
		bubbleSel = new CachedBarItem("/bubble_sel.png",
				8307430, 15, 15, 11);
		bottomBubbleUnsel = new CachedBarItem("/simple_bottom_bubble_unsel.png",
				8307430, 2, 15, 11);
		new CachedBarItem("/simple_bottom_bubble_unsel.png",
				8307430, 2, 15, 11);
		bubbleUnsel = new CachedBarItem("/bubble_unsel.png",
				8307430, 15, 15, 11);
		
		// Must be set before the tables below that pass defaultFont, or they would store null.
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		
		fallbackSkin = null;
		pendingCache = null;
		{
			// defaultStyle is returned for every unmatched lookup and for items without an owner.
			// It also starts as both fallbackStyle and currentStyle, so changing it changes all of
			// these at once.
			defaultStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0, null, defaultFont,
					null, null,
					null, null);
			// The short[] keys and Object[] values are parallel. Every table here gives them equal
			// length, with each key matched to the value at the same position. Both are null when
			// a table has no extra entries.
			busyIndicatorStyle = new PropertyTable(20, 20, 0, 0, 0, 0, 0, 1, 1, 1, 51, 0x000000, null, defaultFont, 
					null, null,
					new short[]{39, 279, 277, 278, 275, 276},
					new Object[]{new SpinnerItem(), "/bigloader_02.png", new Integer(10), new Integer(3), "/bigloader_01.png", "/bigloader_03.png"});
			// inactiveTabStyle and activeTabStyle take the same arguments apart from the 6206689
			// and 0xFFFFFF colour values and the image path. Each builds its own ColorSource and
			// CachedBarItem rather than sharing them, so the two tables hold no objects in common
			// apart from the font.
			inactiveTabStyle = new PropertyTable(1, 1, 0, 0, 8, 8, 2, 2, 2, 2,
					0, 6206689, new ColorSource(6206689, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new CachedBarItem("/tab_unselect.png", 0xFFFFFF, 15, 15, 11), null,
					null, null);
			// SoftKeyBar hands this table to FormItem's constructor and reports "menubar" from
			// getTypeName. That is the same string this table is registered and labelled under, so
			// a lookup by the bar's type name lands here as well.
			menuBarStyle = new PropertyTable(0, 0, 0, 0, 2, 2, 0, 2, 2, 2, 0, 0x000000, null, defaultFont
					, new ColorFillElement(new ColorSource(6206689, false)), null, 
					null, null);
			// leftCommandStyle, middleCommandStyle and rightCommandStyle are built from the same
			// arguments except the eleventh, which is 0, 3 and 2 in turn. Each still creates its
			// own ColorSource and ColorFillElement. SoftKeyBar's label method uses the left and
			// right tables for its soft-key labels, both while showing commands and while its menu
			// is open.
			leftCommandStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0xFFFFFF, new ColorSource(0xFFFFFF, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
				, new ColorFillElement(new ColorSource(6206689, false)), null, 
				null, null);

			browserOptionItemStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0x000000,	null, defaultFont,
					null, null,
					null, null);
			// topFormStyle and tabbedFormStyle differ only in the eleventh argument, 19 against
			// 51. Extras are held as Objects, so numbers go in wrapped with new Integer. Because
			// each wrapper is built explicitly, every table gets its own Integer instances even
			// where the values match, and comparing them needs equals rather than ==.
			topFormStyle = new PropertyTable(0, 0, 0, 0, -1, -1, 1, -1, -1, -1,
					19, 0x000000, null, defaultFont , new ColorFillElement(new ColorSource(8307430, false)), null,
					new short[]{153, 154}, new Object[]{new Integer(1), new Integer(1)});
			activeTabStyle = new PropertyTable(1, 1, 0, 0, 8, 8, 2, 2, 2, 2,
					0, 0xFFFFFF, new ColorSource(0xFFFFFF, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new CachedBarItem("/tab_select.png", 0xFFFFFF, 15, 15, 11), null, 
					null, null);
			// The extras here mix value types, an Integer under 58 and a ColorSource under 16, so
			// whatever reads a key has to expect the type stored for it. This is the only table
			// here whose background is a GradientBar and whose border is a BorderElement.
			menuStyle = new PropertyTable(-2, 0, 0, 0, 2, 2, 2, 2, 2, 2,
					0, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
					, new GradientBar(5000268, 5066061, 0, 10, 90, true), new BorderElement(0, 1), 
					new short[]{58, 16}, new Object[]{new Integer(100), new ColorSource(6206689, false)});
			middleCommandStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 0, 0, 1, 1,
					3, 0xFFFFFF, new ColorSource(0xFFFFFF, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
					, new ColorFillElement(new ColorSource(6206689, false)), null, 
					null, null);
			emptyItemStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					3, 0xFFFFFF, new ColorSource(0xFFFFFF, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
					, null, null, 
					null, null);
			// PropertyTable.FALSE_VALUE under key 209 is one shared constant. The same key and
			// value recur in browserOptionStyle, browserStyle, every browser text, link and input
			// table and both text-field symbol list tables, so all of them hold the identical
			// reference rather than equal copies.
			textFieldSymbolItemStyle = new PropertyTable(1, 1, 1, 1, 2, 2, 2, 2, 2, 2,
					3, 0x808080, new ColorSource(0x808080, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), null, null,
					new short[]{209}, new Object[] { PropertyTable.FALSE_VALUE});
			titleStyle = new PropertyTable(0, 0, 0, 0, 2, 2, 2, 2, 2, 2,
					0, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
					, new FilledRoundRect(0xFFFFFF, 0, 0), null, 
					null, null);
			browserOptionStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					2049, 0x000000,	null, defaultFont,
					null, null,
					new short[]{209}, new Object[]{PropertyTable.FALSE_VALUE});
			// Keys 330, 145 and 144 each get their own Integer of 46. Changing one of the three
			// numbers therefore means editing only its own entry in the parallel array.
			carouselItemStyle = new PropertyTable(1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					1024, 0x000000, null, defaultFont,
					new ImageItem(0xFFFFFF, "/bluebottom.png", 3, 0, 0), null,
					new short[]{330, 145, 144}, new Object[]{new Integer(46), new Integer(46), new Integer(46)});
			scrollbarStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0x000000,	null, defaultFont, 
					new ColorFillElement(new ColorSource(0xffffff, false)), null,
					new short[]{119, 303, 120, 31},	new Object[]{new Integer(3), PropertyTable.TRUE_VALUE, new ColorSource(0x000000, false),new Integer(180) } );
			browserStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0x000000, null, defaultFont, null, null, new short[]{209}, new Object[]{PropertyTable.FALSE_VALUE});
			// Built from exactly the arguments of defaultStyle and browserOptionItemStyle, since 0
			// and 0x000000 are the same int. It stays a separate object so that it carries its own
			// label, and so that a change made through one of the three tables does not show up in
			// the others.
			rssDescriptionAlertStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0 , 0x000000,	null, defaultFont,
					null, null,
					null, null);
			alertContentStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null , null);
			tabBarStyle = new PropertyTable(-1, -1, -1, -1, 1, 1, 1, 0, 1, 1,
					2048, 0x000000, null, defaultFont,
					new ColorFillElement(new ColorSource(0xFFFFFF, false)), null,
					new short[]{158}, new Object[]{PropertyTable.TRUE_VALUE});
			tabbedFormStyle = new PropertyTable(0, 0, 0, 0, -1, -1, 1, -1, -1, -1,
					51, 0x000000, null, defaultFont , new ColorFillElement(new ColorSource(8307430, false)), null,
					new short[]{153, 154}, new Object[]{new Integer(1), new Integer(1)});
			// SoftKeyBar paints its right label with this table at right minus the label's width,
			// while the left label starts at left. Both labels are measured against half the
			// available width, so neither can be laid out wider than that.
			rightCommandStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 0, 0, 1, 1,
					2, 0xFFFFFF, new ColorSource(0xFFFFFF, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 
					new ColorFillElement(new ColorSource(6206689, false)), null, 
					null, null);
			// The warning, info and error title tables hold identical settings but are separate
			// objects, because each is later given its own label. Sharing one instance would leave
			// a single label for all three names.
			warningTitleStyle = new PropertyTable(0, 0, 0, 0, 2, 2, 2, 2, 2, 2,
					10243, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					topBubbleUnsel, null, 
					null, null);
			infoTitleStyle = new PropertyTable(0, 0, 0, 0, 2, 2, 2, 2, 2, 2,
					10243, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					topBubbleUnsel, null, 
					null, null);
			// Has the same arguments and extras as menuItemUnavailStyle, except that
			// menuItemUnavailStyle also stores this table under key 1. The focused and unfocused
			// unavailable items are therefore built from the same values and differ only in that
			// link.
			menuItemUnavailFocusedStyle = new PropertyTable(1,1,1,1, 5, 5,
					1,1, 1, 1,
					1, 6974058, new ColorSource(6974058, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					null, null,
					new short[]{149, 148, 147}, new Object[]{new Integer(8), new Integer(6), new ColorSource(16760355, false)});
			// menuItemZoomInFocusedStyle and menuItemZoomInStyle, like the zoom-out pair, carry
			// identical arguments and extras apart from key 1 in the unfocused table. The image
			// path under key 190 appears as a separate literal in each, but Java interns string
			// literals, so both tables refer to the same String.
			menuItemZoomInFocusedStyle = new PropertyTable(1,1,1,1, 5, 5,
					1,1, 1, 1,
					1, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					null, null,
					new short[]{190, 149, 148, 147}, new Object[]{"/zoom_in.png", new Integer(8), new Integer(6), new ColorSource(16760355, false)});
			menuItemZoomOutFocusedStyle = new PropertyTable(1,1,1,1, 5, 5,
					1,1, 1, 1,
					1, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					null, null,
					new short[]{190, 149, 148, 147}, new Object[]{"/zoom_out.png", new Integer(8), new Integer(6), new ColorSource(16760355, false)});
			// smoothMapItemStyle differs from this table in its 0x000000 colour values, its
			// "/bubble_unsel.png" background and the key 1 link back to this table. Both keep key
			// 322 with a ColorSource of 0x808080 and key 326 with "italic".
			smoothMapItemFocusedStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 6, 13, 6, 4, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new CachedBarItem("/bubble_sel.png", 8307430, 15, 15, 11), null, 
					new short[]{322, 326}, new Object[]{new ColorSource(0x808080, false), "italic"});
			browserLinkFocusedStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0xFF0000,	new ColorSource(0xFF0000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
					null, null,
					new short[]{209}, new Object[]{PropertyTable.FALSE_VALUE});
			// The radio and checkbox variants of the bottom choice-group item are built from the
			// same arguments and the same shared bottomBubbleSel. Only the image paths under keys
			// 11 and 12 differ, "/radiocheck.png" and "/radiouncheck.png" here against
			// "/checked.png" and "/unchecked.png" in smoothChoiceGroupItemBottomFocusedStyle.
			smoothChoiceGroupRadioItemBottomFocusedStyle = new PropertyTable(0, 0, 0, -1, 6, 6, 4, 11, 6, 2, 
					2048, 0xFFFFFF, new ColorSource(0xFFFFFF, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					bottomBubbleSel, null, 
					new short[]{11, 12}, new Object[]{"/radiocheck.png", "/radiouncheck.png"});
			errorTitleStyle = new PropertyTable(0, 0, 0, 0, 2, 2, 2, 2, 2, 2,
					10243, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					topBubbleUnsel, null, 
					null, null);
			// Differs from menuItemStyle in more than colour: its first four arguments are 0
			// instead of 1, its eleventh is 2049 instead of 1, and it adds a RoundRect background.
			// Keys 149, 148 and 147 keep the same values in both tables.
			menuItemFocusedStyle = new PropertyTable(0, 0, 0, 0, 5, 5,
					1,1, 1, 1,
					2049, 16225309, new ColorSource(16225309, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
					, new RoundRect(5000268, 10, 10, 16760355, 1), null, 
					new short[]{149, 148, 147}, new Object[]{new Integer(8), new Integer(6), new ColorSource(16760355, false)});
			// smoothFilterStyle repeats these arguments and extras exactly, adding only key 1
			// pointing back to this table and its own CachedBarItem for the same image. A filter
			// item therefore shows the same values whether or not it is focused.
			smoothFilterFocusedStyle = new PropertyTable(0, 0, 1, 0, 4, 4, 4, 13, 4, 4, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getDefaultFont(),
					new CachedBarItem("/bubble_sel.png", 8307430, 15, 15, 11), null,
					new short[]{305, 190, 150}, new Object[]{new Integer(40), "/icon_search.png", PropertyTable.FALSE_VALUE});
			// labelTextFieldFocusedStyle and labelLoginTextFieldFocusedStyle differ only in the
			// fifth argument, 10 against 16. Their unfocused tables repeat that split and change
			// only the colour values from 0xffffff to 0x000000.
			labelTextFieldFocusedStyle = new PropertyTable(2, 2, 2, 2, 10, 2, 
					2, 2, 2, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null,
					null, null);
			lifestreamBusyIndicatorLabelStyle = new PropertyTable(0, 0, 0, 0, 15, 15, 15, 15, 15, 15,
					0, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
					, null, null, 
					null, null);
			groupedItemTopFocusedStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 6, 4, 
					6,2,
					0, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					topBubbleSel, null, 
					null, null);
			browserTextFocusedStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0xFF0000,	new ColorSource(0xFF0000, false), Font.getDefaultFont(),
					null, null, 
					new short[]{209}, new Object[]{PropertyTable.FALSE_VALUE});
			browserTextItalicFocusedStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0,  0xFF0000,	new ColorSource(0xFF0000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM),
					null, null, 
					new short[]{209}, new Object[]{PropertyTable.FALSE_VALUE});
			// The background is the unselected middle bubble, while the selected one sits under
			// key 79. smoothTextMiddleHeadlineStyle has the same background and no key 79, so the
			// two differ in their colour values, that extra and the key 1 link.
			smoothTextMiddleHeadlineFocusedStyle = new PropertyTable(0, 0, 0, -1, 6, 6, 2, 2, 6, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					middleBubbleUnsel, null, 
					new short[]{79, 11, 12},	new Object[]{middleBubbleSel, "/checked.png", "/unchecked.png"});
			browserTextBoldItalicFocusedStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0xFF0000,	new ColorSource(0xFF0000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM),
					null, null,
					new short[]{209}, new Object[]{PropertyTable.FALSE_VALUE});
			groupedItemBottomFocusedStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 4, 11, 6, 2,
					0, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					bottomBubbleSel, null, 
					null, null);
			smoothItemListFocusedStyle = new PropertyTable(2, 2, 0, 0, 6, 6, 6, 6, 6, 4, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new CachedBarItem("/bubble_sel_list.png", 8307430, 15, 15, 11), null, 
					null, null);
			groupedItemMiddleFocusedStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 2, 2, 6, 2,
					0, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					middleBubbleSel, null, 
					null, null);
			smoothChoiceGroupItemBottomFocusedStyle = new PropertyTable(0, 0, 0, -1, 6, 6, 4, 11, 6, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					bottomBubbleSel, null, 
					new short[]{11, 12},	new Object[]{"/checked.png", "/unchecked.png"});
			choiceGroupLabelFocusedStyle = new PropertyTable(0, 0, 0, -1, 6, 6, 6, 4, 
					6, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					topBubbleSel, null, 
					null, null);
			labelLoginTextFieldFocusedStyle = new PropertyTable(2, 2, 2, 2, 16, 2, 2, 2, 2, 2,
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null,	null, null);
			// smoothItemFocusedStyle and smoothCollapsedItemFocusedStyle differ only in the
			// eleventh argument, 2048 against 1024, and each builds its own CachedBarItem for
			// "/bubble_sel.png". Their unfocused tables keep the same split.
			smoothItemFocusedStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 6, 13, 6, 4, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new CachedBarItem("/bubble_sel.png", 8307430, 15, 15, 11), null, 
					null, null);
			smoothCollapsedItemFocusedStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 6, 13, 6, 4, 
					1024, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new CachedBarItem("/bubble_sel.png", 8307430, 15, 15, 11), null, 
					null, null);
			textFieldSymbolListFocusedStyle = new PropertyTable(0, 0, 0, 0, 2, 2, 2, 2, 2, 2,
					3, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
					null, new Line(0xAA0000, 1), 
					new short[]{209}, new Object[]{PropertyTable.FALSE_VALUE});
			smoothChoiceGroupRadioItemMiddleFocusedStyle = new PropertyTable(0, 0, 0, -1, 6, 6, 2, 2, 6, 2,
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					middleBubbleSel, null, 
					new short[]{11, 12}, new Object[]{"/radiocheck.png", "/radiouncheck.png"});
			// lifestreamItemStyle uses the same keys 323, 329 and 328, listed in another order,
			// with key 1 added. Keys and values are matched by position within each table, so the
			// order can differ between tables as long as each key stays beside its own value.
			lifestreamItemFocusedStyle = new PropertyTable(0, 0, 0, 0, 10, 10, 6, 13, 2, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					bubbleSel, null, 
					new short[]{323, 329, 328},
					new Object[]{"normal", "small", new ColorSource(0xffffff, false)});
			browserTextBoldFocusedStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0xFF0000,	new ColorSource(0xFF0000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
					null, null, 
					new short[]{209}, new Object[]{PropertyTable.FALSE_VALUE});
			// browserInputStyle differs from this table in more than colour: it uses 2 instead of
			// 1 for arguments five to ten and a RoundRectBorder built from 1987926 and width
			// argument 1 instead of 1321040 and 2.
			browserInputFocusedStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					2049, 0xFF0000,	new ColorSource(0xFF0000, false), Font.getDefaultFont(),
					null, new RoundRectBorder(1321040, 2, 10, 10),
					new short[]{209}, new Object[]{PropertyTable.FALSE_VALUE});
			// Stored under key 2 of loginFormStyle, the same position in which the info, error,
			// warning and progress tables store their title tables. It must therefore be assigned
			// before loginFormStyle further down.
			loginFormTitleStyle = new PropertyTable(0, 0, 0, 0, 2, 2, 2, 2, 2, 2,
					10243, 5000268, new ColorSource(5000268, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new ColorFillElement(new ColorSource(0xffffff, false)), null, 
					null, null);
			// From here on, many values are other tables of this block, stored by reference,
			// mostly under keys 1, 2 and 3. Each referenced table must already be assigned, or the
			// value captured is null. choiceGroupLabelFocusedStyle, stored here, is built further
			// up.
			choiceGroupFocusedStyle = new PropertyTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{3, 132},
					new Object[]{choiceGroupLabelFocusedStyle, PropertyTable.TRUE_VALUE});
			// labelTextFieldFocusedStyle goes under key 3 here and in
			// smoothSettingsInputFieldMiddleFocusedStyle. The unfocused settings tables store
			// labelTextFieldStyle under key 3 instead, so changing a settings field's label table
			// means editing both the focused and the unfocused entry.
			smoothSettingsInputFieldBottomFocusedStyle = new PropertyTable(0, 0, 0, -1, 10, 4, 2, 11, 4, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{3, 79}, new Object[]{labelTextFieldFocusedStyle, bottomBubbleSel});
				// Wherever key 1 appears, its value is a table whose name ends in Focused. That
				// focused table has to be built before the table naming it; here that is
				// labelLoginTextFieldFocusedStyle.
				labelLoginTextFieldStyle = new PropertyTable(2, 2, 2, 2, 16, 2, 2, 2, 2, 2,
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{1}, new Object[]{labelLoginTextFieldFocusedStyle});
				// Six later tables store this one under key 3: smoothTextTopHeadlineFocusedStyle,
				// smoothTextBottomPlainFocusedStyle, smoothTextTopHeadlineStyle,
				// smoothTextBottomPlainStyle and both unfocused settings input tables. It must be
				// assigned before all six.
				labelTextFieldStyle = new PropertyTable(2, 2, 2, 2, 10, 2, 2, 2, 2, 2,
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{1}, new Object[]{labelTextFieldFocusedStyle});
				// labelLoginTextFieldStyle, stored under key 3, is assigned just above. Moving
				// this assignment before it would store null.
				smoothLoginInputFieldTopFocusedStyle = new PropertyTable(10, 10, 0, 0, 10, 6, 6, 4, 6, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{190, 3, 79}, new Object[]{ "/zybicon.png", labelLoginTextFieldStyle, topBubbleSel});
				smoothSettingsInputFieldMiddleFocusedStyle = new PropertyTable(0, 0, 0, -1, 10, 4, 2, 11, 4, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{3, 79}, new Object[]{labelTextFieldFocusedStyle, middleBubbleSel});
				smoothTextTopHeadlineFocusedStyle = new PropertyTable(0, 0, 0, -1, 10, 6, 6, 4, 6, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					null, null, 
					new short[]{79, 3}, new Object[]{topBubbleSel, labelTextFieldStyle});
				// choiceGroupStyle stores this table under key 3, and choiceGroupFocusedStyle
				// stores choiceGroupLabelFocusedStyle there. Because this table also links to
				// choiceGroupLabelFocusedStyle under key 1, both routes end at the same focused
				// label table.
				choiceGroupLabelStyle = new PropertyTable(0, 0, 0, -1, 6, 6, 6, 4, 
					6, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					topBubbleUnsel, null, 
					new short[]{1}, new Object[]{choiceGroupLabelFocusedStyle});
				smoothTextBottomPlainFocusedStyle = new PropertyTable(0, 0, 0, -1, 10, 4, 2, 11, 4, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{79, 3}, new Object[]{bottomBubbleSel, labelTextFieldStyle});
				smoothLoginInputFieldMiddleFocusedStyle = new PropertyTable(10, 10, 0, 0, 10, 4, 2, 11, 4, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{79, 3}, new Object[]{middleBubbleSel, labelLoginTextFieldStyle});
				smoothLoginInputFieldBottomFocusedStyle = new PropertyTable(10, 10, 0, 0, 10, 4, 2, 11, 4, 2, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{79, 3}, new Object[]{bottomBubbleSel, labelLoginTextFieldStyle});
				// progressStyle, infoStyle, errorStyle and warningStyle take a title table under
				// key 2. infoTitleStyle, errorTitleStyle and warningTitleStyle must therefore be
				// assigned before them.
				progressStyle = new PropertyTable(10, 10, 0, 0, 5, 5, 5, 10, 5, 5, 
					5171, 0x000000, null, defaultFont,
					bubbleUnsel, null, 
					new short[]{2, 58, 116},
					new Object[]{infoTitleStyle, new Integer(190), PropertyTable.TRUE_VALUE});
				menuItemZoomInStyle = new PropertyTable(1, 1, 1, 1, 5, 5,
					1,1, 1, 1,
					1, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					null, null,
					new short[]{190, 1, 149, 148, 147}, new Object[]{"/zoom_in.png", menuItemZoomInFocusedStyle, new Integer(8), new Integer(6), new ColorSource(16760355, false)});
				smoothTextTopHeadlineStyle = new PropertyTable(0, 0, 0, -1, 10, 6, 6, 4, 6, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					null, null, 
					new short[]{1, 3, 79}, new Object[]{smoothTextTopHeadlineFocusedStyle, labelTextFieldStyle, topBubbleUnsel });
				browserTextItalicStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0x000000, new ColorSource(0x000000, false),  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM),
					null, null, 
					new short[]{209, 1},
					new Object[]{PropertyTable.FALSE_VALUE, browserTextItalicFocusedStyle });
				// infoStyle, errorStyle and warningStyle differ only in the title table under key
				// 2. progressStyle also uses infoTitleStyle, but has 10 instead of 12 as its
				// eighth argument and an Integer of 190 instead of 150 under key 58.
				infoStyle = new PropertyTable(10, 10, 0, 0, 5, 5, 5, 12, 5, 5, 
					5171, 0x000000, null, defaultFont,
					bubbleUnsel, null, 
					new short[]{2, 58, 116}, new Object[]{infoTitleStyle,new Integer(150), PropertyTable.TRUE_VALUE});
				groupedItemBottomStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 4, 11, 6, 2,
					0, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					bottomBubbleUnsel, null, new short[]{1}, new Object[]{groupedItemBottomFocusedStyle});
				lifestreamItemStyle = new PropertyTable(0, 0, 0, 0, 10, 10, 6, 13, 2, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					bubbleUnsel, null, 
					new short[]{329, 323, 328, 1}, new Object[]{"small", "normal", new ColorSource(5000268, false), lifestreamItemFocusedStyle});
				smoothChoiceGroupItemBottomStyle = new PropertyTable(0, 0, 0, -1, 6, 6, 4, 11, 6, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					bottomBubbleUnsel, null, 
					new short[]{1, 11, 12}, new Object[]{smoothChoiceGroupItemBottomFocusedStyle, "/checked.png", "/unchecked.png"});
				smoothFilterStyle = new PropertyTable(0, 0, 1, 0, 4, 4, 4, 13, 4, 4, 
					2048, 0xffffff, new ColorSource(0xffffff, false), Font.getDefaultFont(),
					new CachedBarItem("/bubble_sel.png", 8307430, 15, 15, 11), null, 
					new short[]{305, 190, 150, 1}, new Object[]{new Integer(40), "/icon_search.png", PropertyTable.FALSE_VALUE, smoothFilterFocusedStyle});
				// Keys 153 and 154 with Integer 1 and the eleventh argument 51 repeat
				// tabbedFormStyle. This table adds an ImageItem background and the login title
				// under key 2, and sets zero for arguments five to ten, where the form tables use
				// -1 and 1.
				loginFormStyle = new PropertyTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					51, 0x000000, null, defaultFont,
					new ImageItem(8307430, "/sky.png", 20, 0, 0), null, 
					new short[]{2, 153, 154}, new Object[]{loginFormTitleStyle, new Integer(1), new Integer(1)});
				groupedItemMiddleStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 2, 2, 6, 2,
					0, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					middleBubbleUnsel, null, new short[]{1}, new Object[]{groupedItemMiddleFocusedStyle});
				browserTextStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0x000000,	new ColorSource(0x000000, false), Font.getDefaultFont(),
					null, null, 
					new short[]{209, 1}, new Object[]{PropertyTable.FALSE_VALUE, browserTextFocusedStyle });
				// SoftKeyBar.buildMenu falls back to this table for a command added without an
				// item style, and uses it for every submenu entry, because submenu entries never
				// take a per-command style.
				menuItemStyle = new PropertyTable(1,1,1,1, 5, 5,
					1,1, 1, 1,
					1, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					null, null, 
					new short[]{149, 148, 147, 1}, new Object[]{new Integer(8), new Integer(6), new ColorSource(16760355, false), menuItemFocusedStyle });
				smoothMapItemStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 6, 13, 6, 4, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new CachedBarItem("/bubble_unsel.png", 8307430, 15, 15, 11), null, 
					new short[]{1, 322, 326}, new Object[]{smoothMapItemFocusedStyle, new ColorSource(0x808080, false), "italic"});
				// Shares keys 3 and 132 with choiceGroupFocusedStyle and adds key 1 pointing to
				// it. Both tables hold TRUE_VALUE under 132 and differ in the label table under
				// key 3 and in their colour values.
				choiceGroupStyle = new PropertyTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{3, 132, 1}, new Object[]{choiceGroupLabelStyle, PropertyTable.TRUE_VALUE, choiceGroupFocusedStyle});
				smoothLoginInputFieldBottomStyle = new PropertyTable(10, 10, 0, 0, 10, 4, 2, 11, 4, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{3, 1, 79}, new Object[]{labelLoginTextFieldStyle, smoothLoginInputFieldBottomFocusedStyle, bottomBubbleUnsel });
				smoothSettingsInputFieldBottomStyle = new PropertyTable(0, 0, 0, -1, 10, 4, 2, 11, 4, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{79, 1, 3}, new Object[]{bottomBubbleUnsel, smoothSettingsInputFieldBottomFocusedStyle, labelTextFieldStyle});
				browserTextBoldItalicStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM),
					null, null,	new short[]{209, 1},
					new Object[]{PropertyTable.FALSE_VALUE, browserTextBoldItalicFocusedStyle });
				smoothItemStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 6, 13, 6, 4, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new CachedBarItem("/bubble_unsel.png", 8307430, 15, 15, 11), null, 
					new short[]{1},
					new Object[]{smoothItemFocusedStyle});
				browserTextBoldStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
					null, null, 
					new short[]{209, 1}, new Object[]{PropertyTable.FALSE_VALUE, browserTextBoldFocusedStyle } );
				smoothTextBottomPlainStyle = new PropertyTable(0, 0, 0, -1, 10, 4, 2, 11, 4, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{1, 79, 3}, new Object[]{smoothTextBottomPlainFocusedStyle, bottomBubbleUnsel, labelTextFieldStyle});
				smoothChoiceGroupRadioItemMiddleStyle = new PropertyTable(0, 0, 0, -1, 6, 6, 2, 2, 6, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					middleBubbleUnsel, null, 
					new short[]{1, 11, 12}, new Object[]{smoothChoiceGroupRadioItemMiddleFocusedStyle, "/radiocheck.png", "/radiouncheck.png"});
				smoothTextMiddleHeadlineStyle = new PropertyTable(0, 0, 0, -1, 6, 6, 2, 2, 6, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					middleBubbleUnsel, null, 
					new short[]{1, 11, 12}, new Object[]{smoothTextMiddleHeadlineFocusedStyle, "/checked.png", "/unchecked.png"});
				smoothLoginInputFieldTopStyle = new PropertyTable(10, 10, 0, 0, 10, 6, 6, 4, 6, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null,
					new short[]{190, 3, 1, 79}, new Object[]{"/zybicon.png", labelLoginTextFieldStyle, smoothLoginInputFieldTopFocusedStyle, topBubbleUnsel });
				smoothSettingsInputFieldMiddleStyle = new PropertyTable(0, 0, 0, -1, 10, 4, 2, 11, 4, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{79, 1, 3}, new Object[]{middleBubbleUnsel, smoothSettingsInputFieldMiddleFocusedStyle, labelTextFieldStyle});
				smoothItemListStyle = new PropertyTable(2, 2, 0, 0, 6, 6, 6, 6, 6, 4, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new CachedBarItem("/bubble_unsel_list.png", 8307430, 15, 15, 11), null, 
					new short[]{1},
					new Object[]{smoothItemListFocusedStyle});
				textFieldSymbolListStyle = new PropertyTable(0, 0, 0, 0, 10, 10, 10, 10, 10, 10,
					51, 0x000000, null, defaultFont,
					new ColorFillElement(new ColorSource(0xFFFFFF, false)), null, 
					new short[]{209, 5, 4, 1}, new Object[]{ PropertyTable.FALSE_VALUE, "equal", new Integer(5), textFieldSymbolListFocusedStyle});
				errorStyle = new PropertyTable(10, 10, 0, 0, 5, 5, 5, 12, 5, 5, 
					5171, 0x000000, null, defaultFont,
					bubbleUnsel, null, 
					new short[]{2, 58, 116}, new Object[]{errorTitleStyle,new Integer(150), PropertyTable.TRUE_VALUE});
				smoothLoginInputFieldMiddleStyle = new PropertyTable(10, 10, 0, 0, 10, 4, 2, 11, 4, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					null, null, 
					new short[]{3, 1, 79}, new Object[]{labelLoginTextFieldStyle, smoothLoginInputFieldMiddleFocusedStyle, middleBubbleUnsel });
				smoothChoiceGroupRadioItemBottomStyle = new PropertyTable(0, 0, 0, -1, 6, 6, 4, 11, 6, 2, 
					2048, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					bottomBubbleUnsel, null, 
					new short[]{1, 11, 12}, new Object[]{smoothChoiceGroupRadioItemBottomFocusedStyle, "/radiocheck.png", "/radiouncheck.png" });
				browserInputStyle = new PropertyTable(0, 0, 0, 0, 2, 2, 2, 2, 2, 2,
					2049, 0x000000, new ColorSource(0x000000, false), Font.getDefaultFont(),
					null, new RoundRectBorder(1987926, 1, 10, 10),	
					new short[]{209, 1},
					new Object[]{PropertyTable.FALSE_VALUE, browserInputFocusedStyle });
				browserLinkStyle = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					0, 0xFF,	new ColorSource(0xFF, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
					null, null,
					new short[]{209, 1},
					new Object[]{PropertyTable.FALSE_VALUE, browserLinkFocusedStyle });
				smoothCollapsedItemStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 6, 13, 6, 4
					,1024, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					new CachedBarItem("/bubble_unsel.png", 8307430, 15, 15, 11), null, 
					new short[]{1}, new Object[]{smoothCollapsedItemFocusedStyle });
				menuItemZoomOutStyle = new PropertyTable(1, 1, 1, 1, 5, 5,
					1,1, 1, 1,
					1, 0xffffff, new ColorSource(0xffffff, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					null, null,
					new short[]{190, 1, 149, 148, 147}, new Object[]{"/zoom_out.png", menuItemZoomOutFocusedStyle, new Integer(8), new Integer(6), new ColorSource(16760355, false)});
				groupedItemTopStyle = new PropertyTable(0, 0, 0, 0, 6, 6, 6, 4, 
					6,2,
					0, 0x000000, new ColorSource(0x000000, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					topBubbleUnsel, null, new short[]{1}, new Object[]{groupedItemTopFocusedStyle });
				// Depends on lifestreamBusyIndicatorLabelStyle and bubbleUnsel, both assigned
				// earlier. The last six keys repeat those of busyIndicatorStyle, each table
				// holding its own SpinnerItem.
				lifestreamBusyIndicatorStyle = new PropertyTable(0, 0, 0, 0, 10, 10, 6, 13, 2, 2, 
					10240, 0x000000, null, defaultFont,
					null, null, 
					new short[]{3, 132, 79, 39, 279, 277, 278, 275, 276},	new Object[]{lifestreamBusyIndicatorLabelStyle,PropertyTable.TRUE_VALUE, bubbleUnsel, new SpinnerItem(),
					"/bigloader_02.png", new Integer(10),new Integer(3),"/bigloader_01.png","/bigloader_03.png"});
				warningStyle = new PropertyTable(10, 10, 0, 0, 5, 5, 5, 12, 5, 5, 
					5171, 0x000000, null, defaultFont,
					bubbleUnsel, null, 
					new short[]{2, 58, 116}, new Object[]{warningTitleStyle,new Integer(150), PropertyTable.TRUE_VALUE});
				menuItemUnavailStyle = new PropertyTable(1,1,1,1, 5, 5,
					1,1, 1, 1, 1, 6974058, new ColorSource(6974058, false), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
					, null, null, new short[]{1, 149, 148, 147}, new Object[]{ menuItemUnavailFocusedStyle, new Integer(8), new Integer(6), new ColorSource(16760355, false)});
		}
		
		fallbackStyle = defaultStyle;
		{
			// 103 is only the starting capacity. 146 distinct keys go in below, and
			// getStyle(FormItem) adds more at run time, so the table rehashes as it grows. The
			// number affects when that happens, not what is stored.
			styleTable = new Hashtable(103);
			
			// Every long key is lowercase, and Hashtable compares String keys exactly, so a
			// styleName or caption of "MenuBar" does not find the table stored under "menubar".
			styleTable.put("busyindicator",busyIndicatorStyle);
			styleTable.put("inactivetab",inactiveTabStyle);
			styleTable.put("menubar",menuBarStyle);
			styleTable.put("leftcommand",leftCommandStyle);
			styleTable.put("browseroptionitem",browserOptionItemStyle);
			styleTable.put("topform",topFormStyle);
			styleTable.put("activetab",activeTabStyle);
			styleTable.put("menu",menuStyle);
			styleTable.put("middlecommand",middleCommandStyle);
			// A styleName of "default" finds the same object that a miss falls back to. getStyle
			// caches it under the composite key either way, so a hit on this entry and a miss
			// cannot be told apart afterwards.
			styleTable.put("default",defaultStyle);
			styleTable.put("emptyitem",emptyItemStyle);
			styleTable.put("textfieldsymbolitem",textFieldSymbolItemStyle);
			styleTable.put("title",titleStyle);
			styleTable.put("browseroption",browserOptionStyle);
			styleTable.put("carouselitem",carouselItemStyle);
			styleTable.put("scrollbar",scrollbarStyle);
			styleTable.put("browser",browserStyle);
			styleTable.put("rssdescriptionalert",rssDescriptionAlertStyle);
			styleTable.put("alertcontent",alertContentStyle);
			styleTable.put("tabbar",tabBarStyle);
			styleTable.put("tabbedform",tabbedFormStyle);
			styleTable.put("rightcommand",rightCommandStyle);
			styleTable.put("warningtitle",warningTitleStyle);
			styleTable.put("infotitle",infoTitleStyle);
			styleTable.put("menuitemunavailfocused",menuItemUnavailFocusedStyle);
			styleTable.put("menuitemzoominfocused",menuItemZoomInFocusedStyle);
			styleTable.put("menuitemzoomoutfocused",menuItemZoomOutFocusedStyle);
			styleTable.put("smoothmapitemfocused",smoothMapItemFocusedStyle);
			styleTable.put("browserlinkfocused",browserLinkFocusedStyle);
			styleTable.put("smoothchoicegroupradioitembottomfocused",smoothChoiceGroupRadioItemBottomFocusedStyle);
			styleTable.put("errortitle",errorTitleStyle);
			styleTable.put("menuitemfocused",menuItemFocusedStyle);
			styleTable.put("smoothfilterfocused",smoothFilterFocusedStyle);
			styleTable.put("labeltextfieldfocused",labelTextFieldFocusedStyle);
			styleTable.put("lifestreambusyindicatorlabel",lifestreamBusyIndicatorLabelStyle);
			styleTable.put("groupeditemtopfocused",groupedItemTopFocusedStyle);
			styleTable.put("browsertextfocused",browserTextFocusedStyle);
			styleTable.put("browsertextitalicfocused",browserTextItalicFocusedStyle);
			styleTable.put("smoothtextmiddleheadlinefocused",smoothTextMiddleHeadlineFocusedStyle);
			styleTable.put("browsertextbolditalicfocused",browserTextBoldItalicFocusedStyle);
			styleTable.put("groupeditembottomfocused",groupedItemBottomFocusedStyle);
			styleTable.put("smoothitemlistfocused",smoothItemListFocusedStyle);
			styleTable.put("groupeditemmiddlefocused",groupedItemMiddleFocusedStyle);
			styleTable.put("smoothchoicegroupitembottomfocused",smoothChoiceGroupItemBottomFocusedStyle);
			styleTable.put("choicegrouplabelfocused",choiceGroupLabelFocusedStyle);
			styleTable.put("labellogintextfieldfocused",labelLoginTextFieldFocusedStyle);
			styleTable.put("smoothitemfocused",smoothItemFocusedStyle);
			styleTable.put("smoothcollapseditemfocused",smoothCollapsedItemFocusedStyle);
			styleTable.put("textfieldsymbollistfocused",textFieldSymbolListFocusedStyle);
			styleTable.put("smoothchoicegroupradioitemmiddlefocused",smoothChoiceGroupRadioItemMiddleFocusedStyle);
			styleTable.put("lifestreamitemfocused",lifestreamItemFocusedStyle);
			styleTable.put("browsertextboldfocused",browserTextBoldFocusedStyle);
			styleTable.put("browserinputfocused",browserInputFocusedStyle);
			styleTable.put("loginformtitle",loginFormTitleStyle);
			styleTable.put("choicegroupfocused",choiceGroupFocusedStyle);
			styleTable.put("smoothsettingsinputfieldbottomfocused",smoothSettingsInputFieldBottomFocusedStyle);
			styleTable.put("labellogintextfield",labelLoginTextFieldStyle);
			styleTable.put("labeltextfield",labelTextFieldStyle);
			styleTable.put("smoothlogininputfieldtopfocused",smoothLoginInputFieldTopFocusedStyle);
			styleTable.put("smoothsettingsinputfieldmiddlefocused",smoothSettingsInputFieldMiddleFocusedStyle);
			styleTable.put("smoothtexttopheadlinefocused",smoothTextTopHeadlineFocusedStyle);
			styleTable.put("choicegrouplabel",choiceGroupLabelStyle);
			styleTable.put("smoothtextbottomplainfocused",smoothTextBottomPlainFocusedStyle);
			styleTable.put("smoothlogininputfieldmiddlefocused",smoothLoginInputFieldMiddleFocusedStyle);
			styleTable.put("smoothlogininputfieldbottomfocused",smoothLoginInputFieldBottomFocusedStyle);
			styleTable.put("progress",progressStyle);
			styleTable.put("menuitemzoomin",menuItemZoomInStyle);
			styleTable.put("smoothtexttopheadline",smoothTextTopHeadlineStyle);
			styleTable.put("browsertextitalic",browserTextItalicStyle);
			styleTable.put("info",infoStyle);
			styleTable.put("groupeditembottom",groupedItemBottomStyle);
			styleTable.put("lifestreamitem",lifestreamItemStyle);
			styleTable.put("smoothchoicegroupitembottom",smoothChoiceGroupItemBottomStyle);
			styleTable.put("smoothfilter",smoothFilterStyle);
			styleTable.put("loginform",loginFormStyle);
			styleTable.put("groupeditemmiddle",groupedItemMiddleStyle);
			styleTable.put("browsertext",browserTextStyle);
			styleTable.put("menuitem",menuItemStyle);
			styleTable.put("smoothmapitem",smoothMapItemStyle);
			styleTable.put("choicegroup",choiceGroupStyle);
			styleTable.put("smoothlogininputfieldbottom",smoothLoginInputFieldBottomStyle);
			styleTable.put("smoothsettingsinputfieldbottom",smoothSettingsInputFieldBottomStyle);
			styleTable.put("browsertextbolditalic",browserTextBoldItalicStyle);
			styleTable.put("smoothitem",smoothItemStyle);
			styleTable.put("browsertextbold",browserTextBoldStyle);
			styleTable.put("smoothtextbottomplain",smoothTextBottomPlainStyle);
			styleTable.put("smoothchoicegroupradioitemmiddle",smoothChoiceGroupRadioItemMiddleStyle);
			styleTable.put("smoothtextmiddleheadline",smoothTextMiddleHeadlineStyle);
			styleTable.put("smoothlogininputfieldtop",smoothLoginInputFieldTopStyle);
			styleTable.put("smoothsettingsinputfieldmiddle",smoothSettingsInputFieldMiddleStyle);
			styleTable.put("smoothitemlist",smoothItemListStyle);
			styleTable.put("textfieldsymbollist",textFieldSymbolListStyle);
			styleTable.put("error",errorStyle);
			styleTable.put("smoothlogininputfieldmiddle",smoothLoginInputFieldMiddleStyle);
			styleTable.put("smoothchoicegroupradioitembottom",smoothChoiceGroupRadioItemBottomStyle);
			styleTable.put("browserinput",browserInputStyle);
			styleTable.put("browserlink",browserLinkStyle);
			styleTable.put("smoothcollapseditem",smoothCollapsedItemStyle);
			styleTable.put("menuitemzoomout",menuItemZoomOutStyle);
			styleTable.put("groupeditemtop",groupedItemTopStyle);
			styleTable.put("lifestreambusyindicator",lifestreamBusyIndicatorStyle);
			styleTable.put("warning",warningStyle);
			styleTable.put("menuitemunavail",menuItemUnavailStyle);
			
			// short keys for the same styles
			styleTable.put("0", choiceGroupLabelFocusedStyle);
			// One-character aliases resolve to the same objects as the long names, so a styleName
			// of "5" finds the same table as "infotitle". The keys that getStyle(FormItem) caches
			// always contain '>'. They therefore never overwrite an alias or a long name.
			styleTable.put("1", labelTextFieldFocusedStyle);
			styleTable.put("2", labelLoginTextFieldFocusedStyle);
			styleTable.put("3", labelLoginTextFieldStyle);
			styleTable.put("4", labelTextFieldStyle);
			styleTable.put("5", infoTitleStyle);
			styleTable.put("6", menuItemZoomInFocusedStyle);
			styleTable.put("7", smoothTextTopHeadlineFocusedStyle);
			styleTable.put("8", browserTextItalicFocusedStyle);
			styleTable.put("9", groupedItemBottomFocusedStyle);
			// Keys are case-sensitive, so "A" and "a" name different tables,
			// lifestreamItemFocusedStyle and browserLinkFocusedStyle. The aliases run "0" to "9",
			// then "A" to "Z", then "a" to "g".
			styleTable.put("A", lifestreamItemFocusedStyle);
			styleTable.put("B", smoothChoiceGroupItemBottomFocusedStyle);
			styleTable.put("C", smoothFilterFocusedStyle);
			styleTable.put("D", loginFormTitleStyle);
			styleTable.put("E", groupedItemMiddleFocusedStyle);
			styleTable.put("F", browserTextFocusedStyle);
			styleTable.put("G", menuItemFocusedStyle);
			styleTable.put("H", smoothMapItemFocusedStyle);
			styleTable.put("I", choiceGroupLabelStyle);
			styleTable.put("J", choiceGroupFocusedStyle);
			styleTable.put("K", smoothLoginInputFieldBottomFocusedStyle);
			styleTable.put("L", smoothSettingsInputFieldBottomFocusedStyle);
			styleTable.put("M", browserTextBoldItalicFocusedStyle);
			styleTable.put("N", smoothItemFocusedStyle);
			styleTable.put("O", browserTextBoldFocusedStyle);
			styleTable.put("P", smoothTextBottomPlainFocusedStyle);
			styleTable.put("Q", smoothChoiceGroupRadioItemMiddleFocusedStyle);
			styleTable.put("R", smoothTextMiddleHeadlineFocusedStyle);
			styleTable.put("S", smoothLoginInputFieldTopFocusedStyle);
			styleTable.put("T", smoothSettingsInputFieldMiddleFocusedStyle);
			styleTable.put("U", smoothItemListFocusedStyle);
			styleTable.put("V", textFieldSymbolListFocusedStyle);
			styleTable.put("W", errorTitleStyle);
			styleTable.put("X", smoothLoginInputFieldMiddleFocusedStyle);
			styleTable.put("Y", smoothChoiceGroupRadioItemBottomFocusedStyle);
			styleTable.put("Z", browserInputFocusedStyle);
			styleTable.put("a", browserLinkFocusedStyle);
			styleTable.put("b", smoothCollapsedItemFocusedStyle);
			styleTable.put("c", menuItemZoomOutFocusedStyle);
			styleTable.put("d", groupedItemTopFocusedStyle);
			styleTable.put("e", lifestreamBusyIndicatorLabelStyle);
			styleTable.put("f", warningTitleStyle);
			styleTable.put("g", menuItemUnavailFocusedStyle);
				
			// Each of these keys was already put above with the same table. Hashtable.put replaces
			// the value for an existing key, so these calls leave every mapping as it was.
			styleTable.put("error", errorStyle);
			styleTable.put("warning", warningStyle);
			styleTable.put("f", warningTitleStyle);
			styleTable.put("progress", progressStyle);
			styleTable.put("5", infoTitleStyle);
			styleTable.put("menuitemunavail", menuItemUnavailStyle);
			styleTable.put("g", menuItemUnavailFocusedStyle);
			styleTable.put("menuitemzoomin", menuItemZoomInStyle);
			styleTable.put("6", menuItemZoomInFocusedStyle);
			styleTable.put("menuitemzoomout", menuItemZoomOutStyle);
			styleTable.put("c", menuItemZoomOutFocusedStyle);
		}
		{
			// Each label repeats the long key its table is registered under above. When adding or
			// renaming a style, keep the assignment, the styleTable key and the label in step.
			defaultStyle.label="default";
			busyIndicatorStyle.label="busyindicator";
			inactiveTabStyle.label="inactivetab";
			menuBarStyle.label="menubar";
			leftCommandStyle.label="leftcommand";
			browserOptionItemStyle.label="browseroptionitem";
			topFormStyle.label="topform";
			activeTabStyle.label="activetab";
			menuStyle.label="menu";
			middleCommandStyle.label="middlecommand";
			emptyItemStyle.label="emptyitem";
			textFieldSymbolItemStyle.label="textfieldsymbolitem";
			titleStyle.label="title";
			browserOptionStyle.label="browseroption";
			carouselItemStyle.label="carouselitem";
			scrollbarStyle.label="scrollbar";
			browserStyle.label="browser";
			rssDescriptionAlertStyle.label="rssdescriptionalert";
			alertContentStyle.label="alertcontent";
			tabBarStyle.label="tabbar";
			tabbedFormStyle.label="tabbedform";
			rightCommandStyle.label="rightcommand";
			warningTitleStyle.label="warningtitle";
			infoTitleStyle.label="infotitle";
			menuItemUnavailFocusedStyle.label="menuitemunavailfocused";
			menuItemZoomInFocusedStyle.label="menuitemzoominfocused";
			menuItemZoomOutFocusedStyle.label="menuitemzoomoutfocused";
			smoothMapItemFocusedStyle.label="smoothmapitemfocused";
			browserLinkFocusedStyle.label="browserlinkfocused";
			smoothChoiceGroupRadioItemBottomFocusedStyle.label="smoothchoicegroupradioitembottomfocused";
			errorTitleStyle.label="errortitle";
			menuItemFocusedStyle.label="menuitemfocused";
			smoothFilterFocusedStyle.label="smoothfilterfocused";
			labelTextFieldFocusedStyle.label="labeltextfieldfocused";
			lifestreamBusyIndicatorLabelStyle.label="lifestreambusyindicatorlabel";
			groupedItemTopFocusedStyle.label="groupeditemtopfocused";
			browserTextFocusedStyle.label="browsertextfocused";
			browserTextItalicFocusedStyle.label="browsertextitalicfocused";
			smoothTextMiddleHeadlineFocusedStyle.label="smoothtextmiddleheadlinefocused";
			browserTextBoldItalicFocusedStyle.label="browsertextbolditalicfocused";
			groupedItemBottomFocusedStyle.label="groupeditembottomfocused";
			smoothItemListFocusedStyle.label="smoothitemlistfocused";
			groupedItemMiddleFocusedStyle.label="groupeditemmiddlefocused";
			smoothChoiceGroupItemBottomFocusedStyle.label="smoothchoicegroupitembottomfocused";
			choiceGroupLabelFocusedStyle.label="choicegrouplabelfocused";
			labelLoginTextFieldFocusedStyle.label="labellogintextfieldfocused";
			smoothItemFocusedStyle.label="smoothitemfocused";
			smoothCollapsedItemFocusedStyle.label="smoothcollapseditemfocused";
			textFieldSymbolListFocusedStyle.label="textfieldsymbollistfocused";
			smoothChoiceGroupRadioItemMiddleFocusedStyle.label="smoothchoicegroupradioitemmiddlefocused";
			lifestreamItemFocusedStyle.label="lifestreamitemfocused";
			browserTextBoldFocusedStyle.label="browsertextboldfocused";
			browserInputFocusedStyle.label="browserinputfocused";
			loginFormTitleStyle.label="loginformtitle";
			choiceGroupFocusedStyle.label="choicegroupfocused";
			smoothSettingsInputFieldBottomFocusedStyle.label="smoothsettingsinputfieldbottomfocused";
			labelLoginTextFieldStyle.label="labellogintextfield";
			labelTextFieldStyle.label="labeltextfield";
			smoothLoginInputFieldTopFocusedStyle.label="smoothlogininputfieldtopfocused";
			smoothSettingsInputFieldMiddleFocusedStyle.label="smoothsettingsinputfieldmiddlefocused";
			smoothTextTopHeadlineFocusedStyle.label="smoothtexttopheadlinefocused";
			choiceGroupLabelStyle.label="choicegrouplabel";
			smoothTextBottomPlainFocusedStyle.label="smoothtextbottomplainfocused";
			smoothLoginInputFieldMiddleFocusedStyle.label="smoothlogininputfieldmiddlefocused";
			smoothLoginInputFieldBottomFocusedStyle.label="smoothlogininputfieldbottomfocused";
			progressStyle.label="progress";
			menuItemZoomInStyle.label="menuitemzoomin";
			smoothTextTopHeadlineStyle.label="smoothtexttopheadline";
			browserTextItalicStyle.label="browsertextitalic";
			infoStyle.label="info";
			groupedItemBottomStyle.label="groupeditembottom";
			lifestreamItemStyle.label="lifestreamitem";
			smoothChoiceGroupItemBottomStyle.label="smoothchoicegroupitembottom";
			smoothFilterStyle.label="smoothfilter";
			loginFormStyle.label="loginform";
			groupedItemMiddleStyle.label="groupeditemmiddle";
			browserTextStyle.label="browsertext";
			menuItemStyle.label="menuitem";
			smoothMapItemStyle.label="smoothmapitem";
			choiceGroupStyle.label="choicegroup";
			smoothLoginInputFieldBottomStyle.label="smoothlogininputfieldbottom";
			smoothSettingsInputFieldBottomStyle.label="smoothsettingsinputfieldbottom";
			browserTextBoldItalicStyle.label="browsertextbolditalic";
			smoothItemStyle.label="smoothitem";
			browserTextBoldStyle.label="browsertextbold";
			smoothTextBottomPlainStyle.label="smoothtextbottomplain";
			smoothChoiceGroupRadioItemMiddleStyle.label="smoothchoicegroupradioitemmiddle";
			smoothTextMiddleHeadlineStyle.label="smoothtextmiddleheadline";
			smoothLoginInputFieldTopStyle.label="smoothlogininputfieldtop";
			smoothSettingsInputFieldMiddleStyle.label="smoothsettingsinputfieldmiddle";
			smoothItemListStyle.label="smoothitemlist";
			textFieldSymbolListStyle.label="textfieldsymbollist";
			errorStyle.label="error";
			smoothLoginInputFieldMiddleStyle.label="smoothlogininputfieldmiddle";
			smoothChoiceGroupRadioItemBottomStyle.label="smoothchoicegroupradioitembottom";
			browserInputStyle.label="browserinput";
			browserLinkStyle.label="browserlink";
			smoothCollapsedItemStyle.label="smoothcollapseditem";
			menuItemZoomOutStyle.label="menuitemzoomout";
			groupedItemTopStyle.label="groupeditemtop";
			lifestreamBusyIndicatorStyle.label="lifestreambusyindicator";
			warningStyle.label="warning";
			menuItemUnavailStyle.label="menuitemunavail";		
		}
			
		// Same object as defaultStyle, not a copy, as is fallbackStyle.
		currentStyle = defaultStyle;	
		
		// Created after every style, during Theme's class initialization, so LocalizedStrings
		// must be usable at that point. An exception here fails the whole class initialization.
		okCommand = new Command(LocalizedStrings.getString(51),Command.OK,2);
		// SoftKeyBar shows the labels of okCommand and cancelCommand on its soft keys while its
		// menu is open. Both commands have priority 2, and cancelCommand has type CANCEL, so it
		// would count as a right soft-key command if it were added to a SoftKeyBar.
		cancelCommand = new Command(LocalizedStrings.getString(44),Command.CANCEL,2);
	}
	
	/**
	 * Looks the style up by "owner>parent>style" and then by looser keys;
	 * a match is cached under the full key.
	 */
	public static PropertyTable getStyle(FormItem item) {
		PropertyTable matched = null;
		
		// item must be non-null. An item without an owner gets defaultStyle before any key is
		// built, and nothing is cached for it.
		if(item.owner == null) return defaultStyle;
		
		String styleString = item.styleName;
		// A null caption is appended as "null" by StringBuffer.append and by string concatenation.
		// The composite keys then read "null>..." and "null ...", and such an item is still looked
		// up and cached under them.
		String myType =  item.owner.caption;
		StringBuffer buf = new StringBuffer();
		buf.append(myType);
		String genericCache;
		
		if (item.parent == null) {
			// For caption "main" and styleName "menu", the lookup of "main>menu" misses, "main
			// menu" misses and the plain "menu" yields menuStyle, which is stored under
			// "main>menu". The next call for the same pair then returns from the first lookup.
			buf.append('>').append(styleString);
			genericCache = buf.toString();
			PropertyTable exact = (PropertyTable)styleTable.get(genericCache);
			
			// A hit on the full key comes from an earlier cached call or from an entry registered
			// under exactly that name, so there is nothing to store.
			if (exact != null) return exact;
			
			// A top-level item tries only the space-joined owner key before the plain style name.
			// The "*" form and the parent-based forms exist only in the nested branch.
			matched = (PropertyTable)styleTable.get(myType + " " + styleString);
		} else if (item.parent.parent == null) {
			FormItem parent = item.parent;
			String parentType = parent.styleName;
			// The parent's own style name takes precedence; its type name is used only when that
			// name is null.
			if (parentType == null)
				parentType = parent.getTypeName();
			
			// Lookup order for an item with a parent but no grandparent. Take caption "main",
			// parent style "choicegroup" and item style "choicegrouplabel". The keys tried are
			// "main>choicegroup>choicegrouplabel", "main choicegrouplabel",
			// "main*choicegrouplabel", "choicegroup>choicegrouplabel", "choicegroup
			// choicegrouplabel" and finally the plain "choicegrouplabel". The last yields
			// choiceGroupLabelStyle, which is then cached under the first key. Owner-based keys
			// are tried before parent-based ones, so a "caption style" entry wins over a
			// "parent>style" entry.
			buf.append('>').append(parentType).append('>').append(styleString);
			genericCache = buf.toString();
			PropertyTable exact = (PropertyTable)styleTable.get(genericCache);
			
			if (exact != null) return exact;
			
			matched = (PropertyTable)styleTable.get(myType + " " + styleString);
			if (matched == null) {
				matched = (PropertyTable)styleTable.get(myType + "*" + styleString);
				
				if (matched == null) {
					matched = (PropertyTable)styleTable.get(parentType + ">" + styleString);
					
					if (matched == null) {
						matched = (PropertyTable)styleTable.get(parentType + " " + styleString);
					}
				}
			}
		} else {
			// Items two or more levels deep get no composite key. They resolve by plain style name
			// only, and the result is not cached, so every call repeats the lookup.
			genericCache = null;
		}
		
		// An item without a style name has no plain-name entry either (Hashtable takes no null key).
		if ((matched == null) && (styleString == null ||
				(matched = (PropertyTable)styleTable.get(styleString)) == null)) {
			// Reached when every composite and plain lookup has missed. For top-level and
			// one-level items the fallback is then stored under the composite key just like a real
			// match, so the result returned is never null.
			matched = defaultStyle;
		}
		
		if ((genericCache != null) &&  (matched != null)) {
			// Nothing in this class removes these cached entries. A full key stays bound to the
			// first table it resolved to, defaultStyle included, even if a closer-matching entry
			// is put into styleTable afterwards. Every distinct combination of caption, parent
			// style and item style adds one entry that lasts as long as the class.
			styleTable.put(genericCache, matched);
		}
		
		return matched;
	}
	
	/**
	 * Resolves a canvas style from its caption alone; c must be non-null.
	 */
	public static PropertyTable getStyle(BaseCanvas c) {
		// A caption of "tabbedform" returns tabbedFormStyle, and a caption of "main" with no such
		// key returns defaultStyle. Composite keys cached by getStyle(FormItem) live in the same
		// table, so a caption such as "main>menu" can match one of them once it exists.
		PropertyTable style = null;
		
		// The caption is matched directly against the long style names and the one-character
		// aliases. A caption equal to any key, such as "menu", therefore picks that style.
		// Hashtable rejects a null key, so the caption must be non-null. A miss returns
		// defaultStyle and is not cached.
		if ((style=(PropertyTable)styleTable.get(c.caption)) == null) {
			return defaultStyle;
		}
		
		return style;
	}

	/**
	 * These three fields are public and static and are not assigned anywhere in this class, so
	 * they stay null until code outside it sets them.
	 */
	public static BaseCanvas currentCanvas;
	public static Display display;
	public static RefreshThread refreshThread;
	/**
	 * okCommand and cancelCommand get their values near the end of the static block above. Static
	 * field initializers and static blocks run in textual order, so adding an initializer here,
	 * even "= null", would run after that block and overwrite both commands.
	 */
	public static Command okCommand;
	public static Command cancelCommand;
}
