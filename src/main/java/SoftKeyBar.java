import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar at the bottom of a BaseCanvas, with its options menu. The right soft key (-7)
 * runs the back, cancel, exit or stop command; the left soft key (-6) runs the only other command
 * or opens the menu of all the others. In the open menu UP and DOWN move, FIRE or the left soft
 * key runs the focused command and the right soft key closes the menu. Commands run on key
 * release, through the screen's notifyCommand. A command filed under another by replace shows in
 * that command's submenu, which FIRE or the left soft key on it opens.
 */
public final class SoftKeyBar extends FormItem {
	/** True while the menu is open. */
	public boolean busy;
	/** True when the last key press was taken without a visible change. */
	public boolean consumed;
	private final BaseCanvas screen;
	private final PropertyTable menuStyle;
	/** Menu item style of each command, parallel to commands. */
	private final ImageBatch itemStyles = new ImageBatch();
	private Command leftCommand;
	private Command rightCommand;
	private TextLabel leftLabel;
	private TextLabel rightLabel;
	private ControlBase menu;
	/** Menu entries, parallel to the menu's items. */
	private ImageBatch menuCommands;
	/** The commands filed under each command by replace. */
	private final Hashtable submenus = new Hashtable();
	/** Key whose release runs an action; 0 when none. */
	private int armedKey;

	public SoftKeyBar(BaseCanvas screen, PropertyTable menuStyle) {
		super(Theme.menuBarStyle);
		this.screen = screen;
		this.owner = screen;
		this.menuStyle = menuStyle;
		this.commands = new ImageBatch();
	}

	// ------------------------------------------------------------------ commands

	public void add(Command command, PropertyTable itemStyle) {
		if (commands.contains(command)) {
			return;
		}
		commands.add(command);
		itemStyles.add(itemStyle);
		// Kept in priority order, as MIDP menus list commands, so a command removed and added
		// again (TabbedContactScreen.replaceTrackedCommand) returns to its place.
		for (int i = commands.count - 1; i > 0 && ((Command) commands.items[i - 1]).getPriority() > command.getPriority(); i--) {
			commands.items[i] = commands.items[i - 1];
			itemStyles.items[i] = itemStyles.items[i - 1];
			commands.items[i - 1] = command;
			itemStyles.items[i - 1] = itemStyle;
		}
		update(true);
	}

	public void remove(Command command) {
		submenus.remove(command);
		int index = commands.indexOf(command);
		if (index == -1) {
			return;
		}
		commands.removeAt(index);
		itemStyles.removeAt(index);
		update(true);
	}

	/** Files command in parent's submenu, adding parent to the bar when missing. */
	public void replace(Command command, Command parent, PropertyTable itemStyle) {
		add(parent, itemStyle);
		Vector children = (Vector) submenus.get(parent);
		if (children == null) {
			children = new Vector();
			submenus.put(parent, children);
		}
		if (!children.contains(command)) {
			children.addElement(command);
		}
		update(true);
	}

	public void clear() {
		submenus.clear();
		commands.clear();
		itemStyles.clear();
		update(true);
	}

	public int count() {
		return commands.count;
	}

	/** Opens or closes the menu. */
	public void setShown(boolean shown) {
		if (busy != shown) {
			busy = shown;
			if (shown) {
				buildMenu(null);
			}
			update(false);
		}
	}

	/** Picks the soft-key commands again and rebuilds the labels. */
	private void update(boolean commandsChanged) {
		rightCommand = null;
		int others = 0;
		Command other = null;
		for (int i = 0; i < commands.count; i++) {
			Command c = (Command) commands.get(i);
			int type = c.getCommandType();
			if ((type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP)
					&& (rightCommand == null || c.getPriority() < rightCommand.getPriority())) {
				rightCommand = c;
			}
		}
		for (int i = 0; i < commands.count; i++) {
			Command c = (Command) commands.get(i);
			if (c != rightCommand) {
				others++;
				other = c;
			}
		}
		leftCommand = others == 1 ? other : null;
		if (busy && others == 0) {
			busy = false;
		}
		if (busy) {
			leftLabel = label(Theme.okCommand.getLabel(), Theme.leftCommandStyle);
			rightLabel = label(Theme.cancelCommand.getLabel(), Theme.rightCommandStyle);
			if (commandsChanged) {
				buildMenu(null);
			}
		} else {
			leftLabel = leftCommand != null ? label(leftCommand.getLabel(), Theme.leftCommandStyle)
					: others > 1 ? label(LocalizedStrings.getString(52), Theme.leftCommandStyle) : null;
			rightLabel = rightCommand != null ? label(rightCommand.getLabel(), Theme.rightCommandStyle) : null;
		}
		invalidate();
	}

