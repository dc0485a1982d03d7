import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Horizontal progress bar with an optional value label and left/right
 * adjustment when interactive. Draws either a determinate bar (value/max) or,
 * in indefinite mode, an animated stripe pattern. In determinate mode with
 * {@code mode == 0} the bar is filled with a solid color instead of an image.
 */
public final class ProgressGauge extends FormItem {

    /**
     * In indefinite mode value is the animation state (0 to 3), not a position in 0..maxValue.
     */
    private int value, maxValue;
    private boolean interactive;
    private int barColor = 0xff;

    // Bar rendering: mode 0 fills a plain rectangle, mode 1 draws a striped image
    private int mode = 1;
    private int offsetY;
    /**
     * Stripe period is stripeOffset + stripeWidth, 9 pixels with these defaults.
     */
    private int stripeOffset = 6;
    private int stripeWidth = 3;
    private int stripeColor = 0xffffff;
    private Image barImage;

    private boolean indefinite = false;
    private int animPos;

    private boolean showLabel = true;
    private String valueText;
    private int labelColor;
    private Font labelFont;
    private int labelWidth;
    private int reserved = 0;

    /**
     * Creates a new progress gauge. The gauge is always created indefinite and
     * non-interactive; the flag and the values passed in are not used.
     *
     * @param label the gauge label
     * @param aInteractive not used
     * @param initialValue not used
     * @param maxVal not used
     * @param aTable property table
     */
    public ProgressGauge(String label, boolean aInteractive, int initialValue, int maxVal,
                         PropertyTable aTable) {
        // maxValue stays -1 from here until layout() sets 20; applyStyle() leaves the label
        // font and color alone in that window.
        super(label, 0, 0, aTable);
        indefinite = true;
        maxValue = 20;
        interactive = false;
        maxValue = -1;
        indefinite = true;
        // value is still 0, so no unregister happens; the ticker registration waits until the item
        // is visible.
        setState(2);
    }

