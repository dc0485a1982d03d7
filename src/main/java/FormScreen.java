/**
 * A basic form screen holding a list of form items.
 */
public class FormScreen extends BaseCanvas {
    public FormScreen(String heading) {
        this(heading, null, null);
    }

    public FormScreen(String heading, PropertyTable binder) {
        this(heading, null, binder);
    }

    /**
     * Items passed here are added as given, without setting owner or applying a style, unlike
     * addItem.
     */
    public FormScreen(String heading, FormItem[] c, PropertyTable binder) {
        super(heading, binder, true);
        if (c != null) {
            for (int i = 0; i < c.length; i++) {
                FormItem item = c[i];
                content.add(item);
            }
        }
    }

    /**
     * Sets the owner and applies binder's style when one is given. Refreshes only if the screen is
     * showing, then returns the item's index in content.
     */
    public final int addItem(FormItem fi, PropertyTable binder) {
        fi.owner = this;
        content.add(fi);
        if (binder != null) fi.applyStyle(binder);
        if (ScreenHost.isShowing(this))
            ScreenHost.refresh(this);
        return content.size() - 1;
    }

    /**
     * Removes every item and refreshes only when the screen is showing.
     */
    public void refreshLayout() {
        content.clear();
        if (ScreenHost.isShowing(this))
            ScreenHost.refresh(this);
    }

    protected final String getCaption() {
        return "form";
    }
}
