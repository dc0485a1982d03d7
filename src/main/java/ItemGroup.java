/*
 * Arranges and paints the children of the ControlBase passed to layout, and moves focus among them
 * with the arrow keys. layout copies the group's focus index, selected child and wrap setting and
 * keeps the group as parentGroup. It also fills the column widths, row heights, child positions
 * and content size that paint uses. paint and handleKeyEvent read parentGroup's children, so
 * layout must run before either of them. Style attributes choose the arrangement mode, and read
 * and write carry the layout state in one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out the children of a ControlBase either as one vertical column or, when a column count is
 * styled and there is more than one child, as a grid. Results go to contentWidth and
 * contentHeight.
 */
public final class ItemGroup extends ItemBase {
    /**
     * The child that holds focus, kept out of the normal paint order and drawn last; write does
     * not store it.
     */
    protected transient FormItem focusedChild;
    /**
     * The group whose children are laid out, painted and navigated; set again on each layout call.
     */
    protected transient ControlBase parentGroup;
    /**
     * Index of the focused child in the group's children, or -1 for none; copied from the group in
     * layout and set by focusChild.
     */
    protected int focusIndex = -1;
    /**
     * Only carried through read and write here.
     */
    private int scrollPos;
    /**
     * Set by onShow and carried through read and write.
     */
    private boolean layoutDirty;

    protected int appearanceMode; // the group's: 3 when a child can take focus, else 0
    protected boolean fitToParent;
    protected boolean showScrollbar = true;
    protected boolean wrapAround = true;
    protected boolean drawBorder = true;

    /**
     * Whether LEFT and RIGHT move focus: true in grid mode, false in column mode.
     */
    private boolean horizontalNav;
    /**
     * Whether UP and DOWN move focus: always in column mode, in grid mode only when there is more
     * than one row.
     */
    private boolean verticalNav;
    /**
     * Number of grid columns, from style key 4.
     */
    private int columnCount;
    /**
     * Width of each grid column without the gaps; parsed from the style in mode 3, otherwise
     * computed by layout.
     */
    private int[] columnWidths;
    private int rowCount;
    /**
     * Height of each complete grid row, filled by layout.
     */
    private int[] rowHeights;

    /**
     * 0 for a single column, 1 for equal columns, 2 for columns sized to their content, 3 for
     * widths given in the style.
     */
    private int arrangeMode = 0;

    /**
     * Both navigation axes start enabled until layout decides.
     */
    protected ItemGroup() {
        this.horizontalNav = true;
        this.verticalNav = true;
    }

