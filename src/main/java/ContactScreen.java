/*
 * Shows one contact across three tabs (details at index 0, map at 1, lifestream at 2). Their items
 * live in the inherited tabItems, tabCursors and tabSelections arrays, and an ImageAnimation
 * carousel in the bottom panel follows the current tab. setContact stores the contact's uid,
 * switches tab and title when that reference changes, then calls buildItems. buildItems rebuilds a
 * tab only when a hash of the fields it shows differs from the stored hash, and repaints only when
 * the visible tab was rebuilt. A busy gauge is added to or removed from the lifestream tab
 * according to the loading flag that setContact holds around buildItems. The tracked-command
 * methods record added commands and command pairs, so later replacements can be applied to the
 * menu in the same order.
 */
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Display for a contact.
 */
public final class ContactScreen extends TabbedScreen implements ContactView, CommandTracker {

    /**
     * Holds the uid of the displayed contact, not a display name. setContact compares against it
     * by reference, and every MessageBox and ContactMenuItem built by this screen receives it. It
     * is null until the first setContact call.
     */
    private String contactName;

    /**
     * Its frames are the three tab icons in tab order, so its frame index is kept equal to
     * tabIndex. buildItems places it in bottom panel 32 whenever it repaints.
     */
    private ImageAnimation carousel;

    /**
     * Hash from hashContact taken when the details tab was last built. It starts at 0, and
     * buildItems rebuilds tab 0 whenever the current hash differs from it.
     */
    private int detailsHash;

    /**
     * Hash from hashLifestream. It is stored only after addLinks has found every linked entry, so
     * a partial build is retried on the next buildItems call.
     */
    private int lifestreamHash;

    /**
     * Hash from hashMaps taken after the last addMaps call.
     */
    private int mapsHash;

    /**
     * These icons are static, so every screen shares them and each constructor reloads them. The
     * static addPhoneItems reads them, so it gets null icons if it runs before any ContactScreen
     * has been constructed.
     */
    private static Image homeIcon;

    private static Image mobileIcon;

    private static Image faxIcon;

    private static Image workPhoneIcon;

    private static Image birthdayIcon;

    private static Image onlineLifeIcon;

    private static Image emailIcon;

    /**
     * Busy entry that updateLifestreamItem inserts into the lifestream tab while loading is true.
     * The constructor creates it once.
     */
    private ProgressGauge updatingItem;

    /**
     * True only while setContact is running buildItems for a call made with loading true.
     * updateLifestreamItem reads it to decide whether the gauge is shown.
     */
    private boolean loading;

    /**
     * Commands added through addTrackedCommand, in the order they were added.
     * replaceTrackedCommand overwrites an entry at the same index, so the order is preserved.
     */
    private final Vector commands = new Vector();

    /**
     * Two-element Command arrays {a, b} from addCommandPair. replaceTrackedCommand swaps the first
     * element in place and keeps the pair's position.
     */
    private final Vector commandPairs = new Vector();

    static {
        // Unused table.
        byte[] b = new byte[] { 5, 2, 0, 1, 4, 3, 6 };
    }

    /**
     * Construct a ContactScreen.
     * @param title title of the screen
     * @param style the style of this screen
     */
    public ContactScreen(String title, PropertyTable style) {
        // The superclass sets up content and the tab arrays that the rest of this constructor and
        // the build methods index by 0, 1 and 2.
        super(title, style);

        // Hide the repaint indicator.
        content.laidOut = false;

        // Names, icons and hints are filled in the same index order, so entry i of each array
        // describes tabItems[i].
        String[] tabNames = new String[3];
        tabNames[0] = LocalizedStrings.getString(26);
        tabNames[1] = LocalizedStrings.getString(24);
        tabNames[2] = LocalizedStrings.getString(25);

        Image profileIcon = null;
        Image mapIcon = null;
        Image lifestreamIcon = null;
        // Loading stops at the first failing resource and the exception is swallowed. For example,
        // a failure on the map icon leaves both the map and lifestream icons null, and the screen
        // is still built.
        try {
            profileIcon = Image.createImage("/icon_profile.png");
            mapIcon = Image.createImage("/icon_map.png");
            lifestreamIcon = Image.createImage("/icon_stream.png");
        } catch (Exception e) {
        }
        // The icons are used only as carousel frames; setTabs below receives just the names and
        // hints.
        Image[] tabIcons = new Image[3];
        tabIcons[0] = profileIcon;
        tabIcons[1] = mapIcon;
        tabIcons[2] = lifestreamIcon;

        String[] tabHints = new String[3];
        tabHints[0] = LocalizedStrings.getString(87);
        tabHints[1] = LocalizedStrings.getString(85);
        tabHints[2] = LocalizedStrings.getString(84);

        setTabs(tabNames, tabHints);

        // A failure here is swallowed as well. Icons after the failing one keep whatever a
        // previous construction stored, or stay null if none has run.
        try {
            homeIcon = Image.createImage("/home.png");
            mobileIcon = Image.createImage("/mobile.png");
            faxIcon = Image.createImage("/fax.png");

            workPhoneIcon = Image.createImage("/icon_workphone.png");
            birthdayIcon = Image.createImage("/icon_birthday.png");
            onlineLifeIcon = Image.createImage("/icon_onlinelife.png");
            emailIcon = Image.createImage("/icon_email.png");
        } catch (Exception e) {
        }

        // The carousel gets all three tab icons as its frames. Any icon that failed to load is
        // passed in as null.
        carousel = new ImageAnimation(Theme.carouselItemStyle);
        carousel.setFrames(tabIcons, tabIcons.length);

        if (updatingItem == null) {
            // This gauge is the busy entry that updateLifestreamItem inserts into and removes from
            // tabItems[2].
            updatingItem = new ProgressGauge("Updating lifestream", false,
                                -1, 2,
                                Theme.lifestreamBusyIndicatorStyle);
        }
    }

