/**
 * Text label with y set to 0; the captioned form is one font line tall.
 */
public final class Spacer extends TextLabel
{
    public Spacer()
    {
        super(null, null);

        this.y = 0;
    }

    public Spacer(String text, PropertyTable aStyle)
    {
        super(null, text, aStyle);

        this.y = 0;

        setItemSize(-1, aStyle.font.getHeight());
    }
}
