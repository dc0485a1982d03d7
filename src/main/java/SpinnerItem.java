/*
 * Draws a gauge as a ring of images: a trail of trailLength consecutive segments starting at
 * spinPosition shows the dot image, an inner run of the trail may show the active image, and the
 * other segments show the blank image. layout keeps the ProgressGauge, chooses between spinning
 * and value-driven mode and sizes the square. In spinning mode onEvent requests a step on each
 * tick and adds the owner's area to the bounding box, and the next paint applies the step. In
 * value-driven mode paint derives the position from the gauge value.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpinnerItem extends ItemBase {
    /**
     * Number of images around the ring; 8 by default.
     */
    private int segmentCount;
    private transient ProgressGauge progressSource;
    private Image activeImage;
    private int spinPosition;
    private Image blankImage;
    private Image dotImage;
    /**
     * Set by onEvent and consumed by the next paint, which advances spinPosition by one.
     */
    private boolean advanceNeeded;
    /**
     * A tick counts only when it comes more than this after the last counted one; with the default
     * 0, any later tick counts.
     */
    private long tickInterval;
    /**
     * Length of the active-image run, used only when imageStart is not -1.
     */
    private int imageSpan;
    private int trailLength;
    /**
     * Image size used to inset the ring; taken from the blank image when that image loads.
     */
    private int imageWidth;
    /**
     * Highest position in value-driven mode, segmentCount - trailLength, so the trail reaches the
     * last segment without wrapping: 8 - 3 = 5.
     */
    private int idleOffset;
    private boolean spinning;
    /**
     * Offset of the active-image run from spinPosition; -1 leaves the active image unused.
     */
    private int imageStart;
    private long lastTickTime;

    public SpinnerItem() {
        this.segmentCount = 8;
        this.trailLength = 3;
        this.blankImage = null;
        this.dotImage = null;
        this.activeImage = null;
        this.spinPosition = 0;
        this.imageStart = -1;
        this.imageSpan = -1;
        this.imageWidth = 10;
        this.tickInterval = 0L;
        this.advanceNeeded = false;
    }

    protected final void layout(final FormItem formItem, final int firstWidth, final int availableWidth) {
        this.progressSource = (ProgressGauge)formItem;
        // Spinning mode is chosen only for a maximum of -1 with value 2; any other gauge state
        // drives the position from its value.
        this.spinning = (this.progressSource.getMaxValue() == -1 && this.progressSource.getValue() == 2);

        if (!this.spinning) {
            this.idleOffset = this.segmentCount - this.trailLength;
        }
        // The spinner is square. A width of 200 gives 50, and 80 gives the minimum of 24.
        this.contentWidth = Math.max(availableWidth / 4, 24);
        this.contentHeight = this.contentWidth;
    }

    /**
     * Keys 275, 276 and 279 name the blank, dot and active images, and 277 and 278 give the
     * segment count and trail length; an image that fails to load keeps its earlier value.
     */
    protected final void loadStyle(final PropertyTable propertyTable) {
        super.loadStyle(propertyTable);

        String string;
        if ((string = propertyTable.getString(275)) != null) {
            try {
                this.blankImage = Image.createImage(string);
                this.imageWidth = this.blankImage.getWidth();
            } catch (final IOException ex) {
            }
        }

        Integer n;
        if ((n = propertyTable.getInteger(277)) != null) {
            this.segmentCount = n;
        }

        String string2;
        if ((string2 = propertyTable.getString(276)) != null) {
            try {
                this.dotImage = Image.createImage(string2);
            } catch (final IOException ex2) {
            }
        }

        Integer n2;
        if ((n2 = propertyTable.getInteger(278)) != null) {
            this.trailLength = n2;
        }

        String string3;
        if ((string3 = propertyTable.getString(279)) != null) {
            try {
                this.activeImage = Image.createImage(string3);
            } catch (final IOException ex3) {
            }

            // The active run covers the trail without its two ends, and it is set only when an
            // active image is styled and the trail is longer than 2: a trail of 5 gives imageStart
            // 1 and imageSpan 3. Key 278 is read earlier, so a styled trail length counts here.
            if (this.trailLength > 2) {
                this.imageStart = 1;
                this.imageSpan = this.trailLength - 2;
            }
        }
    }

    public final void onEvent(final long lastTickTime, final BoundingBox boundingBox) {
        if (this.spinning && lastTickTime - this.lastTickTime > this.tickInterval) {
            this.advanceNeeded = true;
            // The modulo brings spinPosition back into range after paint has pushed it to
            // segmentCount.
            this.spinPosition %= this.segmentCount;
            this.lastTickTime = lastTickTime;
            final FormItem owner = this.owner;
            boundingBox.include(owner.getX(), owner.getY(), owner.width, owner.height);
        }
    }

    protected final void paint(final int x, final int y, final int left, final int right, final Graphics graphics) {
        Image image = null;
        if (this.advanceNeeded) {
            ++this.spinPosition;
            this.advanceNeeded = false;
        }
        if (!this.spinning) {
            // Scales the value to 0..idleOffset in integer steps: value 50 of 100 with idleOffset
            // 5 gives 50 * 100 / 100 * 5 / 100 = 2.
            this.spinPosition = this.progressSource.getValue() * 100 / this.progressSource.getMaxValue() * this.idleOffset / 100;
        }
        // Both axes offset by half the spare size, which is also the radius. Width 50 and an image
        // width of 10 give 20.
        final int originX = x + (this.contentWidth - this.imageWidth) / 2;
        final int originY = y + (this.contentWidth - this.imageWidth) / 2;
        final double startAngle = 0.0;
        final double radius = (this.contentWidth - this.imageWidth) / 2.0;
        // Segment 0 sits at the right and the angles grow counterclockwise, because y subtracts
        // the sine; with 8 segments and radius 20, segment 2 at 90 degrees lands 20 above the
        // origin.
        for (int i = 0; i < this.segmentCount; ++i) {
            final double angle = 360.0 / this.segmentCount * i;
            final int segmentX = (int)(originX + radius * Math.cos(startAngle + angle / 180.0 * Math.PI));
            final int segmentY = (int)(originY - radius * Math.sin(startAngle + angle / 180.0 * Math.PI));
            final int spinPosition = this.spinPosition;
            // trailEnd wraps past the last segment: position 6 with a trail of 3 in 8 segments
            // gives 0, so the second branch below lights 6, 7 and 0.
            final int trailEnd = (this.spinPosition + this.trailLength - 1) % this.segmentCount;
            Object o = null;
            Object o2;
            if (spinPosition <= trailEnd) {
                if (i >= spinPosition && i <= trailEnd) {
                    if (this.imageStart != -1 && (o2 = this.imageFor(spinPosition, i)) != null) {
                        o = o2;
                    } else {
                        o = this.dotImage;
                    }
                } else {
                    o = this.blankImage;
                }
            } else if (i >= spinPosition || i <= trailEnd) {
                if (this.imageStart != -1 && (o2 = this.imageFor(spinPosition, i)) != null) {
                    o = o2;
                } else {
                    o = this.dotImage;
                }
            } else {
                o = this.blankImage;
            }
            // A segment whose chosen image is null is skipped.
            if ((image = (Image)o) == null) {
                continue;
            }
            // Anchor 0 places the image's top left corner at the computed point.
            graphics.drawImage(image, segmentX, segmentY, 0);
        }
    }

    /**
     * Returns the active image when segment n2 lies in the run of imageSpan segments that starts
     * imageStart after position n, using the same wraparound test as the trail; otherwise returns
     * null, and the caller falls back to the dot image.
     */
    private Image imageFor(final int n, final int n2) {
        final int n3 = (n + this.imageStart) % this.segmentCount;
        final int n4 = (n + this.imageStart + (this.imageSpan - 1)) % this.segmentCount;
        if (n3 <= n4) {
            if (n2 >= n3 && n2 <= n4) {
                return this.activeImage;
            }
        } else if (n2 >= n3 || n2 <= n4) {
            return this.activeImage;
        }
        return null;
    }

    /**
     * Accepts only a ProgressGauge, the type layout casts to.
     */
    protected final boolean canFocus(final FormItem formItem) {
        return formItem instanceof ProgressGauge;
    }

    /**
     * Field order must match write; images go through Serializer, and the gauge reference is not
     * stored.
     */
    public final void read(final DataInputStream dataInputStream) throws IOException {
        super.read(dataInputStream);
        this.segmentCount = dataInputStream.readInt();
        this.activeImage = (Image) Serializer.readObject(dataInputStream);
        this.imageStart = dataInputStream.readInt();
        this.imageSpan = dataInputStream.readInt();
        this.trailLength = dataInputStream.readInt();
        this.dotImage = (Image) Serializer.readObject(dataInputStream);
        this.spinPosition = dataInputStream.readInt();
        this.blankImage = (Image) Serializer.readObject(dataInputStream);
        this.imageWidth = dataInputStream.readInt();
        this.tickInterval = dataInputStream.readLong();
        this.spinning = dataInputStream.readBoolean();
        this.lastTickTime = dataInputStream.readLong();
        this.idleOffset = dataInputStream.readInt();
        this.advanceNeeded = dataInputStream.readBoolean();
    }

    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        super.write(dataOutputStream);
        dataOutputStream.writeInt(this.segmentCount);
        Serializer.writeObject(this.activeImage, dataOutputStream);
        dataOutputStream.writeInt(this.imageStart);
        dataOutputStream.writeInt(this.imageSpan);
        dataOutputStream.writeInt(this.trailLength);
        Serializer.writeObject(this.dotImage, dataOutputStream);
        dataOutputStream.writeInt(this.spinPosition);
        Serializer.writeObject(this.blankImage, dataOutputStream);
        dataOutputStream.writeInt(this.imageWidth);
        dataOutputStream.writeLong(this.tickInterval);
        dataOutputStream.writeBoolean(this.spinning);
        dataOutputStream.writeLong(this.lastTickTime);
        dataOutputStream.writeInt(this.idleOffset);
        dataOutputStream.writeBoolean(this.advanceNeeded);
    }
}