    /**
     * Update the screen for the contact.
     * @param contact the contact
     * @param tab the tab to display
     * @param loading <code>true</code> if an associated lifestream entry is loading
     */
    public final void setContact(ContactRecord contact, int tab, boolean loading) {
        // The tab switch, title change and lifestream reset run only when uid is a
        // different reference from the stored one. Repeat calls for the same record keep the
        // user's tab, cursor and lifestream selection.
        if (contactName != contact.uid) {
            // The uid is stored before buildItems runs, because buildItems passes contactName to
            // every item it creates.
            contactName = contact.uid;

            // The tab and the carousel frame are set to the same index so the carousel shows the
            // icon of the tab now on screen.
            switchToTab(tab);
            carousel.setFrameIndex(tab);

            setTitle(contact.getFullName());

            // Reset the lifestream tab
            tabCursors[2] = -1;
            // With no selection and a cursor of -1, the lifestream tab starts fresh. addLinks sets
            // the cursor back to 0 when it rebuilds.
            tabSelections[2] = null;
        }

        // The flag is set before buildItems so that any updateLifestreamItem call made during the
        // build shows the gauge. For example, setContact(c, 2, true) leaves the gauge at the top
        // of the lifestream tab until a later updateLifestreamItem call, made after the flag is
        // reset, removes it.
        this.loading = loading;

        // A failure leaves the tabs partly rebuilt. Because each hash is stored only after its tab
        // finishes building, a tab that failed is rebuilt on the next call.
        try {
            buildItems(contact);
        } catch (Exception e) {
            // If build fails, keep going with whatever is here
        }

        // The flag is cleared so that later updateLifestreamItem calls made outside setContact
        // remove the gauge.
        this.loading = false;
    }

    /**
     * Add phone number form items for a contact.
     * @param contact the contact
     * @param destination where to put the nums
     * @param handler for select commands
     * @return the first added item
     */
    public static FormItem addPhoneItems(ContactRecord contact,
                                         Vector destination,
                                         CommandHandler handler) {
        // phoneIcon and label carry over between entries. An entry whose type is outside 0 to 6
        // reuses the previous entry's icon and label; if it is the first entry, it gets homeIcon
        // and a null label.
        Image phoneIcon = homeIcon;
        String label = null;
        PhoneNumberItem addedItem;

        // A null phoneList gives size 0, so the loop does not run and the method returns null.
        int size = 0;
        if (contact.phoneList != null) {
            size = contact.phoneList.size();
        }

        FormItem first = null;

        for (int i = 0, total = size; i < total; i++) {
            // Each phoneList element is expected to be an Object[] holding the number String at
            // index 0 and a Byte type at index 1. Any other shape fails with a ClassCastException.
            Object[] entry = (Object[])contact.phoneList.elementAt(i);
            String number = (String)entry[0];
            Byte t = (Byte)entry[1];

            if (entry != null) {
                // Icon and label by phone number type
                switch (t.byteValue()) {
                    case 0:
                        phoneIcon = homeIcon;
                        label = LocalizedStrings.getString(5);
                        break;
                    case 1:
                        phoneIcon = workPhoneIcon;
                        label = LocalizedStrings.getString(11);
                        break;
                    case 2:
                        phoneIcon = mobileIcon;
                        label = LocalizedStrings.getString(6);
                        break;
                    case 3:
                        phoneIcon = faxIcon;
                        label = LocalizedStrings.getString(4);
                        break;
                    case 4:
                        phoneIcon = homeIcon;
                        label = LocalizedStrings.getString(7);
                        break;
                    case 5:
                        phoneIcon = homeIcon;
                        label = LocalizedStrings.getString(9);
                        break;
                    case 6:
                        phoneIcon = homeIcon;
                        label = LocalizedStrings.getString(8);
                        break;
                }

                // The style depends on the entry's position. A single number gets the smooth
                // style. With more numbers the first is top, the last is bottom and the rest are
                // middle, so 3 numbers give top, middle, bottom and 2 give top, bottom.
                if (i == 0 && total == 1) {
                    addedItem = new PhoneNumberItem(phoneIcon, label, number, contact.uid, Theme.smoothItemStyle);
                } else if (i == 0) {
                    addedItem = new PhoneNumberItem(phoneIcon, label, number, contact.uid, Theme.groupedItemTopStyle);
                } else if (i == total - 1) {
                    addedItem = new PhoneNumberItem(phoneIcon, label, number, contact.uid, Theme.groupedItemBottomStyle);
                } else {
                    addedItem = new PhoneNumberItem(phoneIcon, label, number, contact.uid, Theme.groupedItemMiddleStyle);
                }
                // Items are appended after whatever destination already holds, in phoneList order.
                destination.addElement(addedItem);
                // primaryCommand2 is both the select command and a menu command on every phone
                // item, and the handler receives it.
                addedItem.setSelectCommand(primaryCommand2);
                addedItem.addCommand(primaryCommand2);

                addedItem.setListener(handler);

                // Only the item for index 0 is returned; buildItems uses it to preselect the first
                // phone.
                if (i == 0) {
                    first = addedItem;
                }
            }
        }

        return first;
    }

