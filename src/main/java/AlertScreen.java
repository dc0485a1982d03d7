/*
 * Shows a message, an optional icon and an optional progress gauge as an alert canvas that returns
 * to the screen it covered. showNotify records that screen and the start time. commandAction
 * switches back to it, and animate calls commandAction itself once a finite timeout elapses. OK is
 * hidden while another command is added, and it comes back when that command is removed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AlertScreen extends BaseCanvas implements CommandListener {
	public static Command okCommand = Theme.okCommand;

	private int timeout;
	private long shownAt;
	private IconItem messageItem;
	private ProgressGauge extraItem;
	protected Displayable returnScreen;
	private int commandCount;

	public AlertScreen(String title, String message, Image image,
			PropertyTable rootStyle) {
		super(title, rootStyle, true);
		timeout = Alert.FOREVER;
		Image icon = image;
		if(message != null) {
			messageItem = new IconItem(message, icon,
					Theme.alertContentStyle);
			messageItem.y = 0;
			content.add(messageItem);
		}
		String okLabel = LocalizedStrings.getString(51);
		// If the localized label is not the same String object as the current OK label, the OK
		// command is rebuilt and shared through both Theme.okCommand and okCommand.
		if (okLabel != Theme.okCommand.getLabel()) {
			okCommand = Theme.okCommand = new Command(okLabel,
					javax.microedition.lcdui.Command.OK, 2);
		}
		addCommand(okCommand);
		super.setCommandListener(this);
	}

	/**
	 * The constructor's call counts OK as the first command, giving a count of 1. Any later
	 * command hides OK. Because the count then exceeds 1, the timeout is forced back to FOREVER,
	 * so an alert offering choices never dismisses itself.
	 */
	public void addCommand(Command command) {
		super.removeCommand(okCommand);
		super.addCommand(command);
		commandCount++;
		if(commandCount > 1) {
			timeout = Alert.FOREVER;
		}
	}

	public void removeCommand(Command command) {
		super.removeCommand(command);
		commandCount--;
		// Removing the last command besides the constructor's OK brings OK back.
		if(commandCount <= 1) {
			super.addCommand(okCommand);
		}
	}

	/**
	 * Passing null restores this alert as its own listener. Any other listener replaces it, and
	 * commands then no longer reach this class's commandAction, though an elapsed timeout still
	 * calls it directly.
	 */
	public void setCommandListener(CommandListener commandListener) {
		if(commandListener == null) {
			super.setCommandListener(this);
		} else {
			super.setCommandListener(commandListener);
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;

	}

	public AlertType getAlertType() {
		return null;
	}

	public String getMessage() {
		if(messageItem == null) {
			return null;
		} else {
			return messageItem.getText();
		}
	}

	public void setExtraItem(ProgressGauge extraItem) {
		ProgressGauge old = this.extraItem;
		if(old != null) {
			content.removeItem(this.extraItem);
		}
		this.extraItem = extraItem;
		if(this.extraItem != null) {
			content.add(this.extraItem);
		}
	}

	protected String getCaption() {
		return "alert";
	}

	public void animate(long clock, BoundingBox dirty) {
		super.animate(clock, dirty);

		if(messageItem != null) {
			messageItem.animate(clock, dirty);
		}
		if(extraItem != null) {
			extraItem.animate(clock, dirty);
		}

		// Dismisses once the time since showNotify exceeds timeout. For example, with shownAt 1000
		// and timeout 3000, a clock of 4000 keeps the alert and 4001 dismisses it. After the first
		// dismissal returnScreen is null, so later ticks do nothing.
		if(timeout == Alert.FOREVER || clock - shownAt <= timeout) {
			return;
		} else {
			commandAction(okCommand, this);
			return;
		}
	}

	public void commandAction(Command command, Displayable viewer) {
		// returnScreen is cleared before its screen is shown, so only the first call navigates.
		// Repeated commands or timeout ticks are ignored until showNotify captures a screen again.
		if(returnScreen == null) {
			return;
		}
		Display display = Theme.display;
		Displayable screen = returnScreen;
		returnScreen = null;
		ScreenHost.show(display, screen);
	}

	public void showNotify() {
		shownAt = System.currentTimeMillis();
		if(this.returnScreen == null) {
			Display displayer = Theme.display;
			Displayable current = ScreenHost.getCurrent(displayer);
			if(current != this && current != null) {
				this.returnScreen = current;
			}
		}
		super.showNotify();
	}

	public void applyStyle(PropertyTable proprety) {
		super.applyStyle(proprety);
	}
}
