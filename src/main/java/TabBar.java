/*
 * Draws a horizontal strip of TabItem children with optional left and right arrow triangles and
 * one selected tab. layout measures each tab, places them side by side and adjusts scrollOffset so
 * the selected tab stays between the arrows; paint draws the arrows, clips to the space between
 * them and paints the tabs shifted by scrollOffset. handleKey moves the selection through
 * selectTab, wrapping around when the style turns on circular mode. Focus changes swap the style
 * used for the selected tab.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar extends FormItem
{

    private final TabItem tabs[];
    private final PropertyTable normalStyle;
    private final PropertyTable selectedStyle;
    private final PropertyTable idleStyle;
    /**
     * The style given to the selected tab; enterFocus sets it to selectedStyle and onBlur to
     * normalStyle, and selectTab applies it.
     */
    private PropertyTable currentStyle;

    private int selectedIndex;
    /**
     * Added to the start position of the strip in paint; layout recomputes it.
     */
    private int scrollOffset;

    private int arrowSize;
    private int arrowMargin;
    private int arrowColor;
    /**
     * Read from the style in applyStyle; when true both arrows are always drawn and key navigation
     * wraps.
     */
    private boolean circular;
    /**
     * Holds the target index while a key moves the selection.
     */
    private int pendingIndex;

    public TabBar(String labels[], Image icons[], PropertyTable p)
    {

        super(null, 0, 2, p);

        // With these defaults each arrow takes arrowSize + 2 * arrowMargin = 14 pixels of width.
        arrowSize = 10;
        arrowMargin = 2;
        arrowColor= 0xFFFFFF;

        normalStyle = Theme.activeTabStyle;
        selectedStyle = Theme.activeTabStyle;
        idleStyle = Theme.inactiveTabStyle;

        tabs = new TabItem[labels.length];
        for(int i = 0; i < icons.length; i++){
            final String text = labels[i];
            final Image image = icons[i];
            // Every tab starts with idleStyle; the first one is restyled below.
            TabItem ti = new TabItem(null, image, 0, text, idleStyle);
            ti.parent = this;
            tabs[i] = ti;
        }

        currentStyle = normalStyle;
        tabs[0].style = currentStyle;  // first tab is always selected

    }

    /** Sets the scroll offset of the strip. */
    public final void setOffset(int offset){
        // layout overwrites this when the first tab is selected or when the selected tab would
        // fall outside the arrows.
        scrollOffset = offset;
    }

    /**
     * index must lie in 0..tabs.length-1. Clearing laidOut makes the next layout recompute
     * scrollOffset for the new selection.
     */
    public final void selectTab(int index){
        tabs[selectedIndex].applyStyle(idleStyle);
        selectedIndex = index;
        tabs[index].applyStyle(currentStyle);
        laidOut= false;
    }

    protected final PropertyTable enterFocus(PropertyTable currentStyle, int dir){
        // The parameter currentStyle hides the field, so the field gets selectedStyle while the
        // caller's style is passed on to super unchanged.
        this.currentStyle = selectedStyle;
        tabs[selectedIndex].applyStyle(selectedStyle);
        return super.enterFocus(currentStyle, dir);
    }

    protected final void onBlur(PropertyTable nextFocus){
        currentStyle = normalStyle;
        tabs[selectedIndex].applyStyle(normalStyle);
        super.onBlur(nextFocus);
    }

    protected final void layout(int firstWidth, int maxWidth){
        int arrowSpace = arrowSize + 2 * arrowMargin;
        int selectedOffset = 0;
        int barHeight = arrowSpace;
        int rightLimit = maxWidth - arrowSpace;
        int tabWidth, x;
        // With one arrow, tabs start 14 px in; with both arrows (a middle tab, not circular) they
        // start at 28. For maxWidth 200 that gives tabWidth 186 or 172.
        if(circular || selectedIndex == 0 || selectedIndex == tabs.length - 1){
            // no right arrow when the last tab is selected
            if(selectedIndex != 0 && !circular)
                rightLimit = maxWidth;
            tabWidth = maxWidth - arrowSpace;
            x = arrowSpace;
        } else{
            tabWidth = maxWidth - arrowSpace * 2;
            x = arrowSpace * 2;
        }
        selectedOffset = 0;
        int selectedSize = 0;
        for(int index = 0; index < tabs.length; index++){
            TabItem tabitem = tabs[index];
            // Each tab is measured against tabWidth; the bar is as tall as the tallest tab, but
            // never less than arrowSpace.
            int tabHeight = tabitem.measure(firstWidth, tabWidth);
            if(tabHeight > barHeight)
                barHeight = tabHeight;
            if(index == selectedIndex){
                selectedOffset = x;
                selectedSize = tabitem.width;
            }
            tabitem.x = x;
            x += tabitem.width;
        }

        contentHeight = barHeight;
        // contentWidth includes the starting offset x, not only the sum of the tab widths.
        contentWidth = x;
        if(selectedIndex == 0){
            scrollOffset = 0;
            return;
        }
        // keep the selected tab inside the visible area
        if(scrollOffset + selectedOffset < arrowSpace){
            scrollOffset = arrowSpace - selectedOffset;
        } else{
            if(scrollOffset + selectedOffset + selectedSize > rightLimit)
            {
                if(circular)
                    scrollOffset = rightLimit - selectedSize - selectedOffset;
                else{
                    scrollOffset = rightLimit - selectedSize - (selectedOffset - arrowSpace);
                }
            }
        }
    }

    protected final void paint(int x, int y, int left, int right, Graphics g){
        // Arrows appear only on sides where a move is possible, or on both sides when circular.
        g.setColor(arrowColor);
        int barHeight = height;
        int arrowY = y + (barHeight - arrowSize) / 2;
        int tabX = x;
        if(circular || selectedIndex > 0){
            int arrowX = x + arrowMargin;
            // The left triangle's point is at arrowX, one pixel above the vertical middle.
            g.fillTriangle(arrowX, arrowY + (arrowSize >> 1) - 1, arrowX + arrowSize, arrowY, arrowX + arrowSize, arrowY + arrowSize);
            x = arrowX + (arrowSize + arrowMargin);
            if(circular)
                tabX = x;
        }
        if(circular || selectedIndex < tabs.length - 1){
            int arrowX = right - (arrowSize + arrowMargin);
            int halfArrow = arrowSize / 2;
            g.fillTriangle(arrowX, arrowY, arrowX, arrowY + arrowSize, arrowX + arrowSize, arrowY + halfArrow - 1);
            right = arrowX - arrowMargin;
        }
        // This works out to y, the top of the bar.
        int top = arrowY - (barHeight - arrowSize) / 2;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is replaced, not intersected, and keeps the old clip height, so scrolled tabs
        // cannot draw over the arrows; the old clip is restored after the loop.
        g.setClip(x, top, right - x, clipHeight);
        // Tabs are painted one after another from tabX + scrollOffset using their widths, not the
        // x values stored by layout.
        int tabPos = tabX + scrollOffset;
        for(int index = 0; index < tabs.length; index++){
            TabItem tabitem = tabs[index];
            // Each tab is aligned to the bottom of the bar.
            int tabY = top + (barHeight - tabitem.height);
            tabitem.paintItem(tabPos, tabY, left, right, g);
            tabPos += tabitem.width;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    protected final String getTypeName(){
        return "tabbar";
    }

    public final void applyStyle(PropertyTable p){
        super.applyStyle(p);
        // Boolean property 158 switches circular mode only when the style defines it.
        Boolean flag = p.getBoolean(158);
        if(flag != null)
            circular = flag.booleanValue();
    }

    // key action 5 moves right, 2 moves left
    protected final boolean handleKey(int keyCode, int keyAction){
        if(circular)
        {
            // Example: three tabs with index 2 selected; action 5 wraps to index 0.
            if(keyAction == 5)
            {
                pendingIndex = selectedIndex + 1;
                if(pendingIndex >= tabs.length)
                    pendingIndex = 0;
                selectTab(pendingIndex);
                return true;
            }
            if(keyAction == 2)
            {
                pendingIndex = selectedIndex - 1;
                if(pendingIndex < 0)
                    pendingIndex = tabs.length - 1;
                selectTab(pendingIndex);
                return true;
            }
        }
        // Without wrapping, a move past either end falls through to super.handleKey.
        if(keyAction == 5 && selectedIndex < tabs.length - 1)
        {
            pendingIndex = selectedIndex + 1;
            selectTab(pendingIndex);
            return true;
        }
        if(keyAction == 2 && selectedIndex > 0){
            pendingIndex = selectedIndex - 1;
            selectTab(pendingIndex);
            return true;
        } else
        {
            return super.handleKey(keyCode, keyAction);
        }
    }
}