    /**
     * Update lifestream item based on loading state.
     */
    public final void updateLifestreamItem() {
        if (updatingItem != null) {
            if (loading) {
                // The contains check keeps repeated calls from adding the gauge twice. The gauge
                // is appended at the end of the tab, but addLinks calls this method right after
                // emptying the tab, so there it ends up first.
                if (!tabItems[2].contains(updatingItem)) {
                    tabItems[2].addElement(updatingItem);
                }
                // While loading, the tab is redrawn on every call. When not loading, it is redrawn
                // only if the gauge was actually removed.
                showCurrentTab();
            } else {
                if (tabItems[2].removeElement(updatingItem)) {
                    showCurrentTab();
                }
            }
        }
    }

    /**
     * Update the display items for a contact record.
     * @param contact the contact that is being displayed
     */
    public final void buildItems(ContactRecord contact) {
        // Set only when the tab that was rebuilt is the one on screen, so changes to hidden tabs
        // cause no repaint.
        boolean updated = false;
        try {
            // Details tab
            if (hashContact(contact) != detailsHash) {
                // Records the index of the active item, keeping the last one if several are
                // active, so the selection can be restored by position after the rebuild. For
                // example, if the active item is at index 3 and the rebuilt tab has at least 4
                // items, the new item 3 is selected; otherwise the cursor goes to 0.
                int selectedIndex = -1;
                if (tabItems[0].size() > 0) {
                    for (int i = 0; i < tabItems[0].size(); i++) {
                        FormItem item = (FormItem)tabItems[0].elementAt(i);
                        if (item.active) {
                            selectedIndex = i;
                        }
                    }
                }

                tabItems[0].removeAllElements();

                ContactItem contactItem;
                MessageBox messageBox;

                // Items are added in a fixed order: message, phones, birthday, emails, URLs, the
                // two address sections, then categories. The restored selection index refers to
                // this order.
                MessageItem messageItem = new MessageItem(contact, Theme.smoothCollapsedItemStyle);
                messageItem.setListener(screenListener);
                tabItems[0].addElement(messageItem);

                // Add phones.
                FormItem first = ContactScreen.addPhoneItems(contact, tabItems[0], screenListener);

                // Preselect the first one.
                if (first != null) {
                    // Preselects the first phone. The selectedIndex restore further down replaces
                    // this when the remembered index is still in range.
                    tabSelections[0] = first;
                }

                if (contact.birthday != null) {
                    // Calendar.getInstance uses the default time zone. The day is padded to 2
                    // digits and the year to 4, so day 5 of year 987 gives "05" and "0987". The
                    // zero-based Calendar.MONTH value is passed to monthName unchanged.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(contact.birthday);
                    String date = TimeFormat.padNumber(cal.get(Calendar.DATE), '0', 2);
                    String month = TimeFormat.monthName(cal.get(Calendar.MONTH));
                    String year = TimeFormat.padNumber(cal.get(Calendar.YEAR), '0', 4);
        
                    messageBox = new MessageBox(birthdayIcon,
                                                LocalizedStrings.getString(2),
                                                date + " " + month + " " + year,
                                                contactName,
                                                Theme.smoothItemStyle);
                    tabItems[0].addElement(messageBox);
                }

                // Add email addresses.
                int size = 0;
                if (contact.emailList != null) {
                    size = contact.emailList == null ? 0 : contact.emailList.size();
                }

                for (int i = 0, totalEmail = size; i < totalEmail; i++) {
                    String address = (String)contact.emailList.elementAt(i);

                    // Emails are grouped by the same position rule as phone numbers: smooth when
                    // alone, otherwise top, middle and bottom.
                    if (i == 0 && totalEmail == 1) {
                        messageBox = new MessageBox(emailIcon,
                                                    LocalizedStrings.getString(3),
                                                    address, contactName,
                                                    Theme.smoothItemStyle);
                    } else if (i == 0) {
                        messageBox = new MessageBox(emailIcon,
                                                    LocalizedStrings.getString(3),
                                                    address, contactName,
                                                    Theme.groupedItemTopStyle);
                    } else if (i == totalEmail - 1) {
                        messageBox = new MessageBox(emailIcon,
                                                    LocalizedStrings.getString(3),
                                                    address, contactName,
                                                    Theme.groupedItemBottomStyle);
                    } else {
                        messageBox = new MessageBox(emailIcon,
                                                    LocalizedStrings.getString(3),
                                                    address, contactName,
                                                    Theme.groupedItemMiddleStyle);
                    }
                    tabItems[0].addElement(messageBox);
                }

                // Add URLs.
                int urlTotal = 0;
                if (contact.urlList != null) {
                    urlTotal = contact.urlList == null ? 0 : contact.urlList.size();
                }

                for (int i = 0, totalUrls = urlTotal; i < totalUrls; i++) {
                    String url = (String)contact.urlList.elementAt(i);
                    // URLs are grouped by the same position rule as phone numbers and emails.
                    if (i == 0 && totalUrls == 1) {
                        messageBox = new MessageBox(onlineLifeIcon,
                                                    LocalizedStrings.getString(10),
                                                    url, contactName,
                                                    Theme.smoothItemStyle);
                    } else if (i == 0) {
                        messageBox = new MessageBox(onlineLifeIcon,
                                                    LocalizedStrings.getString(10),
                                                    url, contactName,
                                                    Theme.groupedItemTopStyle);
                    } else if (i == totalUrls - 1) {
                        messageBox = new MessageBox(onlineLifeIcon,
                                                    LocalizedStrings.getString(10),
                                                    url, contactName,
                                                    Theme.groupedItemBottomStyle);
                    } else {
                        messageBox = new MessageBox(onlineLifeIcon,
                                                    LocalizedStrings.getString(10),
                                                    url, contactName,
                                                    Theme.groupedItemMiddleStyle);
                    }
                    tabItems[0].addElement(messageBox);
                }

                // Home and work details
                Vector firstAddresses = new Vector();
                // Null fields are skipped, so the section lists only the values that are present,
                // in this order.
                if (contact.addressHome != null) {
                    firstAddresses.addElement(contact.addressHome);
                }
                if (contact.title != null) {
                    firstAddresses.addElement(contact.title);
                }
                if (contact.phoneMobile != null) {
                    firstAddresses.addElement(contact.phoneMobile);
                }
                if (contact.emailPrimary != null) {
                    firstAddresses.addElement(contact.emailPrimary);
                }
                if (contact.emailSecondary != null) {
                    firstAddresses.addElement(contact.emailSecondary);
                }
                if (contact.phoneWork != null) {
                    firstAddresses.addElement(contact.phoneWork);
                }
                if (contact.organization != null) {
                    firstAddresses.addElement(contact.organization);
                }

                Vector secondAddresses = new Vector();
                if (contact.prefix != null) {
                    secondAddresses.addElement(contact.prefix);
                }
                if (contact.urlPrimary != null) {
                    secondAddresses.addElement(contact.urlPrimary);
                }
                if (contact.department != null) {
                    secondAddresses.addElement(contact.department);
                }
                if (contact.role != null) {
                    secondAddresses.addElement(contact.role);
                }
                if (contact.suffix != null) {
                    secondAddresses.addElement(contact.suffix);
                }
                if (contact.instantMessenger != null) {
                    secondAddresses.addElement(contact.instantMessenger);
                }
                if (contact.addressWork != null) {
                    secondAddresses.addElement(contact.addressWork);
                }
                
                // The flags group the two sections. The first gets collapse when the second is
                // non-empty and so takes the top style. The second gets suppressTop when the first
                // is non-empty and so takes the bottom style. A section standing alone takes the
                // smooth style, and addSection skips an empty one.
                addSection(firstAddresses, contact, LocalizedStrings.getString(5),
                           contact.secondaryRef, false, secondAddresses.size() != 0);
                addSection(secondAddresses, contact, LocalizedStrings.getString(11),
                           contact.tertiaryRef, firstAddresses.size() != 0, false);

                // The loop counter gives each category's position, since an Enumeration has no
                // index. Positions then choose smooth, top, middle or bottom as for phones.
                if (contact.categories != null && contact.categories.size() > 0) {
                    int loop = 0;
                    for (Enumeration e = contact.categories.elements(); e.hasMoreElements();) {
                        NamedKey note = (NamedKey)e.nextElement();
                        if (loop == 0 && contact.categories.size() == 1) {
                            contactItem = new ContactItem(note.id, note.name, note.label, Theme.smoothItemStyle);
                        } else if (loop == 0) {
                            contactItem = new ContactItem(note.id, note.name, note.label, Theme.groupedItemTopStyle);
                        } else if (loop == contact.categories.size() - 1) {
                            contactItem = new ContactItem(note.id, note.name, note.label, Theme.groupedItemBottomStyle);
                        } else {
                            contactItem = new ContactItem(note.id, note.name, note.label, Theme.groupedItemMiddleStyle);
                        }
                        loop++;
                        if (note.label != null &&
                            (note.label.startsWith("http://") ||
                             note.label.startsWith("https://"))) {
                            contactItem.setSelectCommand(secondaryCommand2);
                            contactItem.addCommand(secondaryCommand2);
                            contactItem.setListener(screenListener);
                        }
                        tabItems[0].addElement(contactItem);
                    }
                }


                if (selectedIndex != -1 && selectedIndex < tabItems[0].size()) {
                    tabSelections[0] = (FormItem)tabItems[0].elementAt(selectedIndex);
                } else {
                    // When the remembered index is -1 or out of range, the cursor goes to 0, and
                    // tabSelections[0] keeps the first phone if one was set.
                    tabCursors[0] = 0;
                }

                if (tabIndex == 0) {
                    updated = true;
                }

                // The hash is stored only after the whole tab has been built, so an exception
                // part-way through leaves the old hash and the tab is rebuilt on the next call.
                detailsHash = hashContact(contact);
            }

            // Lifestream tab
            if (hashLifestream(contact) != lifestreamHash) {
                // addLinks returns false when any linked entry is not yet in storage. lifestreamHash
                // is then left unchanged, so a later call rebuilds the lifestream tab once the
                // entries exist.
                boolean linksUpdated = addLinks(contact);

                // The repaint flag is raised even when some links were missing, so the partial
                // list is still shown if the lifestream tab is visible.
                if (tabIndex == 2) {
                    updated = true;
                }

                if (linksUpdated) {
                    lifestreamHash = hashLifestream(contact);
                }
            } else {
                // When the links have not changed, only the gauge is synced with the loading flag.
                // On a rebuild, addLinks calls updateLifestreamItem itself.
                updateLifestreamItem();
            }

            // Map tab
            if (hashMaps(contact) != mapsHash) {
                // The map tab is rebuilt entirely whenever any of the three location references
                // hash differently.
                addMaps(contact);

                if (tabIndex == 1) {
                    updated = true;
                }

                mapsHash = hashMaps(contact);
            }
        } catch (Exception ex) {
            // An exception stops the tabs not yet handled but is not rethrown. A repaint already
            // earned by an earlier tab still happens below.
            ex.printStackTrace();
        }

        // Repaint if the visible tab changed
        if (updated) {
            // Panel 32 is cleared before the carousel is set in it, then the current tab is shown
            // and the host is asked to refresh this screen.
            clearBottomPanel(32);
            setPanel(32, carousel);

            showCurrentTab();
            ScreenHost.refresh(this);
        }
    }

