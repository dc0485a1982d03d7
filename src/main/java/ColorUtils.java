import javax.microedition.lcdui.Graphics;

/**
 * Static helpers for ARGB colour arithmetic and for drawing RGB pixel arrays clipped to a Graphics
 * clip.
 */
public final class ColorUtils {

    // ── gradient generation ──

    static {
        // Kernel size 3: [1 2 1; 2 4 2; 1 2 1] = 16
        // Kernel size 5: [0 1 2 1 0; 1 3 5 3 1; 2 5 9 5 2; 1 3 5 3 1; 0 1 2 1 0] = 57
        byte[][] boxcar3 = new byte[][] {
                new byte[] { 1, 2, 1 },
                new byte[] { 2, 4, 2 },
                new byte[] { 1, 2, 1 },
        };
        byte[][] boxcar5 = new byte[][] {
                new byte[] { 0, 1, 2, 1, 0 },
                new byte[] { 1, 3, 5, 3, 1 },
                new byte[] { 2, 5, 9, 5, 2 },
                new byte[] { 1, 3, 5, 3, 1 },
                new byte[] { 0, 1, 2, 1, 0 }
        };
    }

    /**
     * Generates the given number of colors, interpolating each ARGB
     * component linearly from c1 to c2.
     */
    public static final int[] gradientColors(int c1, int c2, int count) {
        int[] gradient = new int[count];
        int gcount = gradient.length;
        // Counts of 0 and 1 return early, which also keeps the later division by gcount - 1 from
        // dividing by zero. A negative count already fails at the array allocation.
        if (gcount == 0) {
            return gradient;
        } else if (gcount == 1) {
            gradient[0] = c1;
            return gradient;
        }
        
        // Unsigned shift leaves only the top byte, so alpha needs no mask.
        int a1 = (c1 >>> 24);
        int r1 = (c1 >>> 16) & 0x000000FF;
        int g1 = (c1 >>>  8) & 0x000000FF;
        int b1 = (c1       ) & 0x000000FF;
        
        int a2 = (c2 >>> 24);
        int r2 = (c2 >>> 16) & 0x000000FF;
        int g2 = (c2 >>>  8) & 0x000000FF;
        int b2 = (c2       ) & 0x000000FF;
        
        // Steps are fixed point with 8 fractional bits. Example: alpha 0 to 255 over 4 colours
        // gives da = (255<<8)/3 = 21760, i.e. 85.0 per step. Integer division truncates, so the
        // last entry may differ from c2 by one per component, e.g. red 0 to 100 over 4 ends at 99.
        int da = ((a2 - a1)<<8) / (gcount - 1);
        int dr = ((r2 - r1)<<8) / (gcount - 1);
        int dg = ((g2 - g1)<<8) / (gcount - 1);
        int db = ((b2 - b1)<<8) / (gcount - 1);

        int a = a1<<8;
        int r = r1<<8;
        int g = g1<<8;
        int b = b1<<8;

        gradient[0] = c1;

        for (int i = 1; i < gcount; ++i) {
            a += da;
            r += dr;
            g += dg;
            b += db;
            // Each accumulator holds value<<8, so the shifts drop the fraction and place the
            // integer part into its byte.
            gradient[i] =
                ((a<<16)) & 0xFF000000 |
                ((r<<8)) & 0x00FF0000 |
                ((g)) & 0x0000FF00 |
                ((b>>>8)) & 0x000000FF;
        }
        
        return gradient;
    }

    /**
     * Inverts a color, i.e. changes it to the "opposite" color.
     */
    public static int invertColor(int color) {
        // Alpha is kept and each RGB channel becomes 255 minus itself, e.g. 0xFF102030 becomes
        // 0xFFEFDFCF.
        return
                (0xFF000000 & color) |
                ( 255 - ( (0x00FF0000 & color) >> 16 ) ) << 16 |
                ( 255 - ( (0x0000FF00 & color) >> 8 ) ) << 8 |
                ( 255 - ( 0x000000FF & color ) );
    }

    /**
     * Draws a section of an image, clipped to the current clipping
     * region of the given Graphics. Alpha is always processed.
     */
    public static void drawClippedRgb(int[] rgb, int x, int y, int scanlength,
            int height, boolean processAlpha, Graphics g) {
        // We check whether coordinates are inside the current clipping
        // region. If not, we shrink the drawn area until it fits. If no
        // part of it is visible, the draw operation is skipped.

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // image not even within clipping region?
        if ( x + scanlength < clipX || x > clipX + clipW ||
                y + height < clipY || y > clipY + clipH ) {
            return;
        }

        int preSkip = 0;

        // clip x and width properly
        if ( x < clipX ) {
            // preSkip counts array entries to skip before the first drawn pixel. Columns cut on
            // the left add one entry each.
            int clipped = ( clipX - x );
            x += clipped;
            
            preSkip += clipped;
        }
        // The image is taken to be scanlength pixels wide.
        int tileWidth = scanlength - preSkip;
        if ( x + tileWidth > clipX + clipW ) {
            tileWidth = clipX + clipW - x;
        }

        // Nothing remains horizontally, so the vertical clipping is not needed.
        if ( tileWidth <= 0 ) {
            return;
        }

        // clip y and height properly
        if ( y < clipY ) {
            int clipped = ( clipY - y );
            // Each row cut at the top skips a whole scanline, e.g. 3 rows at scanlength 40 add
            // 120.
            preSkip += clipped * scanlength;
            
            y += clipped;
            height -= clipped;
        }
        int tileHeight = height;
        if ( y + tileHeight > clipY + clipH ) {
            tileHeight = clipY + clipH - y;
        }

        if ( tileHeight > 0 )
            g.drawRGB( rgb, preSkip, scanlength, x, y, tileWidth, tileHeight, true );
    }

}
