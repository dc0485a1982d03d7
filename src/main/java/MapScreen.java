import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Screen that extends TabbedScreen and implements LoadListener for receiving location results.
// Wraps an ArrowNavItem map view that can be zoomed in and out.
public final class MapScreen extends TabbedScreen implements LoadListener {
    
    /**
     * These commands are static and shared by all instances; commandAction tells them apart by
     * reference.
     */
    public static Command zoomInCommand = new Command(LocalizedStrings.getString(98), Command.SCREEN, 1);
    public static Command zoomOutCommand = new Command(LocalizedStrings.getString(99), Command.SCREEN, 2);
    public static Command closeCommand = new Command(LocalizedStrings.getString(151), Command.SCREEN, 0);
    private ArrowNavItem mapView;

    public MapScreen(String title, String tabLabel, PropertyTable props) {
        super(title, props);
        // The map view is as tall as two thirds of the display width; a 240-pixel display gives 80<<1 = 160.
        this.mapView = new ArrowNavItem(this, tabLabel, (getDisplayWidth() / 3) << 1, Theme.smoothMapItemStyle);
        addItem(this.mapView, null);
        focusItem(this.mapView);
    }

    public final void refreshItems(boolean refresh) {
        // The argument is ignored, and the map is always refreshed with true.
        this.mapView.scroller.refresh(true);
    }

    // Centres the map on a position at the given zoom level.
    public final void centerOn(GeoPosition position, byte zoom) {
        this.mapView.scroller.setTarget(position, zoom);
    }

    // Marks a position on the map.
    public final void markPosition(GeoPosition position) {
        this.mapView.scroller.addItem(position);
    }

    // LoadListener callback for received CellLocation2 results.
    // Extracts position, zoom level (15 if absent) and description; centres and marks the map and triggers repaint.
    public final void onResult(Object result) {
        if (result instanceof CellLocation2) {
            GeoPosition position = ((CellLocation2) result).position;
            // A result with no zoom level defaults to 15.
            byte zoom = ((CellLocation2) result).zoom == null ? 15 : ((CellLocation2) result).zoom.byteValue();
            // A result without a position is dropped entirely, including its description.
            if (position != null) {
                if (((CellLocation2) result).description != null) {
                    this.mapView.setText(((CellLocation2) result).description, null);
                }
                // The same position is both centred with the zoom level and marked.
                this.mapView.scroller.setTarget(position, zoom);
                this.mapView.scroller.addItem(position);
                ScreenHost.refresh(this);
            }
        }
    }

    // Returns the position at the centre of the map.
    public final GeoPosition getSelectedItem() {
        return this.mapView.scroller.selected;
    }

    // Handles command actions within this screen.
    // Dismisses alerts, zooms the map in or out, and delegates other commands to the listener.
    public final void commandAction(Command cmd, Displayable source) {
        if (cmd == AlertScreen.okCommand) {
            ScreenNavigator.removeAlert((AlertScreen) source);
        } else if (cmd == zoomInCommand) {
            this.mapView.scroller.zoomIn();
            ScreenHost.refresh(this);
        } else if (cmd == zoomOutCommand) {
            this.mapView.scroller.zoomOut();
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

    public final void centerOnIfKnown(GeoPosition position, byte zoom) {
        // Unlike centerOn, this method ignores a null position.
        if (position != null) {
            this.mapView.scroller.setTarget(position, zoom);
        }
    }
}