    /**
     * Hash the contact associated with this screen.
     * @param contact the contact
     * @return hash value
     */
    private static int hashContact(ContactRecord contact) {
        // Uses the 31-multiplier scheme also used by String.hashCode, and null fields add 0. Equal
        // hashes are taken to mean nothing changed, so any change that moves the result causes a
        // rebuild, including changes to fields tab 0 does not display.
        int hash = 1;

        hash = 31 * hash + contact.getAvailability();
        hash = 31 * hash + (contact.lastName == null ? 0 : contact.lastName.hashCode());
        hash = 31 * hash + (contact.fullName == null ? 0 : contact.fullName.hashCode());
        hash = 31 * hash + (contact.firstName == null ? 0 : contact.firstName.hashCode());
        // Folds the 64-bit recordId by XOR-ing its high and low halves, the same fold that
        // Long.hashCode uses.
        hash = 31 * hash + (int)(contact.recordId ^ (contact.recordId >>> 32));

        hash = 31 * hash + (contact.presenceMessage == null ? 0 : contact.presenceMessage.hashCode());
        hash = 31 * hash + (contact.presenceMessageIconId == null ? 0 : contact.presenceMessageIconId.hashCode());
        hash = 31 * hash + (contact.organization == null ? 0 : contact.organization.hashCode());
        hash = 31 * hash + (contact.title == null ? 0 : contact.title.hashCode());
        hash = 31 * hash + (contact.phoneHome == null ? 0 : contact.phoneHome.hashCode());

        hash = 31 * hash + (contact.phoneWork == null ? 0 : contact.phoneWork.hashCode());
        hash = 31 * hash + (contact.phoneMobile == null ? 0 : contact.phoneMobile.hashCode());

        hash = 31 * hash + (contact.emailPrimary == null ? 0 : contact.emailPrimary.hashCode());
        hash = 31 * hash + (contact.emailSecondary == null ? 0 : contact.emailSecondary.hashCode());
        hash = 31 * hash + (contact.addressHome == null ? 0 : contact.addressHome.hashCode());
        hash = 31 * hash + (contact.addressWork == null ? 0 : contact.addressWork.hashCode());

        hash = 31 * hash + (contact.urlPrimary == null ? 0 : contact.urlPrimary.hashCode());
        hash = 31 * hash + (contact.urlSecondary == null ? 0 : contact.urlSecondary.hashCode());

        hash = 31 * hash + (contact.instantMessenger == null ? 0 : contact.instantMessenger.hashCode());

        hash = 31 * hash + (contact.department == null ? 0 : contact.department.hashCode());
        hash = 31 * hash + (contact.role == null ? 0 : contact.role.hashCode());
        hash = 31 * hash + (contact.suffix == null ? 0 : contact.suffix.hashCode());
        hash = 31 * hash + (contact.prefix == null ? 0 : contact.prefix.hashCode());
        hash = 31 * hash + (contact.birthday == null ? 0 : contact.birthday.hashCode());

        hash = 31 * hash + VectorHash.hashVector(contact.emailList);

        hash = 31 * hash + VectorHash.hashVector(contact.categories);
        hash = 31 * hash + (contact.nickname == null ? 0 : contact.nickname.hashCode());
        hash = 31 * hash + VectorHash.hashVector(contact.phoneList);

        hash = 31 * hash + (contact.notes == null ? 0 : contact.notes.hashCode());

        hash = 31 * hash + VectorHash.hashVector(contact.urlList);

        // The status line and the home and work sections show these too.
        hash = 31 * hash + (contact.uid == null ? 0 : contact.uid.hashCode());
        hash = 31 * hash + (contact.primaryRef == null ? 0 : contact.primaryRef.hashCode());
        hash = 31 * hash + (contact.secondaryRef == null ? 0 : contact.secondaryRef.hashCode());
        hash = 31 * hash + (contact.tertiaryRef == null ? 0 : contact.tertiaryRef.hashCode());

        return hash;
    }

