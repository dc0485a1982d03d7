import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A menu item for a contact, with an optional position, zoom level,
 * subtitle and detail text.
 */
public final class ContactMenuItem extends MessageBox {
  
  /**
   * the position this menu item is related to
   */
  public final GeoPosition source;
  
  /**
   * null if not present
   */
  public final Byte zoom;
  
  /**
   * The subtitle of this menu item.
   */
  public final String subtitle;
  
  /**
   * The detail text of this menu item.
   */
  public final String detail;
  
  /**
   * The standard menu command.
   */
  public static Command defaultCommand = new Command(LocalizedStrings.getString(149), Command.ITEM, 1);
  
  
  /**
   * The int _source goes to the superclass, while the field named source holds the location. These
   * are two separate values.
   */
  public ContactMenuItem(final Image icon, final String title, final String[] categories,
    final String msg, final int _source, final GeoPosition location,
    final Byte _zoom, final String _subtitle, final String _detail,
    final PropertyTable _parent) {
    super(icon, title, categories, msg, _source, _parent);
    this.source = location;
    // This may be null when no zoom level is known.
    this.zoom = _zoom;
    this.subtitle = _subtitle;
    this.detail = _detail;
  }
  
}
