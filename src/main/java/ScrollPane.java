import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A map pane made of 64 x 64 tiles around a position. The tiles follow the Web-Mercator
 * (slippy map) grid: at zoom z the world is 2^z tiles wide and high, tile 0,0 is the north-west
 * corner, and each tile is requested as Icon(x, y, z) through ImageCache. The view centre is kept
 * in world pixels at the current zoom, and selected is that centre as a position.
 */
public final class ScrollPane {
    /** Edge of a map tile in pixels, as Icon gives it. */
    private static final int TILE_SIZE = 64;

    private static final byte MIN_ZOOM = 0;

    private static final byte MAX_ZOOM = 18;

    /** Mercator latitudes end here, where the map becomes square. */
    private static final double MAX_LATITUDE = 85.0511287798;

    private static final double LN2 = 0.6931471805599453;

    /**
     * The position at the centre of the view.
     */
    public GeoPosition selected;

    /** Current zoom level. */
    private byte zoom = 15;

    /** View centre in world pixels at the current zoom. */
    private int centerX;

    private int centerY;

    /** Positions marked on the map. */
    private final Vector items = new Vector();

    /** Requested tiles of the last paint, Icon to LoadableImage. */
    private Hashtable tiles = new Hashtable();

    /** Height of the last paint, used to put the map edge at the view edge. */
    private int viewHeight;

    /**
     * Creates a pane centred on latitude and longitude 0.
     */
    public ScrollPane() {
        centerX = worldSize() / 2;
        centerY = worldSize() / 2;
        selected = new GeoPosition();
    }

    /**
     * Centres the view on a position at the given zoom level.
     *
     * @param position the new centre
     * @param zoomLevel the zoom level, kept within 0 to 18
     */
    public final void setTarget(GeoPosition position, byte zoomLevel) {
        if ( zoomLevel < MIN_ZOOM ) {
            zoomLevel = MIN_ZOOM;
        } else if ( zoomLevel > MAX_ZOOM ) {
            zoomLevel = MAX_ZOOM;
        }
        zoom = zoomLevel;
        centerX = toPixelX( position.longitude );
        centerY = toPixelY( position.latitude );
        selected = new GeoPosition( position );
    }

    /**
     * Marks a position on the map.
     *
     * @param position the position to mark
     */
    public final void addItem(GeoPosition position) {
        items.addElement( position );
    }

    /**
     * Moves the view. Positive values move it down and to the right.
     *
     * @param dy pixels down
     * @param dx pixels right
     */
    public final void scrollBy(int dy, int dx) {
        centerX += dx;
        centerY += dy;
        updateSelected();
    }

    /**
     * Moves the view up until the top edge of the map is at the top of the view.
     */
    public final void scrollToTop() {
        centerY = viewHeight / 2;
        updateSelected();
    }

    /**
     * Moves the view down until the bottom edge of the map is at the bottom of the view.
     */
    public final void scrollToBottom() {
        centerY = worldSize() - viewHeight / 2;
        updateSelected();
    }

    /**
     * Zooms in one level around the view centre.
     */
    public final void zoomIn() {
        if ( zoom < MAX_ZOOM ) {
            zoom++;
            centerX <<= 1;
            centerY <<= 1;
        }
    }

    /**
     * Zooms out one level around the view centre.
     */
    public final void zoomOut() {
        if ( zoom > MIN_ZOOM ) {
            zoom--;
            centerX >>= 1;
            centerY >>= 1;
        }
    }

    /**
     * Forgets requested tiles so the next paint requests them again: all of them, or only those
     * that failed to load.
     *
     * @param all true to drop every tile
     */
    public final void refresh(boolean all) {
        Hashtable kept = new Hashtable();
        for ( Enumeration e = tiles.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            LoadableImage tile = (LoadableImage) tiles.get( key );
            if ( all || tile.getState() == 3 || tile.getState() == 4 ) {
                tile.cancel();
            } else {
                kept.put( key, tile );
            }
        }
        tiles = kept;
    }