    /**
     * Hash the lifestream links of this contact.
     * @param contact the contact
     * @return hash value
     */
    private static int hashLifestream(ContactRecord contact) {
        // Only the id vectors are hashed, not the stored entries they point to. A change inside a
        // stored entry whose id list is unchanged therefore does not trigger a rebuild once the
        // hash has been stored.
        int hash = 1;

        hash = 31 * hash + VectorHash.hashVector(contact.instantMessages);
        hash = 31 * hash + VectorHash.hashVector(contact.relations);

        return hash;
    }

    /**
     * Hash the maps associated with this contact.
     * @param contact the contact
     * @return hash value
     */
    private static int hashMaps(ContactRecord contact) {
        // Covers the three references that addMaps reads. The order differs from hashContact, but
        // the two hashes are compared only with their own stored values.
        int hash = 1;

        hash = 31 * hash + (contact.secondaryRef == null ? 0 : contact.secondaryRef.hashCode());
        hash = 31 * hash + (contact.primaryRef == null ? 0 : contact.primaryRef.hashCode());
        hash = 31 * hash + (contact.tertiaryRef == null ? 0 : contact.tertiaryRef.hashCode());

        return hash;
    }

    /**
     * Add a set of addresses to the contact.
     * @param addresses the addresses
     * @param contact the contact that the addresses should be added to
     * @param title title for the addresses
     * @param cellTower location associated with these addresses
     * @param suppressTop <code>true</code> if a section precedes this one
     * @param collapse <code>true</code> if a section follows this one
     */
    private void addSection(Vector addresses,
                            ContactRecord contact,
                            String title,
                            CellLocation2 cellTower,
                            boolean suppressTop,
                            boolean collapse) {
        // An empty section adds nothing, which matches the size checks buildItems uses to set the
        // flags.
        if (addresses.size() == 0) {
            return;
        }

        String[] values = new String[addresses.size()];
        // copyInto throws ArrayStoreException if any element is not a String.
        addresses.copyInto(values);

        ContactMenuItem ritem;
        MessageBox messageBox;

        // A reference with a known position gives a ContactMenuItem that carries the map position
        // and zoom and uses the default select command. Without one, the section is a plain
        // MessageBox.
        if (cellTower != null && cellTower.position != null) {
            // suppressTop is tested first, so a section with both flags set would take the bottom
            // style. buildItems never sets both flags for the same section.
            if (suppressTop) {
                ritem = new ContactMenuItem(homeIcon, title, values,
                                            contactName,
                                            Integer.MAX_VALUE,
                                            cellTower.position,
                                            cellTower.zoom,
                                            title, contact.getFullName(),
                                            Theme.groupedItemBottomStyle);
            } else if (collapse) {
                ritem = new ContactMenuItem(homeIcon, title, values,
                                            contactName,
                                            Integer.MAX_VALUE,
                                            cellTower.position,
                                            cellTower.zoom,
                                            title, contact.getFullName(),
                                            Theme.groupedItemTopStyle);
            } else {
                ritem = new ContactMenuItem(homeIcon, title, values,
                                            contactName,
                                            Integer.MAX_VALUE,
                                            cellTower.position,
                                            cellTower.zoom,
                                            title, contact.getFullName(),
                                            Theme.smoothItemStyle);
            }

            ritem.setSelectCommand(ContactMenuItem.defaultCommand);
            ritem.addCommand(ContactMenuItem.defaultCommand);

            ritem.setListener(screenListener);
            messageBox = ritem;
        } else {
            if (suppressTop) {
                messageBox = new MessageBox(homeIcon, title, values, contactName,
                                            Integer.MAX_VALUE,
                                            Theme.groupedItemBottomStyle);
            } else if (collapse) {
                messageBox = new MessageBox(homeIcon, title, values, contactName,
                                            Integer.MAX_VALUE,
                                            Theme.groupedItemTopStyle);
            } else {
                messageBox = new MessageBox(homeIcon, title, values, contactName,
                                            Integer.MAX_VALUE,
                                            Theme.smoothItemStyle);
            }
        }
        // Sections are appended to the details tab after whatever buildItems has already added.
        tabItems[0].addElement(messageBox);
    }

