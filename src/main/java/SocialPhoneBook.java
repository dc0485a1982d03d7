/*
 * A MIDlet that runs a contact list app. startApp sets up the display, takes server endpoints from
 * application properties and builds the tabbed contact list with its menu commands. It then either
 * asks for login credentials or loads contacts through the contact manager. User actions reach
 * commandAction for screen commands and onCommand for item commands; these push and pop screens
 * through ScreenNavigator and save choices in PreferenceStore and Settings. The contact manager,
 * request controller and cell tracker call back into addContacts, removeContacts, updateContacts,
 * setState, showProgress, handleEvent and onResult to refresh the list and show alerts. Form
 * inputs and cached screens live in fields shared between branches, so a save branch needs the
 * branch that built its form to have run first.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Implements the callback interfaces so that the contact manager, request controller, cell
 * tracker, text inputs and screens all report back to this one object.
 */
public class SocialPhoneBook extends MIDlet implements SessionListener, Updatable, CommandHandler, LoadListener, Runnable, CommandListener {

	/**
	 * Me is a tracked parent command on the list and contact screens. Availability, location and
	 * profile editing are paired beneath it, just as settings, hide, refresh and about sit beneath
	 * More on the list.
	 */
	private static final Command cmdMe =
		new Command(LocalizedStrings.getString(88), Command.SCREEN, 10);
	
	private static final Command cmdAvailability =
		new Command(LocalizedStrings.getString(19), Command.SCREEN, 3);
	
	private static final Command cmdEditProfile=
		new Command(LocalizedStrings.getString(90), Command.SCREEN, 4);
	
	private static final Command cmdLocation =
		new Command(LocalizedStrings.getString(89), Command.SCREEN, 5);

	private static final Command cmdMore =
		new Command(LocalizedStrings.getString(167), Command.SCREEN, 20);

	private static final Command cmdSettings =
		new Command(LocalizedStrings.getString(22), Command.SCREEN, 3);
	
	private static final Command cmdShow =
		new Command(LocalizedStrings.getString(135), Command.SCREEN, 4);
	
	private static final Command cmdHide =
		new Command(LocalizedStrings.getString(134), Command.SCREEN, 4);

	private static final Command cmdRefresh =
		new Command(LocalizedStrings.getString(168), Command.SCREEN, 5);
	
	private static final Command cmdAbout =
		new Command(LocalizedStrings.getString(102), Command.HELP, 6);

	/**
	 * Priority values order commands of the same type, lowest first, so 1000 places Exit after the
	 * other screen commands.
	 */
	private static final Command cmdExit =
		new Command(LocalizedStrings.getString(16), Command.SCREEN, 1000);


	private static final Command cmdLogout =
		new Command(LocalizedStrings.getString(18), Command.EXIT, 0);
	
	private static final Command cmdBack =
		new Command(LocalizedStrings.getString(13), Command.BACK, 0);

	/**
	 * Dispatch compares commands by reference, so each constant must stay a distinct instance even
	 * where labels repeat. cmdSave and cmdSaveAvailability share a label, as do cmdCancel,
	 * cmdDismiss and cmdOk, yet each reaches its own branch.
	 */
	private static final Command cmdSave =
		new Command(LocalizedStrings.getString(21), Command.OK, 10);

	private static final Command cmdSaveSettings =
		new Command(LocalizedStrings.getString(51), Command.OK, 0);

	private static final Command cmdSaveAvailability =
		new Command(LocalizedStrings.getString(21), Command.OK, 10);

	private static final Command cmdCancel =
		new Command(LocalizedStrings.getString(15), Command.CANCEL, 0);

	private static final Command cmdDismiss =
		new Command(LocalizedStrings.getString(15), Command.CANCEL, 0);

	private static final Command cmdLater =
		new Command(LocalizedStrings.getString(116), Command.CANCEL, 0);

	private static final Command cmdUpdateNow =
		new Command(LocalizedStrings.getString(117), Command.SCREEN, 5);

	/**
	 * cmdCall both confirms the late-hour dialog and is invoked directly by callContact to dial
	 * without asking.
	 */
	private static final Command cmdCall =
		new Command(LocalizedStrings.getString(14), Command.OK, 0);

	private static final Command cmdRetry =
		new Command(LocalizedStrings.getString(132), Command.OK, 5);

	private static final Command cmdOk =
		new Command(LocalizedStrings.getString(15), Command.CANCEL, 0);

	private static final Command cmdSaveProfile =
		new Command(LocalizedStrings.getString(179), Command.SCREEN, 0);

	/**
	 * Placeholder put on the progress alert. Both dispatchers return at once for it, so pressing
	 * it does nothing while loading runs.
	 */
	private static final Command cmdNone =
		new Command("", Command.OK, 0);

	/**
	 * Shared by the login form and the settings picker, whichever built them last. The save branch
	 * reads both and then sets them to null.
	 */
	private TextInput nameField;

	private TextInput passwordField;
	
	/**
	 * Created by the profile editor branch and read by cmdSaveProfile, so saving relies on the
	 * editor having been opened first.
	 */
	private TextInput statusField;
	
	/**
	 * Built on first use of the availability picker and reused after that. Its index 0, 1 or 2 is
	 * stored directly as the availability byte.
	 */
	private ChoiceGroup availabilityGroup;

	/**
	 * Non-null only between opening the settings picker and saving it, which lets the shared save
	 * branch tell the settings picker from the login form.
	 */
	private ChoiceGroup showProfileGroup;
	
	private ChoiceGroup performanceGroup;

	/**
	 * Static, started lazily by the first setState and never replaced. Its monitor is also the
	 * lock that setState notifies and run waits on.
	 */
	private static Thread workerThread;

	/**
	 * Update notice from handleEvent or restored from preferences, read by the Later and Update
	 * now commands.
	 */
	private SettingEntry pendingUpdate;

	/**
	 * Set by callContact and read when cmdCall dials, so they carry the target across the
	 * confirmation dialog.
	 */
	private String currentPhone;
	
	private String currentContactId;
	
	/**
	 * Own profile row. It is null when showing the profile is turned off, and it is replaced by
	 * the stored copy when the profile editor opens.
	 */
	private ContactRecord ownProfile;

	/**
	 * Non-null only while a progress alert is up; showProgress clears both fields when loading
	 * finishes.
	 */
	private AlertScreen progressAlert;

	private ProgressGauge progressIndicator;

	private TabbedContactScreen contactListForm;

