/*
 * Lays out a form's main content with up to four side containers around it, moves focus between
 * them and paints them. setPanel creates a container on first use for position 4, 8, 16 or 32 and
 * adds the item to it; any other position goes into the main content. layoutContent measures each
 * present container and shrinks the content rectangle to what remains, and paintContent places the
 * containers around that rectangle. Keys, releases, repeats and commands reach the container that
 * holds focus, tracked in activePanel, before the superclass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class PanelScreen extends FormScreen {
	private ControlBase topPanel;
	private ControlBase rightPanel;
	private ControlBase leftPanel;
	private ControlBase bottomPanel;
	/**
	 * Content area size as the superclass laid it out, before containers take their share;
	 * painting uses it for full-height columns and full-width strips.
	 */
	private int areaHeight;
	private int areaWidth;
	/**
	 * Set during layout from style bit 8192; when true, paintContent draws that container's
	 * background and border itself.
	 */
	private boolean rightBordered;
	private boolean topBordered;
	/**
	 * Focus starts on the main content. setActivePanel is the only other writer and ignores null,
	 * so this never becomes null.
	 */
	private ControlBase activePanel = content;
	/**
	 * Content origin before any container shifts it.
	 */
	private int originY;
	private int originX;

	public PanelScreen(String label, PropertyTable style) {
		super(label, style);
		this.content.wrapAround = false;
	}

	/**
	 * Releases every side panel, so they must be added again with setPanel before they reappear.
	 * Focus goes back to content before they go, so activePanel never holds a released panel.
	 */
	public final void refreshLayout() {
		super.refreshLayout();
		this.setActivePanel(this.content);
		if (this.topPanel != null) {
			this.topPanel.release();
			this.topPanel = null;
		}

		if (this.rightPanel != null) {
			this.rightPanel.release();
			this.rightPanel = null;
		}

		if (this.leftPanel != null) {
			this.leftPanel.release();
			this.leftPanel = null;
		}

		if (this.bottomPanel != null) {
			this.bottomPanel.release();
			this.bottomPanel = null;
		}

		this.requestRelayout();
	}

	/**
	 * Position codes map 4 to top, 8 to right, 16 to left and 32 to bottom, each container created
	 * with the default theme style. Any other code adds the item to the main content and returns
	 * without a relayout.
	 */
	public final void setPanel(int position, FormItem item) {
		ControlBase panel = null;
		switch (position) {
			case 4:
				if (this.topPanel == null) {
					this.topPanel = new ControlBase(false, Theme.defaultStyle);
				}

				panel = this.topPanel;
				break;
			case 8:
				if (this.rightPanel == null) {
					this.rightPanel = new ControlBase(false, Theme.defaultStyle);
				}

				panel = this.rightPanel;
				break;
			case 16:
				if (this.leftPanel == null) {
					this.leftPanel = new ControlBase(false, Theme.defaultStyle);
				}

				panel = this.leftPanel;
				break;
			case 32:
				if (this.bottomPanel == null) {
					this.bottomPanel = new ControlBase(false, Theme.defaultStyle);
				}

				panel = this.bottomPanel;
				break;
			default:
				super.addItem(item, null);
				return;
		}

		panel.owner = this;
		panel.wrapAround = false;
		panel.add(item);
		// A relayout is requested only while this screen is showing.
		if (ScreenHost.isShowing((Displayable) this)) {
			this.requestRelayout();
		}
	}

	/**
	 * Returns whether a bottom container existed. Focus moves back to content first if the
	 * container held it, and the container is detached rather than released.
	 */
	public final boolean clearBottomPanel(int width) {
		ControlBase panel = this.bottomPanel;
		this.bottomPanel = null;
		if (panel == null) {
			return false;
		} else {
			if (panel == this.activePanel) {
				this.setActivePanel(this.content);
			}

			panel.detach();
			this.requestRelayout();
			return true;
		}
	}

	/**
	 * The top container takes a column on the left, measured against half the area width, and
	 * shifts content right. The right container takes a column from the right edge. The left
	 * container takes a strip above content and shifts it down, and the bottom one takes a strip
	 * below. Example: area 240 wide, top measuring 60 and right 40, leaves content at x + 60, 140
	 * wide.
	 */
	protected final void layoutContent(int x, int y, int w, int h) {
		super.layoutContent(x, y, w, h);
		int startX = this.contentX;
		int startY = this.contentY;
		int realWidth = this.contentWidth;
		int realHeight = this.contentHeight;
		this.areaWidth = realWidth;
		areaHeight = realHeight;
		this.originY = this.contentY;
		this.originX = this.contentX;
		if (this.topPanel != null) {
			// Style flag bit 8192 marks a panel whose background and border paint behind it.
			this.topBordered = (this.topPanel.style.layout & 8192) == 8192;
			if (this.topBordered) {
				this.topPanel.applyStyle(this.topPanel.style, true);
			}

			int size = this.topPanel.measure(realWidth / 2, realWidth / 2);
			startX += size;
			realWidth -= size;
		}

		if (this.rightPanel != null) {
			this.rightBordered = (this.rightPanel.style.layout & 8192) == 8192;
			if (this.rightBordered) {
				this.rightPanel.applyStyle(this.rightPanel.style, true);
			}

			realWidth -= this.rightPanel.measure(this.areaWidth / 2, this.areaWidth / 2);
		}

		if (this.leftPanel != null) {
			int sizeY = this.leftPanel.measure(this.areaWidth, this.areaWidth);
			startY += sizeY;
			realHeight -= sizeY;
		}

		if (this.bottomPanel != null) {
			realHeight -= this.bottomPanel.measure(this.areaWidth, this.areaWidth);
		}

		// Content is reset and measured at the narrowed width before its rectangle and height are
		// stored.
		this.content.reset();
		this.content.measure(realWidth, realWidth);
		this.contentX = startX;
		this.contentY = startY;
		this.contentWidth = realWidth;
		this.contentHeight = realHeight;
		this.content.setHeight(realHeight);
	}

	protected final void requestRelayout() {
		super.requestRelayout();
		this.relayoutPending = true;
	}

	/**
	 * When a container holds focus, content is painted first so the containers draw over it; when
	 * content holds focus, it is painted last, on top.
	 */
	protected final void paintContent(Graphics g) {
		if (this.activePanel != this.content) {
			super.paintContent(g);
		}

		if (this.topPanel != null) {
			PropertyTable tableStyle = this.topPanel.style;
			if (this.topBordered) {
				if (tableStyle.background != null) {
					// The bordered background spans the full area height less the container's
					// vertical margins, not just the container's own height.
					tableStyle.background.paint(tableStyle.marginLeft, tableStyle.marginTop, this.topPanel.width, areaHeight - tableStyle.marginTop - tableStyle.marginBottom, g);
				}

				if (tableStyle.border != null) {
					tableStyle.border.paint(tableStyle.marginLeft, tableStyle.marginTop, this.topPanel.width, areaHeight - tableStyle.marginTop - tableStyle.marginBottom, g);
				}
			}

			int y = this.originY;
			// Flags 48 centre the panel vertically and 32 alone puts it at the bottom; otherwise
			// it sits at the top. Example: area 200, bottom margin 10, panel 50 gives originY + 70
			// centred or + 140 at the bottom.
			if ((tableStyle.layout & 48) == 48) {
				y += (areaHeight - tableStyle.marginBottom - this.topPanel.height) / 2;
			} else if ((tableStyle.layout & 32) == 32) {
				y += areaHeight - tableStyle.marginBottom - this.topPanel.height;
			}

			// The top container is painted from x 0, whatever the content origin is.
			this.topPanel.x = 0;
			this.topPanel.y = y;
			this.topPanel.paintItem(0, y, 0, contentWidth, g);
		}

		if (this.rightPanel != null) {
			PropertyTable tableStyle = this.rightPanel.style;
			if (this.rightBordered) {
				if (tableStyle.background != null) {
					tableStyle.background.paint(contentX + contentWidth + tableStyle.marginLeft, tableStyle.marginTop, this.rightPanel.width, areaHeight - tableStyle.marginTop - tableStyle.marginBottom, g);
				}

				if (tableStyle.border != null) {
					tableStyle.border.paint(contentX + contentWidth + tableStyle.marginLeft, tableStyle.marginTop, this.rightPanel.width, areaHeight - tableStyle.marginTop - tableStyle.marginBottom, g);
				}
			}

			int y = this.originY;
			if ((tableStyle.layout & 48) == 48) {
				y += (areaHeight - tableStyle.marginBottom - this.rightPanel.height) / 2;
			} else if ((tableStyle.layout & 32) == 32) {
				y += areaHeight - tableStyle.marginBottom - this.rightPanel.height;
			}

			// The right panel starts where the content ends.
			this.rightPanel.x = contentX + contentWidth;
			this.rightPanel.y = y;
			// The right container extends from the content's right edge to the screen width.
			this.rightPanel.paintItem(contentX + contentWidth, y, contentX + contentWidth, screenWidth, g);
		}

		if (this.leftPanel != null) {
			// Left and bottom containers span the whole area width from originX; the bottom one
			// sits just under the narrowed content rectangle.
			this.leftPanel.x = originX;
			this.leftPanel.y = originY;
			this.leftPanel.paintItem(originX, originY, originX, originX + areaWidth, g);
		}

		if (this.bottomPanel != null) {
			this.bottomPanel.x = originX;
			this.bottomPanel.y = contentY + contentHeight;
			this.bottomPanel.paintItem(originX, contentY + contentHeight, originX, originX + areaWidth, g);
		}

		if (this.activePanel == this.content) {
			super.paintContent(g);
		}
	}

	/**
	 * The focused container sees the key first. Only keys it leaves unhandled can move focus, and
	 * anything still unhandled goes to the superclass. Example: DOWN from content tries bottom,
	 * then top, right and left.
	 */
	protected final boolean handleKey(int keyCode, int gameAction) {
		boolean completed = this.activePanel.handleKey(keyCode, gameAction);
		if (!completed) {
			// Soft keys and the fire key never move focus between panels
			boolean request2 = BaseCanvas.isLeftSoftKey(keyCode) || BaseCanvas.isRightSoftKey(keyCode) || keyCode == -5;
			if (!request2) {
				ControlBase target = null;
				// From content, the game action picks a direction. Each list gives the panels to
				// try in order, and the first one present with nonzero flags takes focus. Other
				// game actions return false without reaching the superclass.
				if (this.activePanel == this.content) {
					ControlBase[] panels;
                    switch (gameAction) {
                        case Canvas.UP:
                            panels = new ControlBase[]{this.leftPanel, this.topPanel, this.rightPanel, this.bottomPanel};
                            break;
                        case Canvas.LEFT:
                            panels = new ControlBase[]{this.topPanel, this.leftPanel, this.bottomPanel, this.rightPanel};
                            break;
                        case Canvas.RIGHT:
                            panels = new ControlBase[]{this.rightPanel, this.leftPanel, this.bottomPanel, this.topPanel};
                            break;
                        case Canvas.DOWN:
                            panels = new ControlBase[]{this.bottomPanel, this.topPanel, this.rightPanel, this.leftPanel};
                            break;
                        default:
                            return false;
                    }

					for (int i = 0; i < panels.length; ++i) {
						ControlBase candidate;
						if ((candidate = panels[i]) != null && candidate.appearanceMode != 0) {
							target = candidate;
							break;
						}
					}
				} else if (this.content.appearanceMode != 0) {
					target = this.content;
				} else {
					this.content.handleKey(keyCode, gameAction);
				}

				// Moving focus counts as handling the key, so the superclass never sees it.
				if (target != null && target != this.activePanel) {
					this.setActivePanel(target);
					completed = true;
				}
			}
		}

		if (!completed && !super.handleKey(keyCode, gameAction)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Releases and repeats follow the same routing: the focused container first, then the
	 * superclass.
	 */
	protected final boolean handleKeyRelease(int keyCode, int gameAction) {
		boolean completed = this.activePanel.handleRelease(keyCode, gameAction);
		if (!completed && !super.handleKeyRelease(keyCode, gameAction)) {
			return false;
		} else {
			return true;
		}
	}

	protected final boolean handleKeyRepeat(int keyCode, int gameAction) {
		boolean completed = this.activePanel.handleKeyRepeat(keyCode, gameAction);
		if (!completed && !super.handleKeyRepeat(keyCode, gameAction)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Commands reach a side container only while it holds focus; with content focused they go
	 * straight to the superclass.
	 */
	protected final boolean handleCommand(Command command) {
		if (this.activePanel != this.content && this.activePanel != null && this.activePanel.handleCommand(command)) {
			return true;
		} else {
			return super.handleCommand(command);
		}
	}

	/**
	 * Returns the focused item inside whichever container holds focus, including the main content.
	 */
	public final FormItem getFocusedItem() {
		return activePanel != null ? activePanel.focusedItem : (FormItem) null;
	}

	/**
	 * The old holder gets its own style reapplied. The new one enters focus with the fallback
	 * style only if its appearanceMode is nonzero, but it becomes activePanel either way.
	 */
	protected final void setActivePanel(ControlBase panel) {
		if (panel != null && panel != this.activePanel) {
			this.activePanel.applyStyle(this.activePanel.style);
			if (panel.appearanceMode != 0) {
				panel.enterFocus(Theme.fallbackStyle, 0);
			}

			this.activePanel = panel;
		}
	}

	/**
	 * Forwards the tick to each present container after the screen itself.
	 */
	public final void animate(long now, BoundingBox box) {
		super.animate(now, box);
		if (this.topPanel != null) {
			this.topPanel.animate(now, box);
		}

		if (this.rightPanel != null) {
			this.rightPanel.animate(now, box);
		}

		if (this.leftPanel != null) {
			this.leftPanel.animate(now, box);
		}

		if (this.bottomPanel != null) {
			this.bottomPanel.animate(now, box);
		}
	}

	/**
	 * Lists the present containers in left, bottom, top, right order, packed without gaps and
	 * trimmed to their count; the main content is not included. Example: with only top and right
	 * present, it returns two elements, top first.
	 */
	protected final FormItem[] getChildren() {
		ControlBase[] result = new ControlBase[4];
		int idx = 0;
		if (this.leftPanel != null) {
			result[0] = this.leftPanel;
			++idx;
		}

		if (bottomPanel != null) {
			result [idx] = this.bottomPanel;
			++idx;
		}

		if (this.topPanel != null) {
			result[idx] = this.topPanel;
			++idx;
		}

		if (this.rightPanel != null) {
			result[idx] = this.rightPanel;
			++idx;
		}

		if (idx < result.length) {
			ControlBase[] slimmed = new ControlBase[idx];
			System.arraycopy(result, 0, slimmed, 0, idx);
			result = slimmed;
		}

		return result;
	}

	public final void applyStyle(PropertyTable style) {
		super.applyStyle(style);
	}
}