    /**
     * In grid mode the width budget is taken from availableWidth. this.height is the gap between
     * columns and this.width the gap between rows. columnCount must be positive here, because
     * modes 1 and 2 divide by it.
     */
    protected final void layout(FormItem parent, int firstWidth, int availableWidth) {
        ControlBase group = (ControlBase) parent;
        this.focusIndex = group.focusIndex;
        this.focusedChild = group.getSelectedItem();
        this.wrapAround = group.wrapAround;
        // A group whose own parent group holds more than one child never wraps focus, whatever its
        // own setting.
        if (group.parent instanceof ControlBase && ((ControlBase) group.parent).getChildren().length > 1) {
            this.wrapAround = false;
        }
        this.parentGroup = group;
        FormItem[] children = group.getChildren();
        // Grid mode needs a styled column count and at least two children; a single child falls
        // through to the column layout.
        if (this.arrangeMode != 0 && children.length > 1) {
            this.horizontalNav = true;
            boolean autoSize = this.arrangeMode == 2;
            int columnWidth;
            // Mode 3 keeps the widths parsed from the style. Mode 2 starts every column at the
            // full width less the gaps, and mode 1 splits that among the columns: width 100, 3
            // columns and a gap of 5 give 90 for mode 2 and 30 for mode 1.
            if (this.arrangeMode != 3) {
                if (autoSize) {
                    columnWidth = availableWidth - (this.columnCount - 1) * this.height;
                } else {
                    columnWidth = (availableWidth - (this.columnCount - 1) * this.height) / this.columnCount;
                }
                this.columnWidths = new int[this.columnCount];
                for (int i = 0; i < this.columnCount; ++i) {
                    this.columnWidths[i] = columnWidth;
                }
            }
            // Rows round up: 7 children in 3 columns give 2 + 1 = 3 rows.
            this.rowCount = children.length / this.columnCount + (children.length % this.columnCount != 0 ? 1 : 0);
            this.rowHeights = new int[this.rowCount];
            int currentRowHeight = 0;
            int colIndex = 0;
            int rowIndex = 0;
            // In mode 2, the widest preferred width seen in each column.
            int[] autoColumnWidths = null;
            if (autoSize) {
                autoColumnWidths = new int[this.columnCount];
            }
            // Widest preferred child width over all columns, used by mode 1.
            int preferredColumnWidth = 0;

            int y = 0;
            boolean focusable = false;
            int x = 0;

            // First pass: measure each child at its column's width, keep the tallest child of each
            // row and place children with an x that does not yet count the gaps.
            for (int i = 0; i < children.length; ++i) {
                FormItem item = children[i];
                int childWidth = columnWidths[colIndex];
                int itemWidth = item.preferredWidth(childWidth, childWidth);
                int itemHeight = item.measure(childWidth, childWidth);
                if (item.appearanceMode != 0) focusable = true;
                if (itemHeight > currentRowHeight) currentRowHeight = itemHeight;
                if (autoSize) {
                    if (itemWidth > autoColumnWidths[colIndex]) {
                        autoColumnWidths[colIndex] = itemWidth;
                    }
                }
                if (itemWidth > preferredColumnWidth) {
                    preferredColumnWidth = itemWidth;
                }
                ++colIndex;
                item.x = x;
                item.y = y;
                x += childWidth;
                // A row closes when its last column is filled; its height goes into rowHeights and
                // y moves down by it plus the row gap.
                if (colIndex == this.columnCount) {
                    colIndex = 0;
                    x = 0;
                    this.rowHeights[rowIndex] = currentRowHeight;
                    y += currentRowHeight + this.width;
                    currentRowHeight = 0;
                    ++rowIndex;
                }
            }
            if (focusable) {
                this.appearanceMode = 3;
            } else {
                this.appearanceMode = 0;
            }
            // A partial last row still adds its height to y.
            if (colIndex != 0) {
                y += currentRowHeight;
            }
            // Mode 2 squeeze: if all natural column widths fit together, they are used as they
            // are. Otherwise columns whose widest child fits the even share perColumnMax keep that
            // width, and the space left is split evenly among the wide columns, whose children are
            // re-measured at that share.
            if (autoSize) {
                int totalAvailWidth = availableWidth - (this.columnCount - 1) * this.height;
                int perColumnMax = totalAvailWidth / this.columnCount;
                int compressedTotal = 0;
                int compressedCols = this.columnCount;
                int uncompressedWidth = 0;

                // Columns that fit perColumnMax count as narrow: their widths are summed and they
                // drop out of compressedCols.
                for (int i = 0; i < autoColumnWidths.length; ++i) {
                    int colWidth = autoColumnWidths[i];
                    if (colWidth <= perColumnMax) {
                        compressedTotal += colWidth;
                        --compressedCols;
                    }
                    uncompressedWidth += colWidth;
                }
                // Example: 90 to share among 3 columns gives perColumnMax 30; natural widths 20,
                // 50 and 40 sum to 110, so column 0 keeps 20 and the other two get (90 - 20) / 2 =
                // 35 each.
                if (uncompressedWidth <= totalAvailWidth) {
                    this.columnWidths = autoColumnWidths;
                } else {
                    int remainingWidth = totalAvailWidth - compressedTotal;
                    // compressedCols is at least 1 here: if every column fit perColumnMax, the
                    // natural widths could not add up to more than totalAvailWidth.
                    int perColumn = remainingWidth / compressedCols;
                    int[] calculatedWidths = new int[this.columnCount];

                    y = 0;

                    colIndex = 0;
                    rowIndex = 0;
                    currentRowHeight = 0;
                    // Second pass rebuilds y and the row heights because re-measured children can
                    // change height; it starts from each child's stored width and height and
                    // re-measures only those wider than the share.
                    for (int i = 0; i < children.length; ++i) {
                        FormItem item = children[i];
                        int itemWidth = item.width;
                        int itemHeight = item.height;
                        if (autoColumnWidths[colIndex] <= perColumnMax) {
                            calculatedWidths[colIndex] = autoColumnWidths[colIndex];
                        } else {
                            if (itemWidth > perColumn) {
                                itemWidth = item.preferredWidth(perColumn, perColumn);
                                itemHeight = item.measure(perColumn, perColumn);
                            }
                            // A wide column takes the widest of its children after re-measuring,
                            // which may come out below the share.
                            if (itemWidth > calculatedWidths[colIndex]) {
                                calculatedWidths[colIndex] = itemWidth;
                            }
                        }
                        ++colIndex;
                        if (itemHeight > currentRowHeight) {
                            currentRowHeight = itemHeight;
                        }
                        item.y = y;
                        if (colIndex == this.columnCount) {
                            colIndex = 0;
                            this.rowHeights[rowIndex] = currentRowHeight;
                            y += currentRowHeight + this.width;
                            currentRowHeight = 0;
                            ++rowIndex;
                        }
                    }
                    this.columnWidths = calculatedWidths;
                    if (colIndex != 0) {
                        y += currentRowHeight;
                    }
                }
            } else {
                // Mode 1 without flag 0x800 in this.flags widens every column to the widest
                // child's preferred width instead of the even split.
                if (this.arrangeMode == 1 && (this.flags & 0x800) != 0x800) {
                    for (int i = 0; i < this.columnWidths.length; ++i) {
                        this.columnWidths[i] = preferredColumnWidth;
                    }
                }
            }
            // Final x positions add the column gap after each column: widths 20, 35 and 35 with a
            // gap of 5 give x = 0, 25 and 65.
            int xOffset = 0;
            colIndex = 0;
            for (int i = 0; i < children.length; ++i) {
                FormItem item = children[i];
                item.x = xOffset;
                xOffset += this.columnWidths[colIndex] + this.height;
                ++colIndex;
                if (colIndex == this.columnCount) {
                    colIndex = 0;
                    xOffset = 0;
                }
            }
            // Content width counts one gap per column, the last one included: 20 + 35 + 35 + 3 * 5
            // = 105.
            int totalWidth = 0;
            for (int i = 0; i < this.columnWidths.length; ++i) {
                totalWidth += this.columnWidths[i] + this.height;
            }

            this.verticalNav = this.rowCount > 1;
            this.contentWidth = totalWidth;
            this.contentHeight = y;
        } else {
            this.horizontalNav = false;
            this.verticalNav = true;

            int totalHeight = 0;
            int maxItemWidth = 0;
            boolean hasFocusable = false;

            // When flag 0x400 is set in the group's layout, the loop leaves out the focused
            // child's width, and the child is measured separately below.
            boolean focusedApart = (group.layout & 0x400) == 0x400;

            for (int i = 0; i < children.length; ++i) {
                FormItem item = children[i];
                int itemWidth = item.preferredWidth(firstWidth, availableWidth);
                int itemHeight = item.measure(firstWidth, availableWidth);
                if (item.appearanceMode != 0) hasFocusable = true;
                if (focusedApart && i == this.focusIndex) itemWidth = 0;
                if (itemWidth > maxItemWidth) maxItemWidth = itemWidth;
                item.y = totalHeight;
                item.x = 0;
                totalHeight += itemHeight + this.width;
            }
            if (hasFocusable) {
                this.appearanceMode = 3;
                // Adds the focused child's own width back into the maximum; laidOut is cleared
                // before and after measuring so the child measures afresh. The group's minWidth,
                // when non-zero, raises the result only on this path.
                if (focusedApart && this.focusedChild != null) {
                    this.focusedChild.laidOut = false;
                    boolean wasLocked = this.focusedChild.expand;
                    int savedWidth;
                    if (wasLocked) {
                        // measure the locked child unlocked, then lock it again
                        this.focusedChild.expand = false;
                        savedWidth = this.focusedChild.preferredWidth(availableWidth, availableWidth);
                        this.focusedChild.laidOut = false;
                        this.focusedChild.expand = true;
                    } else {
                        // A child without expand supplies its stored width without being measured
                        // again.
                        savedWidth = this.focusedChild.width;
                    }
                    if (savedWidth > maxItemWidth) maxItemWidth = savedWidth;
                    if (group.minWidth != 0 && maxItemWidth < group.minWidth) maxItemWidth = group.minWidth;
                }
            } else {
                this.appearanceMode = 0;
            }
            this.contentHeight = totalHeight;
            this.contentWidth = maxItemWidth;
        }
    }