    /**
     * Paints the map below the given offset and marks the positions on it. Tiles that are not
     * loaded yet are requested in one batch; the listener is told when they arrive.
     *
     * @param g the graphics to paint with
     * @param listener notified when a requested tile has loaded
     * @param width the width of the pane
     * @param height the height of the pane
     * @param top the y offset of the pane
     */
    public final void paintItem(Graphics g, ImageLoadListener listener, int width, int height, int top) {
        viewHeight = height;

        int world = worldSize();
        int count = 1 << zoom;
        int left = centerX - width / 2;
        int upper = centerY - height / 2;

        g.setColor( 0xE0E0E0 );
        g.fillRect( 0, top, width, height );

        int firstX = floorDiv( left, TILE_SIZE );
        int lastX = floorDiv( left + width - 1, TILE_SIZE );
        int firstY = floorDiv( upper, TILE_SIZE );
        int lastY = floorDiv( upper + height - 1, TILE_SIZE );

        // Tiles already requested are reused; the others are requested together.
        Hashtable visible = new Hashtable();
        Vector missing = new Vector();
        for ( int ty = firstY; ty <= lastY; ++ty ) {
            if ( ty < 0 || ty >= count ) {
                continue;
            }
            for ( int tx = firstX; tx <= lastX; ++tx ) {
                Icon key = new Icon( ( tx % count + count ) % count, ty, zoom );
                Object tile = tiles.get( key );
                if ( tile != null ) {
                    visible.put( key, tile );
                } else if ( ! missing.contains( key ) ) {
                    missing.addElement( key );
                }
            }
        }
        if ( missing.size() > 0 ) {
            Icon[] keys = new Icon[missing.size()];
            missing.copyInto( keys );
            LoadableImage[] loaded = ImageCache.getInstance().requestImages( listener, keys );
            for ( int i = 0; i < keys.length; ++i ) {
                visible.put( keys[i], loaded[i] );
            }
        }

        // Tiles out of view are dropped, and cancelled if still loading.
        for ( Enumeration e = tiles.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if ( ! visible.containsKey( key ) ) {
                LoadableImage tile = (LoadableImage) tiles.get( key );
                if ( tile.getState() == 1 ) {
                    tile.cancel();
                }
            }
        }
        tiles = visible;

        for ( int ty = firstY; ty <= lastY; ++ty ) {
            if ( ty < 0 || ty >= count ) {
                continue;
            }
            for ( int tx = firstX; tx <= lastX; ++tx ) {
                LoadableImage tile = (LoadableImage) tiles.get( new Icon( ( tx % count + count ) % count, ty, zoom ) );
                try {
                    tile.paint( g, tx * TILE_SIZE - left, top + ty * TILE_SIZE - upper );
                } catch ( Exception e ) {
                    // no placeholder image: the background shows
                }
            }
        }

        // Marked positions are drawn as dots; without any, a cross marks the selected centre.
        for ( Enumeration e = items.elements(); e.hasMoreElements(); ) {
            GeoPosition position = (GeoPosition) e.nextElement();
            int x = toPixelX( position.longitude ) - left;
            // The map repeats sideways, so the copy nearest the view is used.
            if ( x < -world / 2 ) {
                x += world;
            } else if ( x > world / 2 ) {
                x -= world;
            }
            int y = top + toPixelY( position.latitude ) - upper;
            g.setColor( 0xFFFFFF );
            g.fillArc( x - 5, y - 5, 11, 11, 0, 360 );
            g.setColor( 0xCC0000 );
            g.fillArc( x - 4, y - 4, 9, 9, 0, 360 );
        }
        if ( items.size() == 0 ) {
            int x = width / 2;
            int y = top + height / 2;
            g.setColor( 0xCC0000 );
            g.drawLine( x - 6, y, x + 6, y );
            g.drawLine( x, y - 6, x, y + 6 );
        }
    }

    /**
     * Keeps the centre on the map and sets selected to it.
     */
    private void updateSelected() {
        int world = worldSize();
        centerX = ( centerX % world + world ) % world;
        if ( centerY < 0 ) {
            centerY = 0;
        } else if ( centerY > world ) {
            centerY = world;
        }
        double n = Math.PI * ( 1.0 - 2.0 * centerY / world );
        double latitude = Math.toDegrees( atan( ( exp( n ) - exp( -n ) ) / 2.0 ) );
        double longitude = 360.0 * centerX / world - 180.0;
        selected = new GeoPosition( (float) latitude, (float) longitude );
    }

    /** Width and height of the whole map in pixels at the current zoom. */
    private int worldSize() {
        return TILE_SIZE << zoom;
    }

    private int toPixelX(double longitude) {
        return (int) ( ( longitude + 180.0 ) / 360.0 * worldSize() );
    }

    private int toPixelY(double latitude) {
        if ( latitude > MAX_LATITUDE ) {
            latitude = MAX_LATITUDE;
        } else if ( latitude < -MAX_LATITUDE ) {
            latitude = -MAX_LATITUDE;
        }
        double rad = Math.toRadians( latitude );
        double mercator = ln( Math.tan( rad ) + 1.0 / Math.cos( rad ) );
        return (int) ( ( 1.0 - mercator / Math.PI ) / 2.0 * worldSize() );
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -( ( -a + b - 1 ) / b );
    }

    /**
     * Natural logarithm for x > 0 (CLDC has none): x is scaled into [1, 2], where
     * ln x = 2 atanh((x - 1) / (x + 1)) converges fast.
     */
    private static double ln(double x) {
        int k = 0;
        while ( x > 2.0 ) {
            x /= 2.0;
            k++;
        }
        while ( x < 1.0 ) {
            x *= 2.0;
            k--;
        }
        double t = ( x - 1.0 ) / ( x + 1.0 );
        double t2 = t * t;
        double term = t;
        double sum = 0.0;
        for ( int i = 1; i < 40; i += 2 ) {
            sum += term / i;
            term *= t2;
        }
        return 2.0 * sum + k * LN2;
    }

    /**
     * e^x (CLDC has none): x = k ln 2 + r with r in [0, ln 2), e^r by its series, times 2^k.
     */
    private static double exp(double x) {
        int k = (int) Math.floor( x / LN2 );
        double r = x - k * LN2;
        double term = 1.0;
        double sum = 1.0;
        for ( int i = 1; i < 20; i++ ) {
            term *= r / i;
            sum += term;
        }
        for ( ; k > 0; k-- ) {
            sum *= 2.0;
        }
        for ( ; k < 0; k++ ) {
            sum /= 2.0;
        }
        return sum;
    }

    /**
     * Arc tangent (CLDC has none): reduced to [0, 1], the angle halved twice with
     * atan x = 2 atan(x / (1 + sqrt(1 + x^2))), then the series.
     */
    private static double atan(double x) {
        boolean negative = x < 0.0;
        if ( negative ) {
            x = -x;
        }
        boolean inverted = x > 1.0;
        if ( inverted ) {
            x = 1.0 / x;
        }
        x = x / ( 1.0 + Math.sqrt( 1.0 + x * x ) );
        x = x / ( 1.0 + Math.sqrt( 1.0 + x * x ) );
        double x2 = x * x;
        double term = x;
        double sum = 0.0;
        for ( int i = 1; i < 30; i += 2 ) {
            sum += term / i;
            term *= -x2;
        }
        double angle = 4.0 * sum;
        if ( inverted ) {
            angle = Math.PI / 2.0 - angle;
        }
        return negative ? -angle : angle;
    }
}