	private TextLabel label(String text, PropertyTable style) {
		TextLabel label = new TextLabel(null, text, 0, style);
		label.parent = this;
		label.owner = screen;
		return label;
	}

	/**
	 * Fills the menu with every command but the right soft key's, or with the given submenu,
	 * focusing the first.
	 */
	private void buildMenu(Vector submenu) {
		menu = new ControlBase(false, menuStyle);
		// No owner: a focused menu entry would otherwise clear the focused item's commands on the screen.
		menuCommands = new ImageBatch();
		int n = submenu != null ? submenu.size() : commands.count;
		for (int i = 0; i < n; i++) {
			Command c = (Command) (submenu != null ? submenu.elementAt(i) : commands.get(i));
			if (c != rightCommand) {
				PropertyTable style = submenu != null ? null : (PropertyTable) itemStyles.get(i);
				TextLabel item = new TextLabel(null, c.getLabel(), 3, style != null ? style : Theme.menuItemStyle);
				menu.add(item);
				menuCommands.add(c);
			}
		}
		if (menu.size() > 0) {
			menu.setItem(0, menu.getItem(0), 0);
		}
	}

	// ------------------------------------------------------------------ layout and paint

	public int measure(int firstWidth, int availableWidth) {
		if (leftLabel == null && rightLabel == null) {
			width = availableWidth;
			height = 0;
			laidOut = true;
			return 0;
		}
		return super.measure(firstWidth, availableWidth);
	}

	protected void layout(int firstWidth, int availableWidth) {
		int h = 0;
		TextLabel[] labels = { leftLabel, rightLabel };
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] != null) {
				int lh = labels[i].measure(availableWidth / 2, availableWidth / 2);
				if (lh > h) {
					h = lh;
				}
			}
		}
		contentWidth = availableWidth;
		contentHeight = h;
	}

	protected void paint(int x, int y, int left, int right, Graphics g) {
		if (leftLabel != null) {
			leftLabel.paintItem(left, y, left, right, g);
		}
		if (rightLabel != null) {
			rightLabel.paintItem(right - rightLabel.width, y, left, right, g);
		}
	}

	/** Paints the bar at y and, when open, the menu standing on it. */
	public void paintItem(int x, int y, int left, int right, Graphics g) {
		if (height > 0) {
			super.paintItem(x, y, left, right, g);
		}
		if (busy && menu != null) {
			int w = right - left;
			menu.measure(w, w);
			menu.x = left;
			menu.y = y - menu.height;
			menu.paintItem(menu.x, menu.y, left, left + menu.width, g);
		}
	}

	// ------------------------------------------------------------------ keys

	protected boolean handleKey(int keyCode, int gameAction) {
		consumed = false;
		if (busy) {
			consumed = true;
			if (keyCode == -6 || keyCode == -7 || gameAction == Canvas.FIRE) {
				armedKey = keyCode;
				return false;
			}
			return menu != null && menu.handleKey(keyCode, gameAction);
		}
		if (keyCode == -6) {
			if (leftCommand != null) {
				armedKey = keyCode;
				consumed = true;
			} else if (leftLabel != null) {
				setShown(true);
				return true;
			}
		} else if (keyCode == -7 && rightCommand != null) {
			armedKey = keyCode;
			consumed = true;
		}
		return false;
	}

	protected boolean handleKeyRepeat(int keyCode, int gameAction) {
		if (busy && menu != null && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
			return menu.handleKeyRepeat(keyCode, gameAction);
		}
		return false;
	}

	protected boolean handleRelease(int keyCode, int gameAction) {
		if (armedKey == 0 || keyCode != armedKey) {
			return busy;
		}
		armedKey = 0;
		if (busy) {
			if (keyCode == -7) {
				setShown(false);
			} else if (menu != null && menu.focusIndex >= 0) {
				Command c = (Command) menuCommands.get(menu.focusIndex);
				Vector submenu = (Vector) submenus.get(c);
				if (submenu != null) {
					buildMenu(submenu);
					invalidate();
				} else {
					screen.notifyCommand(c);
				}
			}
		} else if (keyCode == -6 && leftCommand != null) {
			screen.notifyCommand(leftCommand);
		} else if (keyCode == -7 && rightCommand != null) {
			screen.notifyCommand(rightCommand);
		}
		return true;
	}

	protected String getTypeName() {
		return "menubar";
	}
}