    /**
     * Every child except the focused one is painted first. The focused child is painted last so it
     * lies on top. In grid mode the left and right bounds passed to a child are its column's left x and
     * right x.
     */
    protected final void paint(final int x, final int y, int left, int right, final Graphics graphics) {
        FormItem[] formItems = this.parentGroup.getChildren();

        // The clip is read once and is used to skip every child that lies outside it.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();

        int currX = 0;
        int currY = 0;

        int focusLeft = left;
        int focusRight = right;

        // currentIndex follows the column across rows; the focused child is skipped here, but its
        // column edges are kept for the final call.
        if (arrangeMode != 0 && formItems.length != 1) {
            for (int i = 0, currentIndex = 0; i < formItems.length; i++) {
                FormItem formItem = formItems[i];

                currX = x + formItem.x;
                currY = y + formItem.y;
                int currentWidth = this.columnWidths[currentIndex];
                if (i == this.focusIndex) {
                    focusLeft = currX;
                    focusRight = currX + currentWidth;
                } else {
                    paintChildIfVisible(formItem, currX, currY, currX, currX + currentWidth, clipX, clipY, clipWidth, clipHeight, graphics);
                }
                ++currentIndex;
                if (currentIndex == this.columnCount) currentIndex = 0;
            }
        } else {
            for (int i = 0; i < formItems.length; i++) {
                if (i != this.focusIndex) {
                    FormItem formItem = formItems[i];
                    currX = x + formItem.x;
                    currY = y + formItem.y;
                    paintChildIfVisible(formItem, currX, currY, left, right, clipX, clipY, clipWidth, clipHeight, graphics);
                }
            }
        }
        // Drawn last with the saved edges, which in column mode are the caller's left and right.
        if (this.focusedChild != null) {
            currX = x + this.focusedChild.x;
            currY = y + this.focusedChild.y;
            paintChildIfVisible(this.focusedChild, currX, currY, focusLeft, focusRight, clipX, clipY, clipWidth, clipHeight, graphics);
        }
    }

