/*
 * Keeps navigation state in two static stacks, screen history and queued alerts, and shows
 * whichever is on top, alerts first. setMidlet must run before any method that shows a screen,
 * since each one resolves the Display from it. Alerts are deduplicated by a key built from title,
 * message and type. Error codes are turned into localized alert text.
 */
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ScreenNavigator {
	private static Stack screenHistory;
	private static Stack alertStack;
	private static MIDlet midlet;

	static {
		screenHistory = new Stack();
		alertStack = new Stack();
	}

	public static void setMidlet(MIDlet midlet) {
		ScreenNavigator.midlet = midlet;
	}

	/**
	 * Standard 31-based hash. AlertScreen.getAlertType returns null, so only title and message
	 * shape the key, and distinct alerts with the same text count as duplicates.
	 */
	private static int alertKey(AlertScreen alert) {
		int hashCode = 1;
		hashCode = 31 * hashCode + (alert.getTitle() != null ? alert.getTitle().hashCode() : 0);
		hashCode = 31 * hashCode + (alert.getMessage() != null ? alert.getMessage().hashCode() : 0);
		hashCode = 31 * hashCode + (alert.getAlertType() != null ? alert.getAlertType().hashCode() : 0);
		return hashCode;
	}

	public static void queueAlert(AlertScreen alert) {
		boolean canAdd = true;
		if(alertStack.size() >= 1) {
			AlertScreen queued;
			for(Enumeration enumeration = alertStack.elements(); enumeration.hasMoreElements(); ) {
				queued = (AlertScreen) enumeration.nextElement();
				if(alertKey(queued) == alertKey(alert)) {
					canAdd = false;
				}
			}
		}
		// A duplicate is not queued, but the top screen is still shown again.
		if(canAdd) {
			alertStack.push(alert);
		}
		showTopScreen();
	}

	public static void removeAlert(AlertScreen alert) {
		if(alert == null) {
			return;
		} else {
			// A timeout of 1 lets the alert's animate dismiss it once more than 1 has passed since
			// showNotify, even if it is still on screen.
			alert.setTimeout(1);
			AlertScreen queued;
			for(Enumeration enumeration = alertStack.elements(); enumeration.hasMoreElements();) {
				queued = (AlertScreen) enumeration.nextElement();
				if(alertKey(queued) == alertKey(alert)) {
					alertStack.removeElement(queued);
				}
			}
			showTopScreen();
			return;
		}
	}

	public static void showSplashScreen() {
		SplashCanvas splash = new SplashCanvas();
		ScreenHost.show(Display.getDisplay(midlet), splash);
		try {
			// Blocks the calling thread for 2000 ms. If the splash then reports dismissed, all
			// record stores are deleted through RecordStoreCleaner.
			Thread.sleep(2000L);
		} catch(Exception e) {
		}
		if(splash.dismissed) {
			RecordStoreCleaner.deleteAll();
		}
	}

	public static Displayable currentScreen() {
		if(!screenHistory.isEmpty()) {
			return (Displayable) screenHistory.peek();
		}
		return null;
	}

	public static boolean showTopScreen() {
		if(alertStack.size() >= 1) {
			ScreenHost.show(Display.getDisplay(midlet), (Displayable) alertStack.peek());
			ScreenHost.refresh((AlertScreen) alertStack.peek());
			return true;
		}
		if(screenHistory.size() >= 1) {
			ScreenHost.show(Display.getDisplay(midlet), (Displayable) screenHistory.peek());
			return true;
		}
		return false;
	}

	public static void goBack(){
		// The bottom screen is never popped, so going back from a one-screen history shows that
		// screen again.
		if(screenHistory.size() > 1) {
			screenHistory.pop();
		}
		if(screenHistory.size() >= 1) {
			ScreenHost.show(Display.getDisplay(midlet), (Displayable) screenHistory.peek());
		}
	}

	public static void pushScreen(Displayable screen) {
		// Pushing the instance already on top is ignored and shows nothing.
		if(screenHistory.size() == 0 || (screenHistory.size() >= 1 && screenHistory.peek() != screen)) {
				screenHistory.push(screen);
				ScreenHost.show(Display.getDisplay(midlet), screen);
		}
	}

	public static void showAlert(String title, String message, AlertType alertType, int timeOut, CommandListener listener) {
		AlertScreen alert = null;
		// The style follows the type: ERROR, then WARNING, and info for anything else, including
		// null.
		if(alertType == AlertType.ERROR) {
			alert = new AlertScreen(title, message, null, Theme.errorStyle);
		} else if(alertType == AlertType.WARNING) {
			alert = new AlertScreen(title, message, null, Theme.warningStyle);
		} else {
			alert = new AlertScreen(title, message, null, Theme.infoStyle);
		}
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(listener);
		queueAlert(alert);
	}

	public static void showErrorForCode(byte errorCode, String detail, CommandListener listener) {
		String title = null;
		String message = null;
		// Codes 10 and 15 return silently, and unlisted codes leave title null and show nothing.
		// Case 0 builds string 166 followed by the detail and "(0)", so a detail of "x" ends the
		// message with "x(0)".
		switch(errorCode) {
		// Without detail, case 0 falls through to -80, which also needs detail, so no alert is
		// shown.
		case 0:
			if(detail != null) {
				title = LocalizedStrings.getString(142);
				message = new StringBuffer().append(LocalizedStrings.getString(166))
					.append(detail)
					.append("(")
					.append(errorCode)
					.append(")").toString();
				break;
			}
		case -80:
			if(detail != null) {
				title = LocalizedStrings.getString(147);
				message = detail;
			}
			break;
		case -70:
			title = LocalizedStrings.getString(141);
			message = LocalizedStrings.getString(138);
			break;
		case -40:
			title = LocalizedStrings.getString(140);
			message = LocalizedStrings.getString(137);
			break;
		case 10:
		case 15:
			return;
		case 120:
			title = LocalizedStrings.getString(139);
			message = LocalizedStrings.getString(136);
			break;
		}
		if(title != null && message != null) {
			showAlert(title, message, AlertType.ERROR, Alert.FOREVER, listener);
		}
	}
}
