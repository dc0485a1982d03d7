import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Hosts a CanvasHandler via inheritance and passes events
 * through to the actual CanvasHandler implementation.
 */
public final class ScreenHost extends Canvas {

    /**
     * The singleton instance of this class, created on first use.
     */
    public static ScreenHost instance;

    /**
     * The currently active screen.
     */
    private CanvasHandler activeScreen;

    /**
     * The currently active Displayable.
     */
    private Displayable currentDisplayable;

    /**
     * Creates the host canvas in full screen mode.
     */
    private ScreenHost() {
        // Full screen mode is requested at construction and again on every show.
        super();
        super.setFullScreenMode( true );
    }

    // ── event delegation ──

    protected final void hideNotify() {
        if ( null != activeScreen ) {
            activeScreen.hideNotify();
        }
    }

    protected final void showNotify() {
        // Re-applied each time the host becomes visible, so it stays full screen after other
        // Displayables were shown.
        setFullScreenMode( true );
        if ( null != activeScreen ) {
            activeScreen.showNotify();
        }
    }

    protected final void keyPressed(int keyCode) {
        if ( null != activeScreen ) {
            activeScreen.keyPressed( keyCode );
        }
    }

    protected final void keyRepeated(int keyCode) {
        if ( null != activeScreen ) {
            activeScreen.keyRepeated( keyCode );
        }
    }

    protected final void keyReleased(int keyCode) {
        if ( null != activeScreen ) {
            activeScreen.keyReleased( keyCode );
        }
    }

    protected final void sizeChanged(int w, int h) {
        if ( null != activeScreen ) {
            activeScreen.sizeChanged( w, h );
        }
    }

    protected final void paint(Graphics g) {
        if ( null != activeScreen ) {
            activeScreen.paint( g );
        }
    }

    // ── static methods ──

    /**
     * Shows the specified displayable on the given Display. If the
     * Displayable is also a CanvasHandler, it will be shown inside
     * the singleton instance of this (wrapping) ScreenHost.
     */
    public static void show(Display dp, Displayable newDisplayable) {
        if ( null == newDisplayable ) {
            // get rid of the current displayable
            dp.setCurrent( null );
            return;
        }

        // Showing the active screen again sends no showNotify or hideNotify, only a repaint.
        if ( instance != null && instance.activeScreen == newDisplayable ) {
            // screen is already active, we indicate this by repainting
            instance.repaint();
            return;
        }

        // only canvas handlers are displayed in ScreenHost
        boolean showHostScreen =
                ( newDisplayable instanceof CanvasHandler );
        if ( !showHostScreen ) {
            // Clean up only when a handler is active and a different Displayable is requested. The
            // handler gets hideNotify and both references are dropped. Afterwards getCurrent
            // returns null while the plain Displayable is shown.
            if ( null != instance && instance.activeScreen != null ) {
                // the host still has an active screen -> do cleanup
                if ( instance.currentDisplayable != newDisplayable ) {
                    // we switch away from a CanvasHandler to another non-CanvasHandler
                    instance.activeScreen.hideNotify();
                    instance.activeScreen = null;

                    instance.currentDisplayable = null;
                }
            }

            dp.setCurrent( newDisplayable );
            return;
        }

        CanvasHandler oldScreen = null;
        // The singleton is created on the first CanvasHandler shown.
        if ( null == instance ) {
            instance = new ScreenHost();
        } else {
            // get old screen ref for hideNotify call
            oldScreen = instance.activeScreen;
        }

        CanvasHandler newCanvasScreen = (CanvasHandler) newDisplayable;

        // returnScreen is filled only on the first show and only if unset, so showing the alert
        // again keeps the original return target.
        if ( newDisplayable instanceof AlertScreen ) {
            // remembers which screen we came from
            if ( instance.currentDisplayable != newDisplayable ) {
                AlertScreen newAlertScreen = (AlertScreen) newDisplayable;

                if ( null == newAlertScreen.returnScreen ) {
                    // no return screen set -> use the host's current
                    // displayable, or the Display's current one if
                    // there is none
                    newAlertScreen.returnScreen = (null == instance.currentDisplayable ?
                            dp.getCurrent() : instance.currentDisplayable);
                }
            }
        }

        // make sure the screen knows what is going on
        newCanvasScreen.showNotify();

        instance.activeScreen = newCanvasScreen;
        instance.currentDisplayable = newDisplayable;

        // oldScreen is never the new screen, because that case returned above. The new screen is
        // notified and installed before the old one gets hideNotify.
        if ( null != oldScreen ) {
            oldScreen.hideNotify();
        }

        if ( Theme.currentCanvas != newDisplayable && !( newDisplayable instanceof BaseCanvas ) ) {
            // we reset the currentCanvas when we show a CanvasHandler
            // other than it that isn't a BaseCanvas
            Theme.currentCanvas = null;
        }

        // setCurrent is needed only when the host is not on the Display. Otherwise the switch
        // becomes visible through a repaint.
        if ( !instance.isShown() ) {
            dp.setCurrent( instance );
        } else {
            // .. indicate screen update
            instance.repaint();
        }
    }

    /**
     * If there is a ScreenHost, this method returns the displayable
     * that was shown last. Otherwise, it simply returns dp.getCurrent().
     */
    public static Displayable getCurrent(Display dp) {
        // Once the host exists this never falls back to the Display.
        if ( null != instance ) {
            return instance.currentDisplayable;
        } else {
            // fall back to regular Display.getCurrent()
            return dp.getCurrent();
        }
    }

    /**
     * Method that helps integrating non CanvasHandler Canvases into
     * the ScreenHost scheme. Basically, this method will repaint
     * the ScreenHost if an instance of ScreenHost exists and the
     * supplied Canvas implements CanvasHandler. Otherwise, only the
     * given Canvas will be redrawn, if it exists.
     */
    public static void refresh(Canvas c) {
        if ( null == c ) {
            // uninitialized screen - we do nothing
            return;
        }
        
        // Any CanvasHandler repaints the host, whether or not it is the active screen.
        boolean updateHost =
                c instanceof CanvasHandler &&
                null != instance;

        if ( updateHost ) {
            // we want to repaint this screen inside its host
            instance.repaint();
        } else {
            // we can repaint this screen on its own
            c.repaint();
        }
    }

    /**
     * Tests whether a Displayable is visible. If the host instance is
     * shown, the given Displayable needs to be its current displayable.
     * Otherwise the Displayable's own isShown() decides.
     */
    public static boolean isShowing(Displayable d) {
        // While the host is shown, only its current Displayable counts as visible.
        if ( null != instance && instance.isShown() ) {
            // an instance of ScreenHost is showing

            return ( d == instance.currentDisplayable );
        } else {
            // no instance shown, just check displayable
            return d.isShown();
        }
    }

}