    /**
     * Paints a child only when it overlaps the clip horizontally and also vertically, either with
     * its own band or, when floatTop is not -9999, with its floating band of floatHeight starting
     * at floatOffset. Example: a clip from y 0 to 100 and a child at y 95 with height 10 overlap,
     * since 95 < 100 and 105 > 0.
     */
    private static void paintChildIfVisible(final FormItem formItem, int x, int currY, int left, int right, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final Graphics graphics) {
        if (((currY < clipHeight + clipY) && (currY + formItem.height > clipY) ||
                (formItem.floatTop != -9999 && currY + formItem.floatOffset < clipHeight + clipY && currY + formItem.floatOffset + formItem.floatHeight > clipY)) &&
                x < clipWidth + clipX && (x + formItem.width) > clipX) {
            formItem.paintItem(x, currY, left, right, graphics);
        }
    }

    /**
     * Scans from focusIndex + offset for a child with a non-zero appearanceMode, stepping once
     * before the first test, so an offset of columnCount - 1 lands one row away: 3 columns and
     * focus 1 give 1 + 2 = 3, then 4. With wrapping, the start index is folded into range first
     * and the scan may cross the end once; without wrapping it stops at either end. Returns the
     * child handed to parentGroup.setItem, or null when none is found or the found child is
     * already focused.
     */
    private FormItem findNextFocusable(boolean down, int offset, FormItem[] items) {
        boolean testedWrap = false;
        FormItem result = null;
        int index = focusIndex + offset;

        // Folding the start: with 6 children, focus 0 and offset -2 give -2 and then 4, so the
        // first child tested is 3, the same column in the last row.
        if (offset != 0 && wrapAround) {
            if (!down) {
                if (index < 0) index = items.length + index;
            } else {
                index = index % items.length;
            }
        }

        // testedWrap allows only one crossing of the end, so the loop also ends in a group with no
        // focusable child.
        while (true) {
            if (down) {
                if (++index >= items.length) {
                    if (!wrapAround || testedWrap) break;
                    testedWrap = true;
                    index = 0;
                }
            } else {
                if (--index < 0) {
                    if (!wrapAround || testedWrap) break;
                    testedWrap = true;
                    index = items.length - 1;
                }
            }
            result = items[index];
            if (result.appearanceMode != 0) {
                break;
            }
        }

        if (result != null && result.appearanceMode != 0 && result != focusedChild) {
            int direction;

            // The direction follows the index order, not the key pressed, so a forward wrap from
            // the last child to the first reports UP.
            if (focusIndex < index) {
                direction = Canvas.DOWN;
            } else if (focusIndex == index) {
                direction = 0;
            } else {
                direction = Canvas.UP;
            }
            parentGroup.setItem(index, result, direction);
            return result;
        }
        return null;
    }

