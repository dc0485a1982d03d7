/*
 * Shows a form with the best known location for the current cell and a radio list of sharing
 * levels, and keeps that level in Settings. When the tracked cell has changed and a cell id is
 * known, it queues a cancellable progress alert and asks RequestController for a place; onResult
 * then stores the place, builds the items and removes the alert. Otherwise the items are built at
 * once, and a warning alert offering edit or cancel is queued when no stored location was found.
 * Edit opens a MapScreen; closing it sets place from the chosen point and requests a place by
 * coordinates. The fields place, loadingForm and editForm carry state between these steps.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Form that shows the current location and lets the user pick whom to share it with. When the cell has
 * changed, it first requests a place and builds its items in onResult.
 */
public final class LocationScreen
    extends FormScreen
    implements CommandHandler, LoadListener, CommandListener
{
    /**
     * The commands are static, so all instances share them, and commandAction matches them by
     * identity (==), so these exact objects must be the ones added to forms and alerts.
     */
    private static Command editCommand = new Command(LocalizedStrings.getString(152), Command.OK, 0);
    private static Command closeCommand = new Command(LocalizedStrings.getString(13), Command.CANCEL, 0);
    private static Command cancelCommand = new Command(LocalizedStrings.getString(15), Command.CANCEL, 0);
    /**
     * Public so the outer listener can recognise it by identity when it is forwarded after saving;
     * priority 10 sorts it after the priority 0 commands.
     */
    public static Command saveCommand = new Command(LocalizedStrings.getString(21), Command.OK, 10);

    /**
     * Set through the overridden setCommandListener; commandAction calls it without a null check,
     * so it must be set before save or any unhandled command arrives.
     */
    private CommandListener outerListener;
    private ChoiceGroup optionsList;
    /**
     * The progress alert queued by showLoadingScreen; onResult removes it and sets the field back
     * to null.
     */
    private AlertScreen loadingForm;
    /**
     * Null until a place result arrives or the map edit builds one; showInitialScreen resets it.
     */
    private CellLocation2 place;

    /**
     * Kept so the MapScreen.closeCommand branch can read the point chosen on the map.
     */
    private MapScreen editForm;

    public LocationScreen() {
        super("");
    }
    public LocationScreen(PropertyTable p) {
        super("", p);
    }

    /**
     * The alert has no timeout and routes cancelCommand back to this screen, so cancelling reaches
     * the close/cancel branch, which cancels pending requests and goes back.
     */
    private void showLoadingScreen() {
        loadingForm = new AlertScreen(LocalizedStrings.getString(162), "", null, Theme.progressStyle);
        loadingForm.setTimeout(Alert.FOREVER);
        loadingForm.addCommand(cancelCommand);
        loadingForm.setCommandListener(this);
        ProgressGauge progress = new ProgressGauge(null, false, -1, 2, Theme.busyIndicatorStyle);
        loadingForm.setExtraItem(progress);
        ScreenNavigator.queueAlert(loadingForm);
    }

    public final CellLocation2 getPlace()
    {
        return place;
    }
    public final void showInitialScreen()
    {
        // Cleared first so a place from an earlier visit is not picked up by initOptions.
        place = null;
        
        if ( CellTracker.getInstance().hasCellChanged() && CellTracker.getCellId() != null )
        {
            // The items are not built here; onResult builds them once the requested place arrives.
            showLoadingScreen();

            RequestController.getInstance().requestPlace
            (
                this,
                CellTracker.getCellId(),
                CellTracker.getLac(),
                CellTracker.getCmnc(),
                CellTracker.getCmcc(),
                new Float(0)
            );
        }
        else if ( !initOptions() )
        {
            // Place not available
            AlertScreen alert = new AlertScreen
            (
                LocalizedStrings.getString(154),
                LocalizedStrings.getString(159),
                null,
                Theme.warningStyle
            );
            // The warning stays until the user picks editCommand, which opens the map and removes
            // this alert, or cancelCommand, which leaves the screen; the items built by
            // initOptions are still on the form.
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(editCommand);
            alert.addCommand(cancelCommand);
            alert.setCommandListener(this);
            ScreenNavigator.queueAlert(alert);
        }

    }

    /**
     * Adds the location item, sharing list and commands. It looks up the place in this order: the
     * requested place, then the mapped, last and current location. It returns false when only the
     * current location, or none, was found, even if the location item was still added.
     */
    private boolean initOptions()
    {
        // Becomes false only when the lookup falls through to the current location.
        boolean retVal = true;
        
        refreshLayout();

        CellLocation2 place2 = place;
        if ( place2 == null )
        {
            place2 = CellTracker.getInstance().getMappedLocation();
        }
        if ( place2 == null )
        {
            place2 = CellTracker.getInstance().getLastLocation();
        }
        if ( place2 == null )
        {
            place2 = CellTracker.getInstance().getLocation();
            retVal = false;
        }
        
        //- Location info
        if (place2 != null && place2.position != null)
        {
            // Zoom 15 is used when the place carries none; the map edit branch uses the same
            // default.
            byte zoom = place2.zoom == null ? 15 : place2.zoom.byteValue();
            String description = place2.description == null ? LocalizedStrings.getString(150) : LocalizedStrings.getString(23) + " " + place2.description;
            
            InfoItem locItem = new InfoItem(description,
                                            LocalizedStrings.getString(163),
                                            LocalizedStrings.getString(158),
                                            place2.position, zoom, Theme.smoothMapItemStyle);
            // Selecting this item calls onCommand with editCommand, which re-enters commandAction
            // with this screen as the source.
            locItem.setListener(this);
            locItem.setSelectCommand(editCommand);
            addItem(locItem, null);
        }
        
        
        //- Sharing options
        SelectableItem items[] = new SelectableItem[4];
        items[0] = new SelectableItem(LocalizedStrings.getString(153), null, 1, Theme.smoothChoiceGroupRadioItemMiddleStyle);
        items[1] = new SelectableItem(LocalizedStrings.getString(155), null, 1, Theme.smoothChoiceGroupRadioItemMiddleStyle);
        items[2] = new SelectableItem(LocalizedStrings.getString(156), null, 1, Theme.smoothChoiceGroupRadioItemMiddleStyle);
        items[3] = new SelectableItem(LocalizedStrings.getString(157), null, 1, Theme.smoothChoiceGroupRadioItemBottomStyle);
        // The ChoiceGroup is created on the first call only and reused afterwards, so the items
        // array built above is only used the first time.
        if (optionsList == null)
        {
            optionsList = new ChoiceGroup(LocalizedStrings.getString(161), 1, items, Theme.choiceGroupStyle);
        }
        
        // Maps the stored sharing level to a list index: 2→0, 1→1, 3→2, 0→3, and any other level→2.
        // This must stay the inverse of the mapping in commandAction.
        switch (Settings.getInstance().getSharing())
        {
        case 0:
            optionsList.setSelectedIndex(3, true);
            break;
            
        case 1:
            optionsList.setSelectedIndex(1, true);
            break;
        case 2:
            optionsList.setSelectedIndex(0, true);
            break;
        case 3:
            optionsList.setSelectedIndex(2, true);
            break;
        default:
            optionsList.setSelectedIndex(2, true);
        }
        addItem(optionsList, null);
        
        
        // super.setCommandListener is needed because this class overrides setCommandListener to
        // store the outer listener; the super call registers this screen as the form's real
        // listener.
        addCommand(cancelCommand);
        addCommand(saveCommand);
        super.setCommandListener(this);
        return retVal;
    }

    /**
     * The outer listener receives saveCommand after the sharing level is saved, plus every command
     * this screen does not handle itself.
     */
    public final void setCommandListener(CommandListener l) {
        outerListener = l;
    }
    public final void commandAction(Command cmd, Displayable source) {
        // An okCommand from any alert only removes that alert.
        if (cmd == AlertScreen.okCommand)
        {
            ScreenNavigator.removeAlert((AlertScreen) source);
        }
        else if (saveCommand == cmd) {
            Settings settings = Settings.getInstance();
            byte selectedIndex = (byte) optionsList.getSelectedIndex();
            byte sel;
            // Index to level: 0→2, 1→1, 2→3, 3→0, anything else→3; for example the third radio
            // item (index 2) saves level 3, which initOptions maps back to index 2.
            switch (selectedIndex) {
            case 0:
                sel = 2;
                break;
            case 1:
                sel = 1;
                break;
            case 2:
                sel = 3;
                break;
            case 3:
                sel = 0;
                break;

            default:
                sel = 3;
            }
            settings.setSharing(sel);
            // Forwarded only after saving, so the outer listener already sees the new level.
            outerListener.commandAction(cmd, source);
        }
        
        //- Go to map edit
        else if ( editCommand == cmd )
        {
            //- Close alert
            if ( source instanceof AlertScreen )
                ScreenNavigator.removeAlert((AlertScreen) source);

            //- Init edit screen
            String title = LocalizedStrings.getString(160);
            // A new MapScreen is created on each edit, replacing any earlier one in editForm.
            editForm = new MapScreen(title, title, Theme.tabbedFormStyle);
            
            editForm.setCommandListener(this);
            editForm.addCommand(closeCommand);
            editForm.addCommandWithStyle(MapScreen.zoomInCommand, Theme.menuItemZoomInStyle);
            editForm.addCommandWithStyle(MapScreen.zoomOutCommand, Theme.menuItemZoomOutStyle);
            editForm.addCommand(MapScreen.closeCommand);
            editForm.setCommandListener(this);
            editForm.refreshItems(true);
            
            // Unlike initOptions, this falls back only to the current location, not to the mapped
            // or last one.
            CellLocation2 place2 = place;
            if ( place2 == null )
                place2 = CellTracker.getInstance().getLocation();
            
            byte zoom = place2.zoom == null ? 15 : place2.zoom.byteValue();
            editForm.centerOnIfKnown(place2.position, zoom);
            
            ScreenNavigator.pushScreen(editForm);
            
        }
        
        //- Close map edit
        else if ( cmd == MapScreen.closeCommand )
        {
            // The map screen is popped before the progress alert is queued, so the alert appears
            // over this form.
            ScreenNavigator.goBack();
            showLoadingScreen();

            // place is set from the chosen point and the current cell ids before the reply
            // arrives; a CellLocation2 result later replaces it in onResult.
            CellLocation2 cellLoc = new CellLocation2();
            cellLoc.position = new GeoPosition(editForm.getSelectedItem().latitude, editForm.getSelectedItem().longitude);
            cellLoc.cellId = CellTracker.getCellId();
            cellLoc.lac = CellTracker.getLac();
            cellLoc.mnc = CellTracker.getCmnc();
            cellLoc.mcc = CellTracker.getCmcc();
            place = cellLoc;

            // The cell identifiers are null here and the chosen point is passed as longitude then
            // latitude, the reverse of the GeoPosition argument order above.
            RequestController.getInstance().requestPlace
            (
                this,
                null,
                null,
                null,
                null,
                new Float(0),
                new Float(editForm.getSelectedItem().longitude),
                new Float(editForm.getSelectedItem().latitude)
            );            

        }
        
        else if (closeCommand == cmd || cmd == cancelCommand)
        {
            // Outstanding requests are cancelled before leaving, both from the form and from the
            // progress alert.
            RequestController.getInstance().cancelAll();
            ScreenNavigator.goBack();
        }
        else
            outerListener.commandAction(cmd, source);
    }

    /**
     * Item callbacks come from the location InfoItem; any command other than editCommand is
     * ignored.
     */
    public final void onCommand(Command cmd, FormItem item){
        if(editCommand == cmd){
            commandAction(cmd, this);
        }
    }
    public final void onResult(Object result)
    {
        // Results of any other type are ignored and leave loadingForm queued.
        if (result instanceof CellLocation2)
        {
            this.place = (CellLocation2) result;
            initOptions();
            // The alert is removed only after the items have been added to the form.
            ScreenNavigator.removeAlert(loadingForm);
            loadingForm = null;
        }
    }

    public final void destroy(byte destType, String result)
    {
    }
}
