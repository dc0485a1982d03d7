/*
 * Base for screens that show one of several tabs in a single content panel. Per-tab arrays indexed
 * by tabIndex hold each tab's items, saved scroll offset, selected item and a placeholder built on
 * first need. Switching tabs saves the current tab's state, changes the index and rebuilds the
 * panel. setTabs must be called before any tab is filled or shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public abstract class TabbedScreen extends PanelScreen implements CommandListener {
	protected int tabIndex = 0;
	protected Vector[] tabItems;
	protected int[] tabCursors;
	protected FormItem[] tabSelections;
	private FormItem[] placeholderItems;
	protected String[] tabTitles;
	private String[] tabEmptyTexts;
	protected LoaderLabel titleItem2;
	
	protected static SocialPhoneBook phoneBook;
	
	/**
	 * Created at class load, which triggers the first LocalizedStrings lookup if none has happened
	 * yet.
	 */
	public static final Command primaryCommand2 = new Command(LocalizedStrings.getString(14), Command.ITEM, 1);
	public static final Command secondaryCommand2 = new Command(LocalizedStrings.getString(20), Command.ITEM, 0);
	
	protected CommandHandler screenListener;
	protected CommandListener commandListener2;

	public TabbedScreen(String title, PropertyTable style) {
		super(null, style);
		
		content.laidOut = true;
		
		titleItem2 = LoaderLabel.create(title);
		super.setTitleItem(titleItem2);
		
		// The superclass listener stays this object; setCommandListener below only records a
		// second listener.
		super.setCommandListener(this);
	}

	public final void setTabs(String[] titles, String[] emptyTexts) {
		this.tabTitles = titles;
		this.tabEmptyTexts = emptyTexts;
		this.tabSelections = new FormItem[titles.length];
		// emptyTexts needs at least as many entries as titles, or the placeholder lookup for an
		// empty tab fails.
		this.placeholderItems = new FormItem[emptyTexts.length];
		tabItems = new Vector[titles.length];
		tabCursors = new int[titles.length];
		
		for(int i = 0; i < titles.length; i++) {
			tabItems[i] = new Vector();
		}
	}

	public void addTabItem(int tab, FormItem item) {
		// The first item added to a tab becomes its initial selection.
		if(tabSelections[tab] == null) {
			tabSelections[tab] = item;
		}
		tabItems[tab].addElement(item);
	}

	public final void showCurrentTab() {
		content.clear();
		FormItem item;
		for (int i = 0; i < tabItems[tabIndex].size(); i++) {
			item = (FormItem) tabItems[tabIndex].elementAt(i);

			addItem(item, null);
		}

		// An empty tab shows a placeholder label, built once from its empty text and reused after
		// that.
		if(tabItems[tabIndex].size() == 0) {
			if(placeholderItems[tabIndex]==null) {
				placeholderItems[tabIndex] = new TextLabel("", tabEmptyTexts[tabIndex], Theme.emptyItemStyle);
				placeholderItems[tabIndex].setAlignment(3);
			}
			addItem(placeholderItems[tabIndex], null);
		}

		// Restores the offset saved by saveTabState; a value of -1 skips the call.
		if(tabCursors[tabIndex] != -1) scrollToOffset(tabCursors[tabIndex], false);
		focusItem(tabSelections[tabIndex]);
	}

	public final void setModel(Object object) {
		screenListener = (CommandHandler) object;
	}
	
	public void setCommandListener(CommandListener listener) {
		commandListener2 = listener; 
	}

	public void setTitle(String title) {
		if (titleItem != null) {
			((LoaderLabel) titleItem).setText(title);
		}
	}

	protected final void saveTabState() {
		tabSelections[tabIndex] = content.getSelectedItem();
		tabCursors[tabIndex] = content.getScrollOffset();
	}

	protected final void switchToTab(int newTabIndex) {
		saveTabState();
		// Expects a non-negative index, and larger ones wrap, so 5 with 3 tabs selects tab 2.
		// Unlike nextTab and previousTab, this does not cancel pending requests.
		tabIndex = newTabIndex % tabItems.length;
		showCurrentTab();
	}

	protected void nextTab() {
		saveTabState();
		// Wraps from the last tab to tab 0, just as previousTab wraps from 0 to the last tab.
		tabIndex = (tabIndex + 1) % tabItems.length;
		RequestController.getInstance().cancelAll();
		showCurrentTab();
	}

	protected void previousTab() {
		saveTabState();
		tabIndex--;
		if (tabIndex < 0) {
			tabIndex = tabItems.length - 1;
		}
		RequestController.getInstance().cancelAll();
		showCurrentTab();
	}

	protected static boolean isBackKey(int keyCode) {
		return keyCode == -10;
	}

	public static void setPhoneBook(SocialPhoneBook phoneBook) {
		TabbedScreen.phoneBook = phoneBook;
	}

	public final int getCurrentTab() {
		return tabIndex;
	}
}
