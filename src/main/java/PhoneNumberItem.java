import javax.microedition.lcdui.Image;

/**
 * One phone number of a contact, titled with its type and carrying the contact's UID.
 * Adds no behaviour; every constructor argument goes straight to MessageBox.
 */
public final class PhoneNumberItem extends MessageBox {
    public PhoneNumberItem() {}

    public PhoneNumberItem(Image icon, String title, String number, String contactId, PropertyTable style) {
        super(icon, title, number, contactId, style);
    }
}
