import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
* Tabbed contact screen that contains contact lists, nearby visible 
* friends, and call history.
*/
public final class TabbedContactScreen extends TabbedScreen 
	implements Refreshable, CommandHandler, CommandListener
{
	/**
	* Set once a set of changes has been received.  The nearby list is only
	* rebuilt after that.
	*/
	private boolean listLoaded = false;

	/**
	* Last position used to build the nearby list.  Saved so that the list is
	* rebuilt when the position changes, and not otherwise.
	*/
	private GeoPosition lastSyncKey = new GeoPosition();

	/**
	* Default command for the list items.
	*/
	public static final Command openCommand =
		new Command(LocalizedStrings.getString(20), Command.ITEM, 0);

	/**
	* Command added to items outside the favorites list.
	*/
	public static final Command addFavoriteCommand =
		new Command(LocalizedStrings.getString(12), Command.ITEM, 2);

	/**
	* Command added to items in the favorites list.
	*/
	public static final Command removeFavoriteCommand =
		new Command(LocalizedStrings.getString(133), Command.ITEM, 2);

	/**
	* Search field while a search is active.
	*/
	private TextInput searchField;

	/**
	* Search field that is shown when a search starts.
	*/
	private TextInput defaultSearchField;

	/**
	* Tab bar.
	*/
	private TabBar tabBar;

	/**
	* Commands added through addTrackedCommand.
	*/
	private final Vector addedCommands = new Vector();

	/**
	* Command pairs added through addPairedCommand.
	*/
	private final Vector commandPairs = new Vector();

	/**
	* Collection of tabs that contain items that should appear in the tab.  
	* Items should be added to these maps, and then added to the item list 
	* that is displayed when the user switches tabs.
	*/
	private ObjectHashMap[] tabLists;

	/**
	*  Creates the tabbed contact screen.
	*
	*  @param title  The title for the screen
	*  @param style  The style to use for this list
	*/
	public TabbedContactScreen(String title, PropertyTable style) 
	{
		super(title, style);

		String[] tabNames =
			new String[] {
				LocalizedStrings.getString(26),
				LocalizedStrings.getString(24),
				LocalizedStrings.getString(25),
				LocalizedStrings.getString(28),
				LocalizedStrings.getString(27)
			};

		// Get tab images.
		Image[] iconImages = new Image[5];
		// If one image fails to load, that slot and every later slot stay null, and the tab bar is
		// built with them.
		try 
		{
			iconImages[0] = Image.createImage("/phonebook.png");
			iconImages[1] = Image.createImage("/favorite.png");
			iconImages[2] = Image.createImage("/nearby.png");
			iconImages[3] = Image.createImage("/zyb_users.png");
			iconImages[4] = Image.createImage("/history.png");
		}
		catch(Exception e) 
		{ 
		}

		// Tab descriptions.
		String[] tabDescs = new String[] {
			LocalizedStrings.getString(93),
			LocalizedStrings.getString(91),
			LocalizedStrings.getString(92),
			LocalizedStrings.getString(95),
			LocalizedStrings.getString(94)
		};

		// Add the tabs to the "tabbed strip".
		setTabs(tabNames, tabDescs);

		// Create the tab bar.
		tabBar = new TabBar(tabNames, iconImages, Theme.tabBarStyle);

		tabBar.setOffset(0);
		setPanel(16, tabBar);

		// Create the tab lists.
		tabLists = new ObjectHashMap[tabNames.length];
		// The index order follows tabNames: 0 all, 1 favorites, 2 nearby, 3 users, 4 history.
		// addContact, applyChanges and refreshTabs rely on these indices.
		for ( int i = 0 ; i < tabNames.length; ++i )
			tabLists[i] = new ObjectHashMap();

		// Create the search field.
		defaultSearchField =
			new TextInput(null, "", 30, 0,
				Theme.smoothFilterStyle);
		defaultSearchField.applyConstraints(0);
		defaultSearchField.setRefreshListener(this);
		defaultSearchField.setListener(this);
		defaultSearchField.setLocked(false);
		defaultSearchField.setSelectCommand(TextInput.editCommand);

		// Show the last selected tab.
		switchToTab(Settings.getInstance().getSelectedIndex());
		// Runs after showTab so the tab bar and the title follow the tab that showTab left
		// selected.
		tabBar.selectTab(tabIndex);
		titleItem2.setText(tabTitles[tabIndex]);
	}

	/**
	*  Adds a contact to the contact list.
	*
	*  @param item  The contact being added
	*/
	public final void addContact(ContactRecord item) 
	{
		// Need to make sure that we have a uid.
		if(item.uid == null) item.uid = "";

		// Add contact to the right lists.
		for ( int i = 0; i < tabLists.length; ++i )
		{ 
			// Add to "All" list.
			if ( i == 0 ||
				// Add to "Favorites" list.
				(i == 1 && item.isFavorite()) ||
				// Add to the users list.
				(i == 3 && item.isUser()) )
			{ 
				// addToList skips a uid that is already present, so repeated calls add no
				// duplicates. Lists are keyed by uid, so two contacts with the same uid
				// share one entry and the first one is kept.
				addToList(item, i);
			}
		}
	}

	/**
	* Updates a contact in every list that holds it, and adds it to the
	* users list if it belongs there.
	*
	* @param item  The contact being updated.
	*/
	public final void replaceContact(ContactRecord item) 
	{
		// Need to make sure that we have a uid.
		if (item.uid == null ) item.uid = "";

		TextItem temp;
		for ( int i = 0; i < tabLists.length; ++i )
		{
			// See if it's in the list.
			temp = (TextItem) 
				tabLists[i].get(item.uid);

			// Update it if it is.
			if ( temp != null )
			{
				// Only a change reported by applyData marks the list for rebuilding. This method
				// never removes an entry, and only the users list can gain a new one.
				if ( temp.applyData(item) == true )
					tabDirty[i] = true;
			}

			// Add it to the users list if it belongs there.
			else if ( i == 3 && 
				item.isUser() == true ) addToList(item, 3);
		}
	}

	/**
	* Adds a contact to a particular list.
	*
	* @param contact    The contact being added.
	* @param listIndex  The index of the list to add it to.
	*/
	private void addToList(ContactRecord contact, int listIndex)
	{
		// Need to make sure that we have a uid.
		if (contact.uid == null) 
			contact.uid = "";

		// See if it's not already in the list.
		if ( tabLists[listIndex].containsKey(
			contact.uid) == false )
		{
			// An entry is only created for a new uid. An existing entry keeps its item and its
			// commands.
			TextItem element =
				new TextItem(
					contact, //text
					Theme.smoothItemListStyle); // style
			element.addCommand(openCommand);
			element.setSelectCommand(openCommand);

			// Favorites get a different command than the other lists.
			if ( listIndex != 1 )
			{
				element.addCommand(addFavoriteCommand);
			}
			else
			{
				element.addCommand(removeFavoriteCommand);
			}

			element.addCommand(primaryCommand2);
			element.setListener(screenListener);
			tabLists[listIndex].put(contact.uid, element);

			// Marks the list so the next refreshTabs rebuilds its displayed items.
			tabDirty[listIndex] = true;
		}
	}

	/**
	* Adds a contact, by uid, to the favorites list.
	*
	* @param uid  The uid of the contact being added to the list.
	*/
	public final void addFavorite(String uid)
	{
		// Add the person to the list.
		ContactRecord item =
			ContactManager.getInstance().getContact(uid);
		item.setFavorite(true);
		// The list and screen are updated before the save. A failing save is ignored, so the
		// favorite is shown even if it was not stored.
		addToList(item, 1);
		refreshTabs();

		// Save the contact.
		try{
			ContactManager.getInstance().saveContact(item);
		}catch(Exception e){}
	}

	/**
	* Removes the given contact from the favorites list.
	*
	* @param uid  The uid of the contact being removed.
	*/
	public final void removeFavorite(String uid) 
	{
		// Remove the contact from the list.
		ContactRecord item = 
			ContactManager.getInstance().getContact(uid);
		item.setFavorite(false);
		// As with addFavorite, the screen changes even if the save below fails.
		removeFromList(item, 1);
		refreshTabs();

		// Save the contact.
		try{
			ContactManager.getInstance().saveContact(item);
		}catch(Exception e){}
	}

	/**
	* Removes a contact from the given list.
	*
	* @param contact    The contact being removed.
	* @param listIndex  The list it is being removed from.
	*/
	private void removeFromList(ContactRecord contact, int listIndex)
	{
		// The list is marked dirty only when an entry was actually removed, so absent uids cause
		// no rebuild.
		if ( tabLists[listIndex].containsKey(
			contact.uid) == true )
		{
			tabLists[listIndex].remove(contact.uid);
			tabDirty[listIndex] = true;
		}
	}

	/**
	* Updates a contact in the contact list.
	*
	* @param item  The contact being updated.
	*/
	public final void updateContact(ContactRecord item) 
	{
		// Need to make sure that we have a uid.
		if(item.uid == null) item.uid = "";

		// Replace the entry in the phonebook list.
		TextItem element =
			new TextItem(
				item, //text
				Theme.smoothItemListStyle); // style
		// put replaces any entry under the same uid. Only the phonebook list is touched.
		tabLists[0].put(item.uid, element);

		tabDirty[0] = true;
	}

	/**
	*  Removes the empty-uid entry from the phonebook list and refreshes the
	*  screen.
	*/
	public final void removeOwnProfile() 
	{
		// Contacts with a null uid are stored under the empty key, so this drops that single
		// entry only.
		tabLists[0].remove("");
		tabDirty[0] = true;
		// Rebuild the items first, then show the tab again, then repaint.
		refreshTabs();
		showCurrentTab();
		ScreenHost.refresh(this);
	}

	/**
	* Updates the nearby list based on the set of changes that were received.
	*
	* @param items   An array of contacts that were changed.
	* @param action  The action applied to the data in the array, whether it be
	*                adding, changing, or removing it.
	*/
	public final void applyChanges(ContactRecord[] items, byte action) 
	{
		// Set flag to indicate that the contact list has been loaded.
		if (items != null) listLoaded = true;

		// Make sure the location service exists.
		CellTracker.getInstance();

		// Get the last known location.
		CellLocation2 listInfo = CellTracker.getLastLocation();
		// The nearby list is rebuilt from scratch only for action 0, once a change set has
		// arrived, and only if the position differs from the saved one. Positions are compared by
		// hashCode, so two positions with equal hashes count as unchanged.
		if (listInfo != null && listInfo.position != null )
		{
			// Rebuild the list completely if the position has changed.
			if ( listLoaded && action == 0 &&
				(lastSyncKey == null || 
				listInfo.position.hashCode() !=
					lastSyncKey.hashCode()) )
			{
				// Remove all nearby items.
				tabItems[2].removeAllElements();
				// Both the displayed items and the backing table are cleared so nothing old
				// survives the rebuild.
				tabLists[2].clear();

				// Rebuild from the stored list of uids.
				ImageBatch queue = 
					ContactManager.getInstance().getKeysInOrder();
				// Holds the store's lock while reading the queue and looking up each contact.
				synchronized(ContactManager.getInstance())
				{
					for ( int i = 0; i < queue.count; ++i )
					{
						ContactRecord item =
							ContactManager.getInstance().getContact(
								(String)queue.get(i));
						// Only contacts whose primaryRef has a value appear in the nearby list.
						if ( item.primaryRef != null &&
							item.primaryRef.description != 
							null )
							addNearbyEntry(item);
					}
				}
			}

			// Update items.
			else if(action == 1) // ADD
			{
				// Add list items.
				for(int i = 0; i < items.length; i++)
				{
					// For actions 1 to 3, items must be non-null. A null array throws
					// NullPointerException here.
					ContactRecord item = 
						items[i];
					if(item.primaryRef != null && 
						item.primaryRef.description != null)
						addNearbyEntry(item);
				}
			}
			else if(action == 2) // CHANGE
			{
				// Update the item if it exists, and if not add it.
				for(int i = 0; i < items.length; i++)
				{
					ContactRecord item = items[i];
					// A changed contact that lost its primaryRef value is removed from the nearby
					// list.
					if(item.primaryRef != null && 
						item.primaryRef.description != null)
					{
						// Find the contact in its list.
						DistanceItem existingItem =
							(DistanceItem)
							tabLists[2].get(
								item.uid);

						if(existingItem != null)
						{
							existingItem.applyData(item);
							tabDirty[2] = true;
						}
						else
							addNearbyEntry(item);
					}
					else
						removeNearbyEntry(item);
				}
			}
			else if(action == 3) // REMOVE
			{
				// Remove the nearby items.
				for( int i = 0; i < items.length; i++ )
				{
					ContactRecord item = items[i];
					// Contacts without a primaryRef value are left in place.
					if(item.primaryRef != null && 
						item.primaryRef.description != null)
						removeNearbyEntry(item);
				}
			}
		}
		else
		{
			// Remove all items.
			tabItems[2].removeAllElements();
			// Without a position fix, the nearby list is emptied.
			tabLists[2].clear();
		}

		// Save position and then refresh the contact list.
		if (listInfo != null && listInfo.position != null ){
			// Saved whether or not a rebuild ran. A null value forces a rebuild on the next fix
			// with action 0, once a change set has arrived.
			lastSyncKey = listInfo.position;
		}else{
			lastSyncKey = null;
		}

		refreshTabs();
	}

	/**
	* Adds an entry to the nearby list.
	*
	* @param item  The contact being added.
	*/
	private void addNearbyEntry(ContactRecord item)
	{
		// Create a new item.
		DistanceItem element = 
			new DistanceItem(
				item, //text
				Theme.smoothItemListStyle); // style

		element.addCommand(openCommand);
		element.setSelectCommand(openCommand);
		element.addCommand(primaryCommand2);

		// Add item to the list.
		element.setListener(screenListener);
		// put replaces any entry with the same uid.
		tabLists[2].put(item.uid, element);
		tabDirty[2] = true;
	}

	/**
	* Removes an entry from the nearby list.
	*
	* @param item  The contact being removed.
	*/
	private void removeNearbyEntry(ContactRecord item)
	{
		// Look up the item.
		DistanceItem element = 
			(DistanceItem) 
			tabLists[2].get(item.uid);

		// Remove item from list.
		if(element != null) { tabLists[2].remove(item.uid); tabDirty[2] = true; }
	}

	/**
	* Removes the given contact from all lists.
	*
	* @param contact  The contact being removed.
	*/
	public final void removeContactFromAll(ContactRecord contact)
	{
		for(int i = 0; i < tabLists.length; i++)
		{
			removeFromList(contact, i);
		}
	}

	/**
	* Marks the tab lists whose displayed items have to be rebuilt.
	*/
	private boolean[] tabDirty =
		new boolean[] {
			false, false, false, false,
			true
		};

	/**
	* Refreshes the contact tabs.
	*/
	public final void refreshTabs()
	{
		// Fill all lists.
		boolean refreshTab = false;
		Object[] items;
		TextItem item;
		// History, at index 4, is skipped here and built below in reverse order.
		for ( int x = 0; x < tabLists.length; ++x )
		{
			// Make sure the list is dirty.
			if ( tabDirty[x] == true && x != 4 )
			{
				// Clear list.
				tabItems[x].removeAllElements();

				// Sort the items.
				items = tabLists[x].values();
				ShellSorter.sort(items);

				// Add all items.
				for ( int y = 0; y < items.length; ++y )
				{
					item = 
						(TextItem) items[y];
					addTabItem(x, item);
				}

				// Set refresh tab if it's the current one.
				if ( x == tabIndex ) refreshTab = true;

				// Reset tab status.
				tabDirty[x] = false;
			}
		}

		// Update the history tab.
		if ( tabDirty[4] == true )
		{
			// Clear list.
			tabItems[4].removeAllElements();

			// Sort the items.
			items = tabLists[4].values();
			// Sorted like the other lists, then added from the end, so history shows in reverse
			// sorted order.
			ShellSorter.sort(items);

			// Add all items, last first.
			for ( int y = items.length - 1;
				y >= 0; --y )
			{
				item = 
					(TextItem) items[y];
				addTabItem(4, item);
			}

			// Set refresh tab if it's the current one.
			if ( 4 == tabIndex ) refreshTab = true;

			// Reset tab status.
			tabDirty[4] = false;
		}

		// Save the tab state.	
		saveTabState();

		// Refresh the current tab if the data we are looking at has changed.
		if ( refreshTab == true ) showCurrentTab();
	}

	/**
	* Rebuilds the history list from the saved entries.
	*/
	public final void loadHistory()
	{
		// The keys are the Entry objects, not uids, so one contact can appear in several history
		// rows.
		tabLists[4].clear();
		Entry[] entries =
			Settings.getInstance().getEntries();

		// Add an item for each saved entry.
		for ( int i = 0; i < entries.length; ++i )
		{
			// Null slots in the saved entries, and entries of contacts no longer in the store, are
			// skipped.
			ContactRecord contact = entries[i] == null ? null :
				ContactManager.getInstance().getContact(entries[i].name);
			if ( contact != null )
			{
				TimeLabel tli =
					new TimeLabel(contact, entries[i].offset,
						Theme.smoothItemListStyle);
				tli.addCommand(openCommand);
				tli.setSelectCommand(openCommand);
				tli.addCommand(primaryCommand2);
				tli.setListener(screenListener);
				tabLists[4].put(entries[i], tli);
				// The list is only marked dirty if at least one entry was added.
				tabDirty[4] = true;
			}
		}
	}

	/**
	* Filters the current tab by the search text, and restores the screen
	* once the search text is empty.
	*/
	public final void refresh() 
	{
		if ( searchField != null )
		{
			// Refresh the contact list with search criteria.
			try
			{
				String prefix = searchField.getString();
				if ( prefix.length() == 0 )
				{
					// The selection is saved and the cursor reset to -1 before the list is drawn
					// again.
					tabSelections[tabIndex] = content.getSelectedItem();
					tabCursors[tabIndex] = -1;
					showCurrentTab();
				}
				else
				{
					tabSelections[tabIndex] = content.getSelectedItem();
					tabCursors[tabIndex] = -1;

					// Clear it.
					content.clear();

					// Add items.
					TextItem currentItem;
					// Filters the full item list of the tab, not the items currently shown, so
					// each keystroke reapplies the whole prefix. Matching ignores case, so "jo"
					// matches "John".
					for(int i = 0; i < tabItems[tabIndex].size(); i++)
					{
						currentItem = (TextItem) tabItems[tabIndex].elementAt(i);
						if(currentItem.getSubtitle().toUpperCase().
							startsWith(prefix.toUpperCase()))
							addItem(currentItem, null);
					}

					focusIndex(0);
					searchField.refreshLayout();
				}
			}
			catch(Exception e) { ; }

			// Reset the menu.
			if ( searchField.getString().length() == 0 )
			{
				// Once the search text is empty, the search decoration and the edit command are
				// removed. The tracked commands and pairs are applied again so the menu matches
				// what addTrackedCommand and addPairedCommand set up.
				clearBottomPanel(32);
				super.removeCommand(TextInput.editCommand);
				Enumeration en = addedCommands.elements();
				while(en.hasMoreElements())
					super.addCommand((Command) en.nextElement());
				en = commandPairs.elements();
				Command[] commandPair = null;
				while(en.hasMoreElements())
				{
					commandPair = (Command[]) en.nextElement();
					super.replaceCommand(commandPair[0],
						commandPair[1]);
				}
				// Cleared before showCurrentTab so the next digit key starts a new search.
				searchField = null;

				// Reset the current tab.
				showCurrentTab();
			}
		}
	}

	/**
	* Move to the next tab.  Make sure the contact tabs are refreshed if they
	* have changes.
	*/
	protected final void nextTab()
	{
		// Make the next tab change.
		super.nextTab();

		// Make the tab bar change.
		tabBar.selectTab(tabIndex);

		// Refresh tab contents.
		refresh();

		// Poke the tabs if we moved to a new one.
		showNotify();

		// Set the title.
		titleItem2.setText(
			tabTitles[tabIndex]);

		// Remember selected tab.
		Settings.getInstance().setSelectedIndex(tabIndex);

		// Refresh the display.
		ScreenHost.refresh(this);
	}

	/**
	* Move to the previous tab.  Make sure the contact tabs are refreshed if
	* they have changes.
	*/
	protected final void previousTab()
	{
		// Make the previous tab change.
		super.previousTab();

		// Make the tab bar change.
		tabBar.selectTab(tabIndex);

		// Refresh tab contents.
		refresh();

		// Poke the tabs if we moved to a new one.
		showNotify();

		// Set the title.
		titleItem2.setText(
			tabTitles[tabIndex]);

		// Remember selected tab.
		Settings.getInstance().setSelectedIndex(tabIndex);

		// Refresh the display.
		ScreenHost.refresh(this);
	}

	/**
	*  On a key press, process the key.
	*
	*  @param key  The keycode of the key pressed
	*/
	public final void keyPressed(int key) 
	{
		// Process the command.
		if ( this.isCommandBusy() )
		{
			// While a command is busy, keys go straight to the parent, with no tab switch and no
			// search.
			super.keyPressed(key);

			return;
		}

		int gameAction = getGameAction(key);

		//Check for the BACK key
		if (isBackKey(key) && content.getSelectedItem() != null)
		{
			phoneBook.handleSelection(
				content.getSelectedItem(), this);
		}

		// Switch tabs.
		else if(gameAction == LEFT && key != Canvas.KEY_NUM4)
		{
			// MIDP devices commonly map keys 4 and 6 to LEFT and RIGHT. Excluding those keys keeps
			// the digits for the search field instead of switching tabs.
			previousTab();
		}
		else if(gameAction == RIGHT && key != Canvas.KEY_NUM6)
		{
			nextTab();
		}
		// The clear key empties the search text.
		else if ( key == -8 &&
			searchField != null )
		{
			if ( searchField.getText() != null &&
				searchField.getText().length() > 0 )
			{
				// Emptying the text is what ends the search, because refresh() removes the field
				// once its text is empty.
				searchField.setText("");
				searchField.notifyChanged();
			}
		}
		else
		{
			// Start a search on digits and '#', unless the search field is
			// already being edited.
			if ( searchField == null ||
				searchField.active == false )
			{
				if( ( key >= '0' && key <= '9' ) || key == '0' ||
					key == '#' )
				{
					// Show the search field.
					if ( searchField == null )
					{
						// The same field instance is reused for every search.
						searchField = defaultSearchField;

						// Reset soft keys.
						resetSoftKeys();

						// Add search field.
						super.addCommand(TextInput.editCommand);
						setPanel(
							32,
							searchField);
					}

					// Refresh field input.
					focusItem(
						searchField);
					((ControlBase) searchField.parent).setItem(0, searchField, 0);
					setActivePanel((ControlBase) searchField.parent);
				}
				super.keyPressed(key);
			}
			else
				super.keyPressed(key);
		}
	}

	/**
	* Adds a command and remembers it so it can be restored later.
	*
	* @param c  The command to add.
	*/
	public final void addTrackedCommand(Command c) 
	{
		addedCommands.addElement(c);
		super.addCommand(c);
	}

	/**
	* Adds a paired command that sits "behind" the specific command and
	* remembers the pair so it can be restored later.
	*/
	public final void addPairedCommand(Command c1, Command c2) 
	{
		commandPairs.addElement(new Command[]{c1, c2});
		super.replaceCommand(c1, c2);
	}

	/**
	* Replaces the given command with the new command.
	* <p>
	* If the command isn't found in the list of added commands, check in the
	* list of command pairs.
	* </p>
	*
	* @param oldCommand  The command to remove.
	* @param newCommand  The command to replace it with.
	*/
	public final void replaceTrackedCommand(Command oldCommand, 
		Command newCommand)
	{
		// Check list of added commands.
		boolean found = false;
		int index = addedCommands.indexOf(oldCommand);
		if(-1 != index)
		{
			found = true;
			// Replacing in place keeps the order in which refresh() re-adds the tracked commands.
			addedCommands.setElementAt(newCommand, index);
			super.removeCommand(oldCommand);
			super.addCommand(newCommand);
		}

		// Exit if command was found.
		if(found)
			return;

		// Find the command that the old command is paired with.
		Command tempPairedCommand = null;
		index = -1;
		int i = 0;
		Enumeration en = commandPairs.elements();
		Command[] commandPair = null;
		while(en.hasMoreElements())
		{
			commandPair = (Command[]) en.nextElement();
			// Pairs match by identity, and only the first pair whose first command is oldCommand
			// is replaced. If oldCommand is neither tracked nor paired, nothing changes.
			if(oldCommand == commandPair[0])
			{
				tempPairedCommand = commandPair[1];
				index = i;
				break;
			}
			else
				i++;
		}

		// Rebuild the commands paired with the same command.
		if(tempPairedCommand != null)
		{
			commandPair = null;
			// Collects every first command paired with the same second command, in list order.
			// oldCommand is still among them because commandPairs is only updated at the end.
			Vector pairedCommands = new Vector();
			int foundIndex = -1;
			en = commandPairs.elements();
			while(en.hasMoreElements())
			{
				commandPair = (Command[]) en.nextElement();
				if(tempPairedCommand == commandPair[1])
					pairedCommands.addElement(commandPair[0]);
			}

			// Reset the list of commands.
			foundIndex = pairedCommands.indexOf(oldCommand);
			// The shared second command is removed and added again. Every pairing is then replayed
			// in its original order, with newCommand in oldCommand's place, so the other commands
			// paired with it keep their positions.
			super.removeCommand(tempPairedCommand);
			super.addCommand(tempPairedCommand);
			i = 0;
			int n = pairedCommands.size();
			Command currentCommand = null;
			while(i < n)
			{
				// Replace the command.
				if(i == foundIndex)
					super.replaceCommand(newCommand, 
						tempPairedCommand);
				else
				{
					currentCommand = (Command) pairedCommands.elementAt(i);
					super.replaceCommand(currentCommand, 
						tempPairedCommand);
				}
				i++;
			}

			// Store the new pair.
			commandPairs.setElementAt(new Command[]{newCommand, 
				tempPairedCommand}, index);
		}
	}

	/**
	*  Interface that receives notification of events that may require
	*  certain form item UI changes.
	*
	*  @param command The command executing this action.
	*  @param item    The item being changed.
	*/
	public final void onCommand(Command command, FormItem item)
	{
		// Process the command.
		if(screenListener != null) screenListener.onCommand(command, item);
	}

	/**
	*  Action is performed - determine which item is selected and what to do
	*  with it.
	*
	* @param command    The command executing this action.
	* @param displayable  The item this action is being performed on.
	*/
	public final void commandAction(Command command, 
		Displayable displayable)
	{
		// Process the command.
		if ( command == TextInput.editCommand )
		{
			// Process the command.
			if(searchField != null)
				searchField.onCommand(command, searchField);
		}

		else
		{
			// Process the command.
			if (commandListener2 != null)
				commandListener2.commandAction(command, displayable);
		}
	}
}