	/**
	 * Built on the first open of a contact and reused. Back or Cancel on it drops the reference,
	 * so the next open builds it again.
	 */
	private ContactScreen contactScreen;

	private MapScreen mapScreen;

	private LocationScreen locationScreen;

	private FormScreen settingsForm;

	/**
	 * Stays null until showContactList first runs, which is how that method tells a first load
	 * from a later reload.
	 */
	private ContactManager contactStore;

	private RequestController appController;

	/**
	 * Replaced by each createPickerForm call; the settings branch shadows it with a local of the
	 * same name.
	 */
	private FormScreen pickerForm;

	/**
	 * Title item of the most recently built form. Forms show their title through this item while
	 * the screen title itself is left empty.
	 */
	private LoaderLabel titleText;
	
	/**
	 * Registers this instance with the navigator and the tabbed screens before startApp, so both
	 * can reach it once the app starts.
	 */
	public SocialPhoneBook() {
		ScreenNavigator.setMidlet(this);
		TabbedScreen.setPhoneBook(this);
	}

	protected void startApp() {
		Theme.display = Display.getDisplay(this);
		// When showTopScreen reports a screen to return to, the app is resuming. In that case only
		// the request controller is resumed and none of the setup below runs again.
		if (ScreenNavigator.showTopScreen()) {
			RequestController.getInstance().resume();
			return;
		}
		
		ScreenNavigator.showSplashScreen();
		
		// Stored records are wiped when no version was saved or the saved one differs from
		// Settings.VERSION, so data written by another build is never read. The new version is
		// recorded only after the wipe.
		String versionCheck =
			(String)PreferenceStore.getInstance("versionsettings").
				getValue("current_version", null);

		if (versionCheck == null || !versionCheck.equals(Settings.VERSION)) {
			RecordStoreCleaner.deleteAll();
		}

		// Server endpoints come from the application descriptor properties when present, otherwise
		// from built-in defaults. Each property is read once to test it and once to use it.
		HttpSyncWorker.serverUrl = null != getAppProperty("Server-URL") ? getAppProperty("Server-URL") : "http://clientapi.phonebook.example:80/asynchandler.ashx";
		HttpSyncWorker.imageUrl = null != getAppProperty("Image-Server-URL") ? getAppProperty("Image-Server-URL") : "http://clientapi.phonebook.example:80/ClientImageHandler.ashx";

		CellTracker.getInstance().setListener(this);
		
		PreferenceStore.getInstance("versionsettings").putValue("current_version", Settings.VERSION);
		
		Settings.getInstance();
		Settings.getInstance();
		// TimeFormat reads its clock from the Settings singleton.
		TimeFormat.clock = Settings.getInstance();

		contactListForm = new TabbedContactScreen(
				LocalizedStrings.getString(26),
				Theme.tabbedFormStyle);
		contactListForm.setModel(this);
		contactListForm.setCommandListener(this);
		// Custom items size themselves against this width, so it must be set before any contact
		// rows are created.
		SizedCustomItem.maxWidth = contactListForm.getItemWidth();
		
		// Each addPairedCommand call groups its first command under the tracked command passed
		// second.
		contactListForm.addTrackedCommand(cmdMe);
		contactListForm.addPairedCommand(cmdAvailability, cmdMe);
		contactListForm.addPairedCommand(cmdLocation, cmdMe);
		contactListForm.addPairedCommand(cmdEditProfile, cmdMe);

		contactListForm.addTrackedCommand(cmdMore);
		contactListForm.addPairedCommand(cmdSettings, cmdMore);
		contactListForm.addPairedCommand(cmdHide, cmdMore);
		contactListForm.addPairedCommand(cmdRefresh, cmdMore);
		contactListForm.addPairedCommand(cmdAbout, cmdMore);

		contactListForm.addTrackedCommand(cmdLogout);
		contactListForm.addTrackedCommand(cmdExit);

		appController = RequestController.getInstance();
		appController.setListener(this);

		// The list is pushed first so it sits beneath the login form when credentials are missing.
		ScreenNavigator.pushScreen(contactListForm);

		// A null or empty user name or password opens the login form instead, and contacts load
		// only after credentials are saved through cmdSaveSettings.
		if (Settings.getInstance().getUserName() == null ||
			Settings.getInstance().getUserName().length() == 0 ||
			Settings.getInstance().getPassword() == null ||
			Settings.getInstance().getPassword().length() == 0)
		{
			showSettingsForm();
			return;
		}

		showContactList();
	}

	protected void pauseApp() {
		// Counterpart of the resume call in startApp; the screens are kept.
		RequestController.getInstance().pause();
	}

	protected void destroyApp(boolean unconditional) {
	}

	private void showContactList() {
		// The first call creates the contact manager with this MIDlet as its listener. It also
		// restores any update notice postponed with Later and re-adds the Update now command.
		// Later calls, after a credential change, only resubscribe.
		if (contactStore == null) {
			contactStore = ContactManager.initInstance(this);

			pendingUpdate = (SettingEntry)PreferenceStore.getInstance("generalsettings").getValue("update_available", null);
			if (pendingUpdate != null) {
				contactListForm.addCommand(cmdUpdateNow);
			}
			CellTracker.getInstance();
		} else {
			contactStore.subscribeUpdates();
		}
	}

	/**
	 * Null credentials become empty strings so the text inputs always receive a string.
	 */
	private void showSettingsForm() {
		String name = Settings.getInstance().getUserName();
		String password = Settings.getInstance().getPassword();
		
		if (name == null) {
			name = "";
		}

		if (password == null) {
			password = "";
		}

		// The form is built once and kept until a save or Back clears settingsForm. While it is
		// kept, calls only refill its two fields with the stored values.
		if (settingsForm == null) {
			settingsForm = new FormScreen(
					LocalizedStrings.getString(164),
					Theme.loginFormStyle);

			try {
				settingsForm.addItem(new TextLabel(
					null,
					LocalizedStrings.getString(165),
					Theme.smoothLoginInputFieldTopStyle), null);
			} catch (Exception e) {}

			// Maximum length is 255 characters. Constraint 0 is plain text, while the password
			// field masks its input with TextField.PASSWORD.
			nameField = new TextInput(
					LocalizedStrings.getString(83),
					name,
					255,
					0,
					Theme.smoothLoginInputFieldMiddleStyle);
			
			nameField.addCommand(TextInput.clearCommand);
			
			passwordField = new TextInput(
					LocalizedStrings.getString(81),
					password,
					255,
					TextField.PASSWORD,
					Theme.smoothLoginInputFieldBottomStyle);
			
			passwordField.addCommand(TextInput.clearCommand);
			
			settingsForm.addItem(nameField, null);
			settingsForm.addItem(passwordField, null);
			settingsForm.setCommandListener(this);
			settingsForm.addCommand(cmdSaveSettings);
		} else {
			nameField.setString(name);
			passwordField.setString(password);
		}
		
		ScreenNavigator.pushScreen(settingsForm);
	}

