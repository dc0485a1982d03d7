import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Screen that extends TabbedScreen and implements LoadListener for receiving location results.
// Wraps an ArrowNavItem list view holding a navigable history of positions.
public final class AddressBookScreen extends TabbedScreen implements LoadListener {
    
    /**
     * These commands are static and shared by all instances; commandAction tells them apart by
     * reference.
     */
    public static Command undoCommand = new Command(LocalizedStrings.getString(98), Command.SCREEN, 1);
    public static Command redoCommand = new Command(LocalizedStrings.getString(99), Command.SCREEN, 2);
    public static Command closeCommand = new Command(LocalizedStrings.getString(151), Command.SCREEN, 0);
    private ArrowNavItem listView;

    public AddressBookScreen(String title, String tabLabel, PropertyTable props) {
        super(title, props);
        // The list view is two thirds of the display width; a 240-pixel display gives 80<<1 = 160.
        this.listView = new ArrowNavItem(this, tabLabel, (getDisplayWidth() / 3) << 1, Theme2.smoothMapItemStyle);
        addItem(this.listView, null);
        focusItem(this.listView);
    }

    public final void refreshItems(boolean refresh) {
        // The argument is ignored, and the history is always refreshed with true.
        this.listView.scroller.refresh(true);
    }

    // Inserts a position with the given level into the history list.
    public final void insertItemAt(GeoPosition position, byte index) {
        this.listView.scroller.setTarget(position, index);
    }

    // Appends a position to the history list.
    public final void appendItem(GeoPosition position) {
        this.listView.scroller.addItem(position);
    }

    // LoadListener callback for received ProfileLocation results.
    // Extracts position, zoom level (15 if absent) and description; inserts into history and triggers repaint.
    public final void onResult(Object result) {
        if (result instanceof ProfileLocation) {
            GeoPosition position = ((ProfileLocation) result).position;
            // A result with no zoom level defaults to 15.
            byte zoom = ((ProfileLocation) result).zoom == null ? 15 : ((ProfileLocation) result).zoom.byteValue();
            // A result without a position is dropped entirely, including its description.
            if (position != null) {
                if (((ProfileLocation) result).description != null) {
                    this.listView.setText(((ProfileLocation) result).description, null);
                }
                // The same position is both inserted with the zoom level and appended.
                this.listView.scroller.setTarget(position, zoom);
                this.listView.scroller.addItem(position);
                ScreenHost.refresh(this);
            }
        }
    }

    // Returns the currently selected position from the list view's history.
    public final GeoPosition getSelectedItem() {
        return this.listView.scroller.selected;
    }

    // Handles command actions within this screen.
    // Dismisses alerts, steps back/forward through the history, and delegates other commands to the listener.
    public final void commandAction(Command cmd, Displayable source) {
        if (cmd == AlertScreen.okCommand) {
            ScreenNavigator.removeAlert((AlertScreen) source);
        } else if (cmd == undoCommand) {
            this.listView.scroller.undo();
            ScreenHost.refresh(this);
        } else if (cmd == redoCommand) {
            this.listView.scroller.redo();
            ScreenHost.refresh(this);
        } else if (this.commandListener2 != null) {
            this.commandListener2.commandAction(cmd, source);
        }
    }

    public final void destroy(byte code, String message) {
        ScreenNavigator.showErrorForCode(code, message, this);
    }

    public final void hideNotify() {
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void insertItem(GeoPosition position, byte position2) {
        // Unlike insertItemAt, this method ignores a null position.
        if (position != null) {
            this.listView.scroller.setTarget(position, position2);
        }
    }
}