    /**
     * Add links to the linked content.
     * @param contact the contact
     * @return <code>true</code> if all linked entries were found
     */
    private boolean addLinks(ContactRecord contact) {
        boolean allFound = true;

        // The tab is emptied and its cursor reset before rebuilding, so entries that are no longer
        // linked disappear.
        tabItems[2].removeAllElements();
        tabCursors[2] = 0;

        if (contact.instantMessages != null && contact.instantMessages.size() > 0) {
            for (Enumeration e = contact.instantMessages.elements(); e.hasMoreElements();) {
                String id = (String)e.nextElement();
                // Ids with no stored entry are skipped and set allFound to false, so buildItems
                // keeps the old lifestreamHash and tries again later.
                LifestreamEntry entry = LifestreamEntryStore.
                  getInstance().findRecord(id);
                if (entry != null) {
                    TextFlow hitem = new TextFlow(entry.markup, entry.datetime,
                                                  entry.icon,
                                                  Theme.lifestreamItemStyle);
                    tabItems[2].addElement(hitem);
                } else {
                    allFound = false;
                }
            }
        }

        if (contact.relations != null && contact.relations.size() > 0) {
            for (Enumeration e = contact.relations.elements(); e.hasMoreElements();) {
                String id = (String)e.nextElement();
                // Related ids are resolved as calendar events, and a missing one clears allFound
                // just as a missing lifestream entry does.
                CalendarEvent event = CalendarEventStore.getInstance().getEvent(id);
                if (event != null) {
                    DateItem item = new DateItem(event,
                                                 Theme.lifestreamItemStyle);
                    tabItems[2].addElement(item);
                } else {
                    allFound = false;
                }
            }
        }

        // Sort, then add in reverse order after the busy indicator
        FormItem[] sorted = new FormItem[tabItems[2].size()];
        // The items are copied out and sorted with ShellSorter, then the tab is emptied.
        // updateLifestreamItem puts the gauge first if loading, and the sorted items are appended
        // in reverse, so the last item in sort order is shown first.
        tabItems[2].copyInto(sorted);
        ShellSorter.sort(sorted);
        tabItems[2].removeAllElements();
        updateLifestreamItem();
        for (int i = sorted.length - 1; i >= 0; i--) {
            tabItems[2].addElement(sorted[i]);
        }

        return allFound;
    }