    /**
     * Marks the group visible before applying the style; readAttributesPlain does the same with
     * visible set to false.
     */
    public final void readAttributesFocused(PropertyTable style) {
        visible = true;
        loadStyle(style);
    }

    protected final void readAttributesPlain(PropertyTable style) {
        visible = false;
        loadStyle(style);
    }

    /**
     * Style key 4 sets the column count and switches to mode 2. Key 5 then picks mode 1 for
     * "equal" and keeps mode 2 for "normal" or for a list whose length differs from the count. A
     * comma list with one entry per column gives mode 3 with the parsed widths, so "40,60" with 2
     * columns gives 40 and 60. Without key 4 the mode is left unchanged.
     */
    protected final void loadStyle(PropertyTable style) {
        super.loadStyle(style);
        Integer columnCount;
        if ((columnCount = style.getInteger(4)) != null) {
            this.columnCount = columnCount;
            this.arrangeMode = 2;
            String widths;

            if ((widths = style.getString(5)) != null) {
                if ("equal".equals(widths)) {
                    this.arrangeMode = 1;
                } else if ("normal".equals(widths)) {
                    return;
                } else {
                    String[] strings = TextSplitter.split(widths, ',');
                    if (strings.length != this.columnCount) {
                        this.arrangeMode = 2;
                        return;
                    } else {
                        this.arrangeMode = 3;
                        columnWidths = new int[this.columnCount];
                        for (int i = 0; i < strings.length; i++) {
                            columnWidths[i] = Integer.parseInt(strings[i]);
                        }
                        this.arrangeMode = 3;
                    }
                }
            }
        }
    }

    /**
     * Flags the layout as needing work before the base class handles showing.
     */
    public final void onShow() {
        this.layoutDirty = true;
        super.onShow();
    }

    /**
     * RIGHT and DOWN search forward and LEFT and UP search backward, each only when its navigation
     * axis is enabled and the numeric-key checks pass; in grid mode DOWN and UP jump a whole row.
     * Returns true only when focus moved.
     */
    public final boolean handleKeyEvent(int key, int gameAction) {
        boolean next = false;

        FormItem[] children = this.parentGroup.getChildren();
        FormItem newFocus = null;

        if (this.horizontalNav &&
                (gameAction == Canvas.RIGHT && key != Canvas.KEY_NUM6) ||
                (this.verticalNav && gameAction == Canvas.DOWN && key != Canvas.KEY_NUM8)) {

            if ((gameAction == Canvas.DOWN) && arrangeMode != 0) {
                newFocus = this.findNextFocusable(true, this.columnCount - 1, children);
            } else {
                newFocus = this.findNextFocusable(true, 0, children);
            }
        } else if ((this.horizontalNav && (gameAction == Canvas.LEFT) && key != Canvas.KEY_NUM4) ||
                (this.verticalNav && gameAction == Canvas.UP) && key != Canvas.KEY_NUM2) {
            if ((gameAction == Canvas.UP) && arrangeMode != 0) {
                newFocus = this.findNextFocusable(false, -(this.columnCount - 1), children);
            } else {
                newFocus = this.findNextFocusable(false, 0, children);
            }
        }

        if (newFocus != null) {
            next = true;
        }

        return next;
    }