	private void refreshOwnProfile() {
		// Defaults to showing the profile when the preference was never saved. If shown, the own
		// profile is reloaded, given the current availability and pushed into the list and its
		// tabs; if not, its row is removed.
		boolean showProfile = (Boolean)PreferenceStore.getInstance("generalsettings").
		getValue("showprofile", new Boolean(true));
		
		if (showProfile) { 
			ownProfile = contactStore.loadOwnProfile();
			if (ownProfile != null) {
				ownProfile.setAvailability(Settings.getInstance().getAvailability());
				ownProfile.clearUser(false);
				contactListForm.updateContact(ownProfile);
				contactListForm.refreshTabs();
				ScreenHost.refresh(contactListForm);
			}
		} else {
			ownProfile = null;
			contactListForm.removeOwnProfile();
		}
	}

	private FormScreen createPickerForm(String title, FormItem[] items) {
		// Every call builds a fresh form. Its empty screen title is replaced by a LoaderLabel
		// title item, which also becomes titleText.
		pickerForm = null;

		pickerForm = new FormScreen(
				"",
				items,
				Theme.tabbedFormStyle);
		
		pickerForm.setCommandListener(this);
		titleText = LoaderLabel.create(title);
		pickerForm.setTitleItem(titleText);

		return pickerForm;
	}

	private void callContact(String id, String phone) {
		ContactManager.getInstance().getContact(id);

		// Kept in fields because the dial itself happens later in cmdCall, possibly after the
		// confirmation alert.
		currentPhone = phone;
		currentContactId = id;

		boolean showDialog = false;

		ContactRecord contact = ContactManager.getInstance().getContact(id);
		if (contact != null) {
			// elapsedSince with the device's raw offset yields the contact's local time. For
			// example, a result of 03:40 gives hour 3, so the dialog is shown, while 07:00 gives
			// hour 7 and the call goes straight through. An unknown contact or one without an
			// anchor time gets no dialog.
			long rawOffset = TimeZone.getDefault().getRawOffset();

			// Ask before calling when it is between midnight and 7 am for the contact
			if (contact.anchorTime != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(contact.elapsedSince(rawOffset)));

				int hour = cal.get(Calendar.HOUR_OF_DAY);
				showDialog = (hour >= 0 && hour < 7);
			}
		}