    /**
     * Add map items to the maps tab.
     * @param contact the contact
     */
    private void addMaps(ContactRecord contact) {
        // Maps view
        tabItems[1].removeAllElements();
        // The map tab is emptied and its cursor reset before the items are added again.
        tabCursors[1] = 0;

        // Each reference that has a position adds one InfoItem, in primary, secondary, tertiary
        // order. A reference with a null zoom uses zoom 15.
        if (contact.primaryRef != null &&
            contact.primaryRef.position != null) {

            byte zoom;
            if (contact.primaryRef.zoom == null) {
                zoom = (byte)15;
            } else {
                zoom = contact.primaryRef.zoom.byteValue();
            }

            String label;
            if (contact.primaryRef.description == null) {
                // A reference with no description uses string 150 as its label. Otherwise the
                // label is string 23, a space, and the description.
                label = LocalizedStrings.getString(150);
            } else {
                label = LocalizedStrings.getString(23) +
                    " " + contact.primaryRef.description;
            }

            InfoItem ritem = new InfoItem(label,
                                          null, contact.getFullName(),
                                          contact.primaryRef.position, zoom,
                                          Theme.smoothMapItemStyle);
            ritem.setListener(screenListener);
            ritem.setSelectCommand(InfoItem.selectCommand);
            tabItems[1].addElement(ritem);
        }

        if (contact.secondaryRef != null &&
            contact.secondaryRef.position != null) {

            byte zoom;
            if (contact.secondaryRef.zoom == null) {
                zoom = (byte)15;
            } else {
                zoom = contact.secondaryRef.zoom.byteValue();
            }

            // The secondary and tertiary items reuse strings 5 and 11, the same labels buildItems
            // gives the address sections it pairs with secondaryRef and tertiaryRef.
            InfoItem ritem = new InfoItem(LocalizedStrings.getString(5),
                                          null, contact.getFullName(),
                                          contact.secondaryRef.position,
                                          zoom,
                                          Theme.smoothMapItemStyle);
            ritem.setListener(screenListener);
            ritem.setSelectCommand(InfoItem.selectCommand);
            tabItems[1].addElement(ritem);
        }

        if (contact.tertiaryRef != null &&
            contact.tertiaryRef.position != null) {

            byte zoom;
            if (contact.tertiaryRef.zoom == null) {
                zoom = (byte)15;
            } else {
                zoom = contact.tertiaryRef.zoom.byteValue();
            }

            InfoItem ritem = new InfoItem(LocalizedStrings.getString(11),
                                          null, contact.getFullName(),
                                          contact.tertiaryRef.position,
                                          zoom,
                                          Theme.smoothMapItemStyle);
            ritem.setListener(screenListener);
            ritem.setSelectCommand(InfoItem.selectCommand);
            tabItems[1].addElement(ritem);
        }
    }

    // Keep the carousel in step with the selected tab.
    protected final void nextTab() {
        // The superclass updates tabIndex first, so the carousel reads the new index.
        super.nextTab();
        carousel.setFrameIndex(tabIndex);
        ScreenHost.refresh(this);
    }