    /**
     * Accepts only a ControlBase, the type layout casts its parent to.
     */
    protected final boolean canFocus(FormItem formItem) {
        return formItem instanceof ControlBase;
    }

    /**
     * Records the new focus index and child, then lets the child enter focus in the given
     * direction and returns the style it gives back.
     */
    public final PropertyTable focusChild(final int n, final FormItem focus, final int direction, final PropertyTable tempStyle) {
        this.focusIndex = n;
        this.focusedChild = focus;
        return focus.enterFocus(tempStyle, direction);
    }

    /**
     * Restores the fields in the order write emits them; each array comes as a presence flag, a
     * length and its values. The focused child and parent group are not stored, and the next
     * layout sets them again.
     */
    public final void read(final DataInputStream dataInputStream) throws IOException {
        super.read(dataInputStream);
        this.wrapAround = dataInputStream.readBoolean();
        this.showScrollbar = dataInputStream.readBoolean();
        this.drawBorder = dataInputStream.readBoolean();
        this.appearanceMode = dataInputStream.readInt();

        this.arrangeMode = dataInputStream.readInt();

        if (dataInputStream.readBoolean()) {
            int length = dataInputStream.readInt();
            this.columnWidths = new int[length];
            for (int i = 0; i < length; i++) {
                this.columnWidths[i] = dataInputStream.readInt();
            }
        }
        this.fitToParent = dataInputStream.readBoolean();
        this.focusIndex = dataInputStream.readInt();
        this.horizontalNav = dataInputStream.readBoolean();
        this.verticalNav = dataInputStream.readBoolean();
        this.columnCount = dataInputStream.readInt();
        this.rowCount = dataInputStream.readInt();
        this.layoutDirty = dataInputStream.readBoolean();
        if (dataInputStream.readBoolean()) {
            int length = dataInputStream.readInt();
            this.rowHeights = new int[length];
            for (int i = 0; i < length; ++i) {
                this.rowHeights[i] = dataInputStream.readInt();
            }
        }
        this.scrollPos = dataInputStream.readInt();
    }

    /**
     * Must stay in step with read field by field; a null array is written as a single false flag.
     */
    public final void write(final DataOutputStream out) throws IOException {
        super.write(out);
        out.writeBoolean(this.wrapAround);
        out.writeBoolean(this.showScrollbar);
        out.writeBoolean(this.drawBorder);
        out.writeInt(this.appearanceMode);
        out.writeInt(this.arrangeMode);
        if (this.columnWidths != null) {
            out.writeBoolean(true);
            int max = this.columnWidths.length;
            out.writeInt(max);
            for (int i = 0; i < max; ++i) {
                out.writeInt(this.columnWidths[i]);
            }
        } else {
            out.writeBoolean(false);
        }
        out.writeBoolean(this.fitToParent);
        out.writeInt(this.focusIndex);
        out.writeBoolean(this.horizontalNav);
        out.writeBoolean(this.verticalNav);
        out.writeInt(this.columnCount);
        out.writeInt(this.rowCount);
        out.writeBoolean(this.layoutDirty);
        if (this.rowHeights != null) {
            out.writeBoolean(true);
            int max = this.rowHeights.length;
            out.writeInt(max);
            for (int i = 0; i < max; ++i) {
                out.writeInt(this.rowHeights[i]);
            }
        } else {
            out.writeBoolean(false);
        }
        out.writeInt(this.scrollPos);
    }
}