		if (showDialog) {
			String name = contact.getFullName();

			StringBuffer phrase = new StringBuffer(
					"The local time at ").append(name).
					append(" location is currently ");

			// The time is computed again for the message and formatted through padNumber with a
			// '0' fill and width 2 for both hour and minute.
			long offset = TimeZone.getDefault().getRawOffset();
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(contact.elapsedSince(offset)));

			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);

			phrase.
				append( 
						new StringBuffer().
							append(TimeFormat.padNumber(hour, '0', 2)).
							append(":").
							append(TimeFormat.padNumber(min, '0', 2)).
							toString()).
				append("\nWould you like to make the call?");

			AlertScreen alert =
				new AlertScreen("Please note", phrase.toString(), null, Theme.warningStyle);

			// The alert stays up until the user picks Call, which dials and goes back, or Cancel,
			// which goes back through the Back/Cancel branch.
			alert.setTimeout(Alert.FOREVER);
			alert.setCommandListener(this);
			alert.addCommand(cmdCall);
			alert.addCommand(cmdCancel);

			ScreenNavigator.pushScreen(alert);
			return;
		}

		// Without a dialog, the dial runs at once through the same cmdCall branch.
		commandAction(cmdCall, ScreenNavigator.currentScreen());
	}

	private void showContactChoices(ContactRecord c) {
		Object[] s = null;
		int sz = 0;
		
		// Each phone entry is an Object array whose first element is the number. The loop counts
		// the entries and leaves s on the last one.
		int phoneLen = c.phoneList == null ? 0 : c.phoneList.size();
		for (int i = 0; i < phoneLen; i++) {
			s = (Object[])c.phoneList.elementAt(i);
			sz += 1;
		}

		// With no entries, nothing happens. Exactly one entry dials that number directly and
		// refreshes the history and tabs. Two or more open a picker of phone items that are given
		// this MIDlet as their handler.
		if (s != null) {
			if (sz == 1) {
				try {
					callContact(c.uid, (String)s[0]);
					contactListForm.loadHistory();
					contactListForm.refreshTabs();
				} catch (Exception e) {}
			} else {
				Vector data = new Vector();
				ContactScreen.addPhoneItems(c, data, this);

				FormItem[] phoneData = new FormItem[data.size()];
				data.copyInto(phoneData);

				FormScreen picker = createPickerForm(
						LocalizedStrings.getString(1),
						phoneData);
				picker.addCommand(cmdBack);
				ScreenNavigator.pushScreen(picker);
			}
		}
	}
	
	/**
	 * Handles commands fired on individual items; commandAction handles the screen-level ones.
	 */
	public final void onCommand(Command command, FormItem item) {
		if (command == cmdNone) {
			return;
		}

		// Favourites are keyed by the text item's uid; items of other types are ignored.
		if (command == TabbedContactScreen.addFavoriteCommand) {
			if (item instanceof TextItem && contactListForm != null) {
				contactListForm.addFavorite(((TextItem)item).getUid());
			}
		} else if (command == TabbedContactScreen.removeFavoriteCommand) {
			if (item instanceof TextItem && contactListForm != null) {
				contactListForm.removeFavorite(((TextItem)item).getUid());
			}
		} else if (command == TabbedContactScreen.openCommand) {
			if (item instanceof TextItem) {
				// The contact screen is built once. Its menu copies the list's Me and More groups
				// plus a favourite command and Back, and its commands go to the list form as
				// listener.
				if (contactScreen == null) {
					contactScreen = new ContactScreen(
							"",
							Theme.tabbedFormStyle);

					contactScreen.setModel(contactListForm);
					contactScreen.setCommandListener(contactListForm);
					contactScreen.addTrackedCommand(TabbedContactScreen.addFavoriteCommand);

					contactScreen.addTrackedCommand(cmdMe);
					contactScreen.addCommandPair(cmdAvailability, cmdMe);
					contactScreen.addCommandPair(cmdLocation, cmdMe);
					contactScreen.addCommandPair(cmdEditProfile, cmdMe);

					contactScreen.addTrackedCommand(cmdMore);
					contactScreen.addCommandPair(cmdSettings, cmdMore);
					contactScreen.addCommandPair(cmdHide, cmdMore);
					contactScreen.addCommandPair(cmdRefresh, cmdMore);

					contactScreen.addTrackedCommand(cmdBack);
				}

				contactStore.setPhoneBook(this);
				ContactRecord record = ContactManager.getInstance().getContact(((TextItem)item).getUid());
				// The own profile's row, under the empty uid, has no stored contact to open.
				if (record == null) {
					return;
				}
				// Tab 2 maps to view 1 and any other tab to 0. The uid is queued with the contact
				// store before the screen is filled with the record.
				if (record.uid != null && !record.uid.equals("")) {
					int which = 0;
					switch (contactListForm.getCurrentTab()) {
						case 2:
							which = 1;
							break;
						case 3:
							which = 0;
							break;
					}

					contactStore.enqueueCommand(new String[] { record.uid } );
					contactScreen.setContact(record, which, RequestController.getInstance().isActive());
				}

				// Pending requests are cancelled before the push, and the screen is pushed even
				// when the record has no uid.
				RequestController.getInstance().cancelAll();
				ScreenNavigator.pushScreen(contactScreen);
			}
		} else if (command == TabbedScreen.primaryCommand2) {
			handleSelection(item, null);
		} else if (command == TabbedScreen.secondaryCommand2) {
			// Opens the item's image URL through the platform; any failure is ignored.
			if (item instanceof ContactItem) {
				try {
					platformRequest(((ContactItem)item).imageUrl);
				} catch (Exception e) {}
			}
		} else if (command == InfoItem.selectCommand) {
			// Builds a new map screen on each select, centred on and marking the linked item at
			// the info's zoom. mapScreen points to it until Back clears it.
			InfoItem info = (InfoItem)item;
			mapScreen = new MapScreen(
					info.getName(),
					info.getTitle(),
					Theme.tabbedFormStyle);

			mapScreen.setCommandListener(this);
			mapScreen.addCommand(cmdBack);
			mapScreen.addCommand(MapScreen.zoomInCommand);
			mapScreen.addCommand(MapScreen.zoomOutCommand);

			mapScreen.centerOn(info.linkedItem, info.zoom);
			mapScreen.markPosition(info.linkedItem);

			ScreenNavigator.pushScreen(mapScreen);
		} else if (command == ContactMenuItem.defaultCommand) {
			ContactMenuItem info = (ContactMenuItem)item;
			mapScreen = new MapScreen(
					info.detail,
					info.subtitle,
					Theme.tabbedFormStyle);
			
			mapScreen.setCommandListener(this);
			mapScreen.addCommand(cmdBack);
			mapScreen.addCommand(MapScreen.zoomInCommand);
			mapScreen.addCommand(MapScreen.zoomOutCommand);

			// A missing zoom falls back to level 15.
			byte level = null == info.zoom ?
							(byte) 15 :
							info.zoom.byteValue();

			mapScreen.centerOn(info.source, level);
			mapScreen.markPosition(info.source);

			ScreenNavigator.pushScreen(mapScreen);
		}
	}

	/**
	 * Handles screen and alert commands from every screen built here, identifying each command by
	 * reference. A command no branch matches is forwarded to the displayable, which must then
	 * implement CommandListener.
	 */
	public void commandAction(Command command, Displayable d) {
		if (command == cmdNone) {
			return;
		}
			
		// Generic alert acknowledgement removes the alert that raised it.
		if (command == AlertScreen.okCommand) {
			ScreenNavigator.removeAlert((AlertScreen)d);
		} else if (command == cmdDismiss) {
			ScreenNavigator.goBack();
		} else if (command == cmdCall) {
			try {
				// Dials through a tel: URI, then logs the call against currentContactId with the
				// current time and type 0. It refreshes history and goes back one screen. An
				// exception stops the sequence where it occurs and is ignored.
				platformRequest("tel:" + currentPhone);
				Settings.getInstance().addEntry(currentContactId, System.currentTimeMillis(), (byte) 0);
				contactListForm.loadHistory();
				contactListForm.refreshTabs();
				ScreenNavigator.goBack();
			} catch (Exception e) {}
		} else if (command == cmdLocation) {
			// Location, profile editing and availability all require checkSessionReady, which
			// shows a warning and returns false when the session is not ready.
			if (checkSessionReady()) {
				// Built once per visit, since saving or Back sets locationScreen to null.
				// showInitialScreen runs after the push.
				if (locationScreen == null) {
					locationScreen = new LocationScreen(Theme.tabbedFormStyle);
					locationScreen.setCommandListener(this);
					locationScreen.addCommand(cmdBack);
					locationScreen.addCommand(LocationScreen.saveCommand);
					
					locationScreen.setTitleItem(LoaderLabel.create(
						"My location"));
				}
				ScreenNavigator.pushScreen(locationScreen);
				locationScreen.showInitialScreen();
			}
		} else if (command == cmdEditProfile) {
			if (checkSessionReady()) {
				// A fresh editor is built each time. ownProfile is replaced by the stored copy, or
				// by a blank record if none was saved, and shown above a 160-character status
				// input that reports to this MIDlet.
				FormScreen profileEditor = new FormScreen("", Theme.topFormStyle);
				
				titleText = LoaderLabel.create(
						LocalizedStrings.getString(181));
				
				profileEditor.setTitleItem(titleText);
	
				ownProfile = (ContactRecord)PreferenceStore.getInstance("generalsettings").
				getValue("ownprofile", new ContactRecord());
				
				WrappedTextItem profileItem = new WrappedTextItem(
					ownProfile,
					Theme.smoothTextTopHeadlineStyle);
				
				Spacer statusHeader =
					new Spacer(LocalizedStrings.getString(180), Theme.smoothTextMiddleHeadlineStyle);
				
				statusField = new TextInput(
					"",
					"",
					160,
					0,
					Theme.smoothTextBottomPlainStyle);
				
				statusField.setInputMode(4);
				statusField.setLocked(true);
				statusField.setListener(this);
				
				profileEditor.addItem(profileItem, null);
				profileEditor.addItem(statusHeader, null);
				profileEditor.addItem(statusField, null);
				
				profileEditor.addCommand(cmdCancel);
				profileEditor.addCommand(cmdSaveProfile);
				profileEditor.setCommandListener(this);
	
				ScreenNavigator.pushScreen(profileEditor);
			}
		} else if (command == cmdShow) {
			// Show acts only while the list or contact screen is in front, where it clears pending
			// state and resumes the request controller.
			if (contactListForm != null &&
					contactListForm == ScreenNavigator.currentScreen())
			{
				RequestController.getInstance().clearPending();
				RequestController.getInstance().resume();
			} else if (contactScreen != null &&
					contactScreen == ScreenNavigator.currentScreen())
			{
				RequestController.getInstance().clearPending();
				RequestController.getInstance().resume();
			}
	    } else if (command == cmdHide) {
			if (contactListForm != null &&
					contactListForm == ScreenNavigator.currentScreen())
			{
				// Schedules state 4, the value setState handles by marking requests pending and
				// offering Show again.
				RequestController.getInstance().scheduleState((byte) 4);
			} else if (contactScreen != null &&
					contactScreen == ScreenNavigator.currentScreen())
			{
				RequestController.getInstance().scheduleState((byte) 4);
			}
		} else if (command == cmdAbout) {
		    // Built anew on every open. The buffer is cleared only after toString has copied its
		    // text into the spacer.
		    FormScreen aboutForm = new FormScreen("", Theme.topFormStyle);
	    	aboutForm.setCommandListener(this);
			
			titleText = LoaderLabel.create(LocalizedStrings.getString(100));
			
			aboutForm.setTitleItem(titleText);
	    	aboutForm.addItem(new Spacer("Social Phonebook (Beta)", Theme.smoothTextTopHeadlineStyle), null);
	    	
	    	StringBuffer strBuff = new StringBuffer();
	    	strBuff.append("Version 0.0.155");
	    	strBuff.append("\n").append("\n");
	    	strBuff.append("Map data from Cloud Made \u00a9 2008 Cloud Made");
	    	strBuff.append("\n").append("www.cloudmade.com");
	    	strBuff.append("\n").append("\n");
	    	strBuff.append("Map data CCBYSA OpenStreetmap.org contributors");
	    	strBuff.append("\n").append("www.openstreetmap.org");
			aboutForm.addItem(new Spacer(strBuff.toString(), Theme.smoothTextBottomPlainStyle), null);
			strBuff.delete(0, strBuff.length());
	    	
	    	aboutForm.addCommand(cmdBack);
	    	ScreenNavigator.pushScreen(aboutForm);
	    } else if (command == cmdRefresh) {
	    	// Refresh only resubscribes, which needs the contact store that showContactList
	    	// creates.
	    	contactStore.subscribeUpdates();
	} else if (command == cmdAvailability) {
		if (checkSessionReady()) {
			// The choice order matches the availability byte, so a stored 2 preselects the third
			// choice. The array is rebuilt on each call but is used only when the group is first
			// created.
			SelectableItem[] choices = { new SelectableItem("Unknown", null, 1, Theme.smoothChoiceGroupRadioItemMiddleStyle),
					new SelectableItem("Available", null, 1, Theme.smoothChoiceGroupRadioItemMiddleStyle),
					new SelectableItem("Busy", null, 1, Theme.smoothChoiceGroupRadioItemBottomStyle) };
	
			if (availabilityGroup == null) {
				availabilityGroup = new ChoiceGroup("Availability",
									1,
									choices,
									Theme.choiceGroupStyle);
			}
			
			availabilityGroup.setSelectedIndex(Settings.getInstance().getAvailability(), true);
			
			FormScreen picker = createPickerForm(
					LocalizedStrings.getString(0),
					null);
			
			picker.addItem(availabilityGroup, null);
			picker.addCommand(cmdCancel);
			picker.addCommand(cmdSaveAvailability);
	
			ScreenNavigator.pushScreen(picker);
		}
	} else if (command == cmdSaveAvailability) {
		// The selected index is stored as the availability byte, then copied into the own profile
		// and saved. It is posted with no other fields before the own profile is reloaded.
		Settings.getInstance().setAvailability((byte)availabilityGroup.getSelectedIndex());
		if (ownProfile != null) {
			ownProfile.setAvailability(Settings.getInstance().getAvailability());
			contactListForm.replaceContact(ownProfile);
			PreferenceStore.getInstance("generalsettings").putValue("ownprofile", ownProfile);
		}
		ContactManager.postStatus(null, Settings.getInstance().getAvailability(), null, null);
		contactStore.loadOwnProfile();
		ScreenNavigator.goBack();
	} else if (command == cmdSaveProfile) {
		// The status text is posted even when no own profile is held; the local copy is updated
		// only when one exists.
		ContactManager.postStatus(null, Settings.getInstance().getAvailability(), null, statusField.getString());
		
		if (ownProfile != null) {
			ownProfile.presenceMessage = statusField.getString();
			contactListForm.replaceContact(ownProfile);
			PreferenceStore.getInstance("generalsettings").putValue("ownprofile", ownProfile);
			contactStore.loadOwnProfile();
		}
		
		ScreenNavigator.goBack();
	} else if (command == LocationScreen.saveCommand) {
			// A place is saved only when it has a position, but the location is reported either
			// way. The screen reference is dropped after going back.
			if (locationScreen.getPlace() != null &&
					locationScreen.getPlace().position != null)
			{
				CellTracker.getInstance().saveLocation(locationScreen.getPlace());
			}

			CellTracker.getInstance().reportLocation();
			contactStore.loadOwnProfile();
			contactListForm.applyChanges(null, (byte) 0);
			ScreenNavigator.goBack();

			locationScreen = null;
	} else if (command == cmdSettings) {
			// Builds a fresh settings picker each time with new credential fields, a one-item
			// show-profile group and a two-item performance group. Without saved preferences, the
			// groups default to showing the profile and to performance index 1.
			String name = Settings.getInstance().getUserName();
			String password = Settings.getInstance().getPassword();
		
			if (name == null) {
				name = "";
			}
			
			if (password == null) {
				password = "";
			}

			FormScreen pickerForm = createPickerForm(
					LocalizedStrings.getString(82),
					null);
			
			Spacer loginInfo = new Spacer(LocalizedStrings.getString(173), Theme.smoothTextTopHeadlineStyle);
			
			nameField = new TextInput(
					LocalizedStrings.getString(83),
					name,
					255,
					0,
					Theme.smoothSettingsInputFieldMiddleStyle);
			
			passwordField = new TextInput(
					LocalizedStrings.getString(81),
					password,
					255,
					TextField.PASSWORD,
					Theme.smoothSettingsInputFieldBottomStyle);
			
			pickerForm.addItem(loginInfo, null);
			pickerForm.addItem(nameField, null);
			pickerForm.addItem(passwordField, null);
			
			SelectableItem[] choices = new SelectableItem[1];
			Spacer showProfileHeader =
				new Spacer(LocalizedStrings.getString(178), Theme.smoothTextTopHeadlineStyle);
			choices[0] = new SelectableItem(LocalizedStrings.getString(177), null, 1, Theme.smoothChoiceGroupItemBottomStyle);
			
			showProfileGroup = new ChoiceGroup(
				null,
				2,
				choices,
				Theme.choiceGroupStyle);
			
			showProfileGroup.setSelectedIndex(
				0, 
				((Boolean)PreferenceStore.getInstance("generalsettings").
					getValue("showprofile", new Boolean(true))).booleanValue());
			
			pickerForm.addItem(showProfileHeader, null);
			pickerForm.addItem(showProfileGroup, null);
	
			Spacer performanceHeader =
				new Spacer(LocalizedStrings.getString(176), Theme.smoothTextTopHeadlineStyle);
			
			SelectableItem[] performanceChoices = {
					new SelectableItem(LocalizedStrings.getString(174), null, 1, Theme.smoothChoiceGroupRadioItemMiddleStyle),
					new SelectableItem(LocalizedStrings.getString(175), null, 1, Theme.smoothChoiceGroupRadioItemBottomStyle) };
			
			performanceGroup = new ChoiceGroup(
				null,
				1,
				performanceChoices,
				Theme.choiceGroupStyle);
			
			performanceGroup.setSelectedIndex(
				((Byte)PreferenceStore.getInstance("generalsettings").
					getValue("performance", new Byte((byte)1))).byteValue(), true);
			
			pickerForm.addItem(performanceHeader, null);
			pickerForm.addItem(performanceGroup, null);
			
			pickerForm.addCommand(cmdCancel);
			pickerForm.addCommand(cmdSave);
			ScreenNavigator.pushScreen(pickerForm);
		} else if (command == cmdSave || command == cmdSaveSettings) {
			// Shared by the login form and the settings picker. Contacts reload when the stored
			// name or password is missing or differs ignoring case. For example, stored "Ann" and
			// typed "ann" keep the list, while "Ben" reloads it.
			if (nameField.getString() != null &&
					passwordField.getString() != null)
			{
				boolean reloadContacts = false;

				if (Settings.getInstance().getUserName() == null ||
						!Settings.getInstance().getUserName().equalsIgnoreCase(
								nameField.getString()))
				{
					reloadContacts = true;
				}

				if (Settings.getInstance().getPassword() == null ||
						!Settings.getInstance().getPassword().equalsIgnoreCase(passwordField.getString()))
				{
					reloadContacts = true;
				}

				// After saving and leaving the form, cmdShow runs with a null screen, which
				// resumes requests if the list or contact screen is now in front.
				Settings.getInstance().setCredentials(nameField.getString(), passwordField.getString());
				ScreenNavigator.goBack();
				commandAction(cmdShow, null);

				// A reload sets sharing to 2 and then either creates the contact manager or
				// resubscribes.
				if (reloadContacts) {
					Settings.getInstance().setSharing((byte)2);
					showContactList();
				}
				
				nameField = null;
				passwordField = null;
			}
			
			// The group fields are non-null only if the settings picker built them, so a
			// login-form save skips these blocks. Clearing them afterwards keeps a later login
			// save from writing stale choices.
			if (showProfileGroup != null) {
				boolean[] flags = new boolean[1];				
				showProfileGroup.getSelectedFlags(flags);
				PreferenceStore.getInstance("generalsettings").putValue("showprofile", new Boolean(flags[0]));
				
				refreshOwnProfile();
				
				showProfileGroup = null;
			}

			if (performanceGroup != null) {
				// Performance is stored as the selected index, 0 or 1, and then applied by the
				// contact manager.
				PreferenceStore.getInstance("generalsettings").putValue("performance", new Byte((byte)performanceGroup.getSelectedIndex()));
				
				ContactManager.getInstance().applySettings();
				
				performanceGroup = null;
			}
			
			// Dropping the form makes showSettingsForm rebuild it next time.
			settingsForm = null;
		} else if (command == cmdBack || command == cmdCancel) {
			// Requests are cancelled and the screen is popped. A cached screen that was the one
			// closed is dropped, so it is rebuilt on next use.
			RequestController.getInstance().cancelAll();
			ScreenNavigator.goBack();

			if (mapScreen == d) {
				mapScreen = null;
			}

			if (contactScreen == d) {
				contactScreen = null;
			}

			if (locationScreen == d) {
				locationScreen = null;
			}

			if (settingsForm == d) {
				settingsForm = null;
			}
		} else if (command == cmdLogout) {
			RequestController.getInstance().cancelAll();
			// Cancels all requests and passes a null screen to ScreenHost for this display.
			ScreenHost.show(Display.getDisplay(this), null);
		} else if (command == cmdExit) {
			try {
				// notifyDestroyed ends the MIDlet without calling destroyApp.
				notifyDestroyed();
			} catch (Exception e) {}
		} else if (command == TabbedScreen.primaryCommand2) {
			// A selection made on a contact screen; handleSelection looks up the contact shown
			// there.
			handleSelection(null, d);
		} else if (command == cmdLater) {
			try {
				// Saves the notice so showContactList offers Update now on the next start, and
				// offers it right away as well.
				PreferenceStore.getInstance("generalsettings").putValue("update_available", pendingUpdate);
				contactListForm.addCommand(cmdUpdateNow);
			} catch (Exception e) {}
			ScreenNavigator.removeAlert((AlertScreen)d);
		} else if (command == cmdUpdateNow) {
			try {
				// platformRequest returns true when the MIDlet must exit before the request can be
				// served, and the app is destroyed in that case. A non-forced notice is then
				// removed, while a forced one stays up.
				if (platformRequest(pendingUpdate.extra)) {
					notifyDestroyed();
				}
				if (pendingUpdate != null && !pendingUpdate.enabled) {
					ScreenNavigator.removeAlert((AlertScreen)d);
				}
			} catch (Exception e) {}
		} else if (command == cmdRetry) {
			// Retry puts Hide back, clears pending requests, resumes, and removes the error alert.
			replaceCommands(cmdShow, cmdHide);

			RequestController.getInstance().clearPending();
			RequestController.getInstance().resume ();

			ScreenNavigator.removeAlert((AlertScreen)d);
		} else if (command == cmdOk) {
			ScreenNavigator.removeAlert((AlertScreen)d);
		} else if (command == TabbedContactScreen.addFavoriteCommand) {
			// On the contact screen, favourites are keyed by the shown contact's name.
			if (contactScreen != null &&
					contactScreen == ScreenNavigator.currentScreen())
			{
				contactListForm.addFavorite(
					contactScreen.getContactName());
			}
		} else if (command == TabbedContactScreen.removeFavoriteCommand) {
			if (contactScreen != null &&
					contactScreen == ScreenNavigator.currentScreen())
			{
				contactListForm.removeFavorite(
					contactScreen.getContactName());
			}
		} else {
			((CommandListener)d).commandAction(command, d);
		}
	}

	/**
	 * Returns true only when the request controller is both active and working. Otherwise it shows
	 * a warning alert, a different one for each failed check, with this MIDlet handling its
	 * commands.
	 */
	private boolean checkSessionReady() {
		if (!RequestController.getInstance().isActive()) {
			ScreenNavigator.showAlert(
				LocalizedStrings.getString(172),
				LocalizedStrings.getString(170),
				AlertType.WARNING,
				Alert.FOREVER,
				this);
			return false;
		} else if (!RequestController.getInstance().isWorking()) {
			ScreenNavigator.showAlert(
				LocalizedStrings.getString(171),
				LocalizedStrings.getString(169),
				AlertType.WARNING,
				Alert.FOREVER,
				this);
			return false;
		}

		return true;
	}

	public final void handleSelection(FormItem item, Displayable screen) {
		String id = null;
		String phone = null;

		// Phone items carry the contact id as their label and the number as their first text, so
		// they dial directly. Text items and contact screens go through showContactChoices
		// instead. An exception in either lookup is caught and control continues to callContact.
		if (item instanceof PhoneNumberItem) {
			PhoneNumberItem entry = (PhoneNumberItem)item;
			id = entry.label;
			phone = entry.texts[0];
		} else if (item instanceof TextItem) {
			try {
				ContactRecord c = ContactManager.getInstance().getContact(
					((TextItem)item).getUid());
				
				showContactChoices(c);
				return;
			} catch (Exception e) {}
		} else if (screen instanceof ContactScreen) {
			try {
				ContactRecord c = ContactManager.getInstance().getContact(
					((ContactScreen)screen).getContactName());
				
				showContactChoices(c);
				return;
			} catch (Exception e) {}
		}

		callContact(id, phone);
	}

	public final void addContacts(ContactRecord[] contacts) {
		// Batches of more than 100 contacts show the "Updating contacts" progress alert; smaller
		// ones show none.
		if (contacts.length > 100) {
			showProgress((byte) 2, 0.0F);
		}

		for (int i = 0; i < contacts.length; i++) {
			// Each add is guarded so that one bad record does not stop the rest.
			try {
				contactListForm.addContact(contacts[i]);
			} catch (Exception e) {}
		}
	
		// Change code 1 marks additions. removeContacts uses 3, updateContacts uses 2, and
		// location changes use 0 with no contacts.
		contactListForm.applyChanges(contacts, (byte) 1);
		
		contactListForm.loadHistory();
		contactListForm.refreshTabs();
		
		ScreenHost.refresh(contactListForm);
		refreshOwnProfile();
		
		// A percent of 1.0 closes any progress alert that is open.
		showProgress((byte) 0, 1.0f);
	}

	public final void removeContacts(ContactRecord[] contacts) {
		for (int i = 0; i < contacts.length; i++) {
			// Removed from every tab, after which history and tabs are rebuilt.
			contactListForm.removeContactFromAll(contacts[i]);
		}

		contactListForm.applyChanges(contacts, (byte) 3);
		
		contactListForm.loadHistory();
		contactListForm.refreshTabs();
		
		ScreenHost.refresh(contactListForm);
	}

	public final void updateContacts(ContactRecord[] contacts) {
		for (int i = 0; i < contacts.length; i++) {
			contactListForm.replaceContact(contacts[i]);
		}

		contactListForm.applyChanges(contacts, (byte) 2);

		contactListForm.refreshTabs();
		ScreenHost.refresh(contactListForm);

		// When the contact screen is in front, its items are rebuilt from the fresh record. A
		// failed rebuild only prints its stack trace.
		if (contactScreen == ScreenNavigator.currentScreen()) {
			try {
				ContactRecord contact =
					ContactManager.getInstance().getContact(contactScreen.getContactName());
				contactScreen.buildItems(contact);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void onStatusNotice(byte code, String msg) {
		destroy(code, msg);
	}

	public final void onResult(Object result) {
		// Only cell locations with a position are taken. Each becomes the last known location and
		// refreshes the own profile row.
		if (result instanceof CellLocation2 &&
				((CellLocation2)result).position != null)
		{
			CellTracker.getInstance();
			CellTracker.setLastLocation((CellLocation2)result);
			contactStore.loadOwnProfile();
			contactListForm.applyChanges(null, (byte) 0);
		}
	}

	public final void destroy(byte code, String msg) {
		// Code 120 pauses requests through the Hide branch and opens the login form, refilling its
		// fields if it already exists. Every code, 120 included, then goes to showErrorForCode.
		if (120 == code) {
			commandAction(cmdHide, null);

			if (settingsForm == ScreenNavigator.currentScreen()) {
				showSettingsForm();
				return;
			}
			showSettingsForm();
		}

		ScreenNavigator.showErrorForCode(code, msg, this);
	}

	public final void showProgress(byte type, float percent) {
		// Only an exact 1.0 closes the alert and clears both fields. Any other value opens the
		// alert if none is shown and otherwise does nothing, so the percent never reaches the
		// gauge.
		if (percent == 1.0f) {
			ScreenNavigator.removeAlert(progressAlert);
			progressAlert = null;
			progressIndicator = null;
			return;
		}

		if (progressAlert == null) {
			// Type 0 is a cache read and type 2 an update. Any other type is treated as an address
			// book read. The text is fixed when the alert is created, so later calls with another
			// type do not change it.
			if (0 == type) {
				progressAlert =
					new AlertScreen(
						"Reading contacts from cache",
						"This may take a few seconds so please be patient!",
						null,
						Theme.progressStyle);
			} else if (2 == type) {
				progressAlert =
					new AlertScreen(
						"Updating contacts",
						"This may take a few seconds so please be patient!",
						null,
						Theme.progressStyle);
			} else {
				progressAlert =
					new AlertScreen(
						"Reading contacts from address book",
						"This may take up to a couple of minutes first time so please be patient!",
						null,
						Theme.progressStyle);
			}

			// The alert never times out and carries only cmdNone, so it closes only when
			// showProgress receives 1.0.
			progressAlert.setTimeout(Alert.FOREVER);
			progressAlert.addCommand(cmdNone);
			progressAlert.setCommandListener(this);

			progressIndicator =
				new ProgressGauge(null, false, -1, 2, Theme.busyIndicatorStyle);
			
			progressAlert.setExtraItem(progressIndicator);
			
			ScreenNavigator.queueAlert(progressAlert);
		}
	}

	public final void handleEvent(SettingEntry setting) {
		SettingEntry existing = (SettingEntry)PreferenceStore.getInstance("generalsettings").getValue("update_available", null);

		// An alert is raised only when the notice differs from the one saved by Later, so a
		// postponed update is not announced again. Forced notices omit Later and leave only Update
		// now.
		if (existing == null || !existing.equals(setting)) {
			pendingUpdate = setting;
			AlertScreen alert =
				new AlertScreen(
					"New Version",
					new StringBuffer().
					append("Updated version ").
					append(setting.key).
					append(" at ").
					append(setting.extra).
					append(". This update is ").
					append(setting.enabled ? "" : "not ").
					append("forced. \"").
					append(setting.value).
					append("\"").
					toString(),
					null,
					Theme.warningStyle);

			alert.setTimeout(Alert.FOREVER);
			alert.setCommandListener(this);

			if (!setting.enabled) {
				alert.addCommand(cmdLater);
			}

			alert.addCommand(cmdUpdateNow);

			ScreenNavigator.queueAlert(alert);
		}
	}

	/**
	 * Nothing happens here; repainting is driven by setState and the worker thread.
	 */
	public final void update() {}

	public final void setState(byte code) {
		// The state is published for LoaderLabel. The contact screen's lifestream item is
		// refreshed only when nothing is pending, the state is not terminal and that screen is in
		// front.
		LoaderLabel.cacheLevel = code;
		if (!RequestController.getInstance().hasPending() &&
				!RequestController.isTerminal(code) &&
				contactScreen == ScreenNavigator.currentScreen() &&
				contactScreen != null)
		{
			contactScreen.updateLifestreamItem();
		}

		// The worker starts on the first state change. Each change then wakes it by notifying on
		// its monitor, so run repaints the current canvas.
		if (workerThread == null) {
			workerThread = new Thread(this);
			workerThread.start();
		}

		synchronized(workerThread) {
			workerThread.notify();
		}

		// Codes 0 to 2 offer Hide. Codes 4 and 5 call setPending and cancelQueued with 15 and
		// offer Show. Codes 3 and 6 also queue a warning with OK and Retry and offer Show. Any
		// other code leaves the commands as they are.
		switch (code) {
			case 0:
			case 1:
			case 2: {
				replaceCommands(cmdShow, cmdHide);
				break;
			}
			case 4:
			case 5: {
				RequestController.getInstance().setPending((byte) 15, null);
				RequestController.getInstance().cancelQueued((byte) 15, null);
				replaceCommands(cmdHide, cmdShow);
				break;
			}
			case 3: {
				AlertScreen alert =
					new AlertScreen(
						LocalizedStrings.getString(145),
						LocalizedStrings.getString(143),
						null,
						Theme.warningStyle);

				alert.setTimeout(Alert.FOREVER);
				alert.setCommandListener(this);
				alert.addCommand(cmdOk);
				alert.addCommand(cmdRetry);
				ScreenNavigator.queueAlert(alert);

				RequestController.getInstance().setPending((byte) 15, null);
				replaceCommands(cmdHide, cmdShow);
				break;
			}
			case 6 : {
				AlertScreen alert =
					new AlertScreen(
						LocalizedStrings.getString(146),
						LocalizedStrings.getString(144),
						null,
						Theme.warningStyle); 

				alert.setTimeout(Alert.FOREVER);
				alert.setCommandListener(this);
				alert.addCommand(cmdOk);
				alert.addCommand(cmdRetry);
				ScreenNavigator.queueAlert(alert);

				RequestController.getInstance().setPending((byte) 15, null);

				replaceCommands(cmdHide, cmdShow);
				break;
			}
		}
	}

	/**
	 * Swaps the first command for the second on the list and, once it exists, on the contact
	 * screen, keeping both menus in step.
	 */
	private void replaceCommands(Command hide, Command show) {
		if (null != contactScreen) {
			contactScreen.replaceTrackedCommand(hide, show);
		}
		contactListForm.replaceTrackedCommand(hide, show);
	}

	public final void reportBytes(int bytes) {
		// Stored for LoaderLabel to display while the worker keeps repainting.
		LoaderLabel.memoryUsage = bytes;
	}

	/**
	 * Runs forever: it repaints the current canvas, waits until setState notifies it, then
	 * repaints every 250 ms while LoaderLabel says memory should be shown. Any exception is caught
	 * inside the loop, so the thread does not end.
	 */
	public void run() {
		while(true) {
			try {
				try {
					if (ScreenNavigator.currentScreen()
							instanceof Canvas)
					{
						ScreenHost.refresh(
							(Canvas)ScreenNavigator.currentScreen());
					}

					// wait must hold the monitor of the same object that setState notifies on,
					// hence the synchronized block on workerThread.
					synchronized(workerThread) {
						workerThread.wait();
					}
				} catch (InterruptedException e) {}

				while (LoaderLabel.shouldShowMemory()) {
					if (ScreenNavigator.currentScreen()
							instanceof Canvas)
					{
						ScreenHost.refresh(
							(Canvas)ScreenNavigator.currentScreen());
					}

					try {
						Thread.sleep(250);
					} catch (Exception e) {}
				}
			} catch (Exception e) {}
		}
	}
}