    protected final void previousTab() {
        // Same order as nextTab: the superclass updates tabIndex before the carousel reads it.
        super.previousTab();
        carousel.setFrameIndex(tabIndex);
        ScreenHost.refresh(this);
    }

    /**
     * Nothing to do.
     */
    public final void refresh() {
    }

    /**
     * Not implemented.
     * @param tab tab to add to
     * @param item item to add
     */
    public final void addTabItem(int tab, FormItem item) {
    }

    public final void keyPressed(int keyCode) {
        // While a command is busy, every key goes straight to the superclass, with no tab
        // switching or selection.
        if (isCommandBusy()) {
            super.keyPressed(keyCode);
            return;
        }

        int keyAction = getGameAction(keyCode);

        // The back key selects the focused item only when there is one. The key is then consumed
        // and not passed on.
        if (isBackKey(keyCode) &&
            getFocusedItem() != null) {
            // Selection is passed to phoneBook with this screen as the source, and the superclass
            // never sees the key.
            phoneBook.handleSelection(getFocusedItem(), this);
            return;
        }

        // LEFT and RIGHT switch tabs unless they come from the numeric 4 or 6 keys, so on devices
        // that map those keys to LEFT or RIGHT they do not change tabs. The key still reaches
        // super.keyPressed after a switch.
        if (keyAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
            previousTab();
        }

        if (keyAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
            nextTab();
        }

        super.keyPressed(keyCode);
    }

    /**
     * Add a command that can later be replaced.
     * @param command the command to add
     * @see TabbedScreen#addCommand
     */
    public final void addTrackedCommand(Command command) {
        // The command is recorded before it is added to the menu, so replaceTrackedCommand can
        // find it by identity.
        commands.addElement(command);
        super.addCommand(command);
    }

    /**
     * Add a pair of commands.
     * @param a first command
     * @param b second command
     */
    public final void addCommandPair(Command a, Command b) {
        // Pairs are stored first element first, so replaceTrackedCommand can later find the partner
        // of a replaced first element.
        commandPairs.addElement(new Command[] { a, b });
        // The pair is registered with the superclass through replaceCommand(a, b), the same call
        // replaceTrackedCommand uses to register each pair again.
        super.replaceCommand(a, b);
    }

    /**
     * Replace the given command with a new one.
     * @param oldCommand command to replace
     * @param newCommand new command
     */
    public final void replaceTrackedCommand(Command oldCommand, Command newCommand) {
        // A tracked command is swapped at the same list index, and in the menu the old command is
        // removed and the new one added. If the command is neither tracked nor the first element
        // of a pair, nothing changes.
        int index = commands.indexOf(oldCommand);
        if (-1 != index) {
            commands.setElementAt(newCommand, index);
            super.removeCommand(oldCommand);
            super.addCommand(newCommand);
        } else {
            Command relatedMenuItem = null;
            int ourIndex = -1;
            index = 0;
            for (Enumeration e = commandPairs.elements();
                 e.hasMoreElements();) {
                Command[] pair = (Command[])e.nextElement();
                // Finds the first pair whose first element is oldCommand by identity and remembers
                // that pair's index for the update at the end.
                if (oldCommand == pair[0]) {
                    relatedMenuItem = pair[1];
                    ourIndex = index;
                    break;
                }
                index++;
            }
            if (relatedMenuItem != null) {
                // Collects, in pair order, the first elements of every pair sharing the same
                // second command, oldCommand included.
                Vector matchingGroup = new Vector();
                for (Enumeration e = commandPairs.elements();
                     e.hasMoreElements();) {
                    Command[] pair = (Command[])e.nextElement();
                    if (relatedMenuItem == pair[1]) {
                        matchingGroup.addElement(pair[0]);
                    }
                }
                int matchingIndex = matchingGroup.indexOf(oldCommand);

                // The shared second command is removed and added again, then every group member is
                // registered with it in the same order, with newCommand standing in for
                // oldCommand. For example, with pairs {a,m}, {b,m}, {c,n}, replacing b with x
                // registers (a,m) then (x,m), stores {x,m} at index 1, and leaves {c,n} untouched.
                super.removeCommand(relatedMenuItem);
                super.addCommand(relatedMenuItem);

                for (int i = 0, total = matchingGroup.size(); i < total; i++) {
                    if (i == matchingIndex) {
                        super.replaceCommand(newCommand, relatedMenuItem);
                    } else {
                        super.replaceCommand((Command)matchingGroup.elementAt(i),
                                             relatedMenuItem);
                    }
                }

                commandPairs.setElementAt(new Command[] {
                                              newCommand, relatedMenuItem },
                                          ourIndex);
            }
        }
    }

    public final void commandAction(Command command, Displayable source) {
        // Commands are forwarded only when commandListener2 is set; otherwise they are ignored.
        if (commandListener2 != null) {
            commandListener2.commandAction(command, source);
        }
    }

    /**
     * Get the name of the contact associated with this screen.
     * @return the name
     */
    public final String getContactName() {
        // Returns the uid stored by setContact, or null before the first call.
        return contactName;
    }

}