    /**
     * Sets the value of the gauge. In indefinite mode the value is an animation
     * state: 0 and 1 idle, 2 running, 3 advancing one step per call.
     *
     * @param state the new value
     */
    private void setState(int state) {
        if (indefinite) {
            // Leaving state 2 stops the ticker. Entering it again registers only if not already
            // running, so the item is never registered twice.
            if (value == 2 && state != 2) {
                RefreshThread.unregister(this);
            }
            if (state == 0) {
                animPos = 0;
            } else if (state == 2) {
                if (visible && value != 2) {
                    RefreshThread.register(this);
                }
            } else if (state == 1) {
                animPos = 0;
            } else if (state == 3) {
                animPos++;
                // With maxValue 20, animPos runs 0..20 and then wraps; while maxValue is still -1,
                // it always resets to 0.
                if (animPos > maxValue) {
                    animPos = 0;
                }
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            // A determinate value is clamped to 0..maxValue.
            if (state < 0) {
                state = 0;
            } else if (state > maxValue) {
                state = maxValue;
            }
        }

        value = state;
        valueText = Integer.toString(state);
        // Mode 0 needs no image, because paint() fills the bar directly.
        if (delegate == null && laidOut) {
            if (indefinite) {
                renderIndefinite();
            } else if (mode != 0) {
                renderBar();
            }
        }
        if (laidOut) {
            repaint();
        }
    }

    /**
     * Renders the stripe-pattern progress bar as an image.
     */
    private void renderBar() {
        // Integer percent of the width left after the label, e.g. value 5, max 20, width 120,
        // labelWidth 20: frac 25, barWidth 25.
        int frac = (value * 100) / maxValue;
        int barWidth = (frac * (width - labelWidth)) / 100;
        // Kept at least 1, since Image.createImage needs a positive width.
        if (barWidth == 0) {
            barWidth = 1;
        }
        barImage = Image.createImage(barWidth, height);
        Graphics g = barImage.getGraphics();
        if (mode == 1) {
            g.setColor(barColor);
            g.fillRect(0, 0, barWidth, height);
            g.setColor(stripeColor);
            int offsetX = stripeOffset;
            // With the defaults, stripes start at x = 6, 15, 24, ...
            while (offsetX < barWidth) {
                g.fillRect(offsetX, 0, stripeWidth, height);
                offsetX += stripeWidth + stripeOffset;
            }
        } else {
            g.setColor(barColor);
            g.fillRect(0, 0, barWidth, height);
        }
    }

    /**
     * Renders the indefinite progress animation.
     */
    private void renderIndefinite() {
        // barImage is created in layout(), so this must not run before layout.
        Graphics g = barImage.getGraphics();
        if (value == 0 || value == 1) {
            g.setColor(stripeColor);
            g.fillRect(0, 0, width, height);
        } else if (value == 2) {
            // Forward-scrolling stripe pattern
            g.setColor(barColor);
            g.fillRect(0, 0, width, height);
            g.setColor(stripeColor);
            int stride = stripeOffset + stripeWidth;
            // Starting one period to the left lets a partial stripe enter at the left edge as
            // animPos grows.
            int offsetX = animPos - stride;
            while (offsetX < width) {
                g.fillRect(offsetX, 0, stripeWidth, height);
                offsetX += stride;
            }
        } else {
            // Cycling fill animation
            int frac = (animPos * 100) / maxValue;
            int fillWidth = (frac * width) / 100;
            g.setColor(stripeColor);
            g.fillRect(0, 0, width, height);
            g.setColor(barColor);
            int stride = stripeOffset + stripeWidth;
            int offsetX = 0;
            while (offsetX < fillWidth) {
                g.fillRect(offsetX, 0, stripeOffset, height);
                offsetX += stride;
            }
        }
    }

    /** Returns the current value. */
    public final int getValue() {
        return value;
    }

    /** Returns the maximum value. */
    public final int getMaxValue() {
        return maxValue;
    }

    public final void paint(int x, int y, int left, int right, Graphics g) {
        if (showLabel) {
            g.setFont(labelFont);
            g.setColor(labelColor);
            // The value label sits to the left, and the bar is shifted right by labelWidth.
            g.drawString(valueText, x, y, Graphics.LEFT | Graphics.TOP);
            x += labelWidth;
        }
        if (indefinite) {
            if (barImage != null) {
                g.drawImage(barImage, x, y + offsetY, Graphics.LEFT | Graphics.TOP);
                return;
            }
        } else if (mode == 0) {
            g.setColor(barColor);
            // The +1 keeps a 1 px bar visible at value 0.
            g.fillRect(x, y, ((value * width) / maxValue) + 1, height + 1);
            return;
        } else {
            g.drawImage(barImage, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
    }

    /** Computes the item size and rebuilds the bar image. */
    protected final void layout(int firstWidth, int availableWidth) {
        labelWidth = 0;
        int fontHeight = 0;
        if (indefinite) {
            // Indefinite gauges never show the value label.
            showLabel = false;
        }
        if (showLabel) {
            if (labelFont == null) {
                labelFont = Font.getDefaultFont();
            }
            fontHeight = labelFont.getHeight();
            // Sized for the widest possible value, e.g. maxValue 100 reserves room for "100" plus
            // spacing.
            labelWidth = labelFont.stringWidth(new StringBuffer().append("").append(maxValue).toString()) + spacing;
        }
        if (preferredHeight > 0) {
            contentHeight = preferredHeight;
        } else {
            contentHeight = 10;
        }
        // The bar is never shorter than the label font.
        if (contentHeight < fontHeight) {
            contentHeight = fontHeight;
        }
        if (preferredWidth > 0) {
            contentWidth = preferredWidth + labelWidth;
        } else if (expand) {
            contentWidth = availableWidth;
        } else if (((layout & 1024) == 1024)) {
            contentWidth = Math.max(availableWidth / 3, 10);
        } else {
            contentWidth = firstWidth;
        }
        if (indefinite) {
            // Fixes the cycle length used by state 3.
            maxValue = 20;
            int imgWidth = contentWidth - labelWidth;
            int imgHeight = contentHeight;
            // Image.createImage rejects non-positive sizes.
            if (imgWidth <= 0 || imgHeight <= 0) {
                throw new IllegalArgumentException();
            }
            barImage = Image.createImage(imgWidth, imgHeight);
            renderIndefinite();
        } else if (mode != 0) {
            renderBar();
        }
    }

    protected final String getTypeName() {
        return "gauge";
    }

    /** Applies the property table, updating label font and color. */
    public final void applyStyle(PropertyTable aTable) {
        super.applyStyle(aTable);
        if (maxValue != -1) {
            if (aTable.font != null) {
                labelFont = aTable.font;
            }
            labelColor = aTable.getColor();
        }
    }

    /** Handles the left and right game actions when interactive. */
    protected final boolean handleKey(int keyCode, int gameAction) {
        if (!interactive) {
            return false;
        }
        // Game actions 5 and 2 are Canvas.RIGHT and Canvas.LEFT. The key is consumed even when the
        // value is already at a bound.
        if (gameAction == 5) {
            if (value < maxValue) {
                setState(++value);
                notifyChanged();
            }
            return true;
        } else if (gameAction == 2) {
            if (value > 0) {
                setState(--value);
                notifyChanged();
            }
            return true;
        }
        return false;
    }

    /**
     * Advances the running indefinite animation by one frame.
     *
     * @return true if the item needs to be repainted
     */
    public final boolean update() {
        boolean consumed = super.update();
        if (delegate != null) {
            return consumed;
        }
        if (indefinite && value == 2) {
            if (laidOut) {
                animPos++;
                // animPos wraps after one stripe period (0..9 with the defaults), because the
                // pattern repeats every period.
                int maxAnim = stripeOffset + stripeWidth;
                if (animPos > maxAnim) {
                    animPos = 0;
                }
                renderIndefinite();
                return true;
            }
        }
        return consumed;
    }

    /** Unregisters from the animation ticker when the item is hidden. */
    protected final void onHide() {
        super.onHide();
        if (indefinite && value == 2) {
            RefreshThread.unregister(this);
        }
        // Cleared after unregistering, so a later setState(2) does not register a hidden item.
        visible = false;
    }

    /** Registers with the animation ticker when the item is shown. */
    protected final void onShow() {
        super.onShow();
        if (indefinite && value == 2) {
            RefreshThread.register(this);
        }
        // Set after registering here, so setState(2) on a shown item sees visible as true.
        visible = true;
    }
}
