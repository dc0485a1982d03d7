/**
 * A row for one category of a contact: its name with its label below. When the label is a web
 * address, the contact screen gives the row a command that opens imageUrl.
 */
public final class ContactItem extends MessageBox {
    /**
     * The label of the category, opened with platformRequest when it is a web address.
     */
    public String imageUrl;

    /**
     * @param id the category id
     * @param name the category name, shown as the title
     * @param url the category label, shown below the name
     * @param style the row style
     */
    public ContactItem(long id, String name, String url, PropertyTable style) {
        // MessageBox needs a non-null text.
        super(null, name, url == null ? "" : url, String.valueOf(id), style);
        this.imageUrl = url;
    }
}
