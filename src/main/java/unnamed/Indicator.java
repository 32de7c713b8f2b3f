package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility class with common methods and functions
 */
public final class Indicator {
    public static Random random = new Random();

    public static final Image loadImage(String name) {
        Image image = null;
        try {
            // Loads "/bin/<name>.png" and returns null on any failure, so callers must check.
            image = Image.createImage(new StringBuffer().append("/bin/").append(name).append(".png").toString());
        } catch (Exception ex) {}
        return image;
    }

    public static int randomInt(int min, int max) {
        // Both ends are inclusive. randomInt(0, 100) gives one of 101 values.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    // Angle of the vector dX,dY in 256 steps per full turn
    public static int angleOf(int dX, int dY) {
        int r = 0;
        // A zero vector returns 0. Inside an octant, the table index 0 to 32 is the angle. Steep
        // vectors use the swapped ratio, taken from 64, which is a quarter turn.
        if (dX != 0 || dY != 0) {
            int ax = dX >= 0 ? dX : -dX;
            int ay = dY >= 0 ? dY : -dY;
            int m;
            if (ax >= ay) {
                // The ratio is 12-bit fixed point and never above 4096, because the smaller
                // component is divided by the larger.
                m = findTableIndex((ay << 12) / ax);
            } else {
                m = 64 - findTableIndex((ax << 12) / ay);
            }
            if (dX >= 0) {
                r = dY >= 0 ? m : 256 - m;
            } else {
                r = dY >= 0 ? 128 - m : 128 + m;
            }
        }
        return r;
    }

    // Binary search for the tangent table index closest to value
    private static int findTableIndex(int value) {
        int low = 0;
        int high = 32;
        int m = 16;
        int step = 16;
        do {
            step >>= 1;
            if ((Layout.tanTable[m] > value)) {
                high = m;
                m -= step;
            } else {
                low = m;
                m += step;
            }
        } while (step > 0);
        if ((Layout.tanTable[high] - value) < (value - Layout.tanTable[low])) {
            return high;
        }
        return low;
    }

    // amplitude times the cosine of angle, with 256 steps per full turn
    public static int scaledCos(int amplitude, int angle) {
        // Folds the angle into 0..64 by symmetry. The table is 12-bit fixed point, so it needs 65
        // entries and an angle in 0..255. For 100 the table is read at 28 and the result is
        // negated.
        int localAngle = angle;
        if (localAngle >= 128) {
            localAngle = 256 - localAngle;
        }
        if (localAngle > 64) {
            localAngle = 128 - localAngle;
        }
        int r = amplitude * Layout.cosTable[localAngle] >> 12;
        if (angle > 64 && angle < 192) {
            return -r;
        }
        return r;
    }

    // amplitude times the sine of angle, with 256 steps per full turn
    public static int scaledSin(int amplitude, int angle) {
        int localAngle = angle;
        if (localAngle >= 128) {
            localAngle = 256 - localAngle;
        }
        if (localAngle > 64) {
            localAngle = 128 - localAngle;
        }
        int r = amplitude * Layout.sinTable[localAngle] >> 12;
        // Angles above 128 are negative. For 200 the table is read at 56 and the result is
        // negated.
        if (angle <= 128) {
            return r;
        }
        return -r;
    }

    // Parabolic approximation, scaled by 8100, of the sine (type 0) or cosine (type 1) of an angle in degrees
    public static int parabolicSinCos(int type, int degrees) {
        // 8100 is 90 squared, so cosine of 0 degrees and sine of 90 degrees both give 8100.
        // Negative degrees are not wrapped.
        int sign = 1;
        int angle = degrees;
        while (angle > 360) {
            angle -= 360;
        }
        if (angle >= 180) {
            angle -= 180;
            sign = -1;
        }
        if (angle > 90) {
            angle = 180 - angle;
            if (type == 1) {
                sign = -sign;
            }
        }
        if (type == 0) {
            angle = 90 - angle;
        }
        return sign * (8100 - angle * angle);
    }

    /**
     * Approximates the length of the vector dX,dY without a square root
     * @return The approximate distance
     */
    public static int approxHypot(int dX, int dY) {
        int ax = dX >= 0 ? dX : -dX;
        int ay = dY >= 0 ? dY : -dY;
        // Gives max + 3/8 min with shifts. For 30,40 this is 70 - 15 - 7 + 3 = 51, against a true
        // length of 50.
        int min = ax > ay ? ay : ax;
        return ax + ay - (min >> 1) - (min >> 2) + (min >> 3);
    }

    // Checks whether two non-empty rectangles {x1, y1, x2, y2} overlap
    public static boolean rectsOverlap(short[] m1, short[] m2) {
        // A rectangle whose x1 equals x2 never overlaps. Touching edges count as overlapping.
        if (m1[0] != m1[2] && m2[0] != m2[2] && m1[0] <= m2[2] && m1[2] >= m2[0] && m1[1] <= m2[3] && m1[3] >= m2[1]) {
            return true;
        }
        return false;
    }

    // Checks whether two non-empty rectangles {x1, y1, x2, y2} overlap within the given margins
    public static boolean rectsOverlapMargin(short[] m1, short[] m2, int marginX, int marginY) {
        // Each margin is added to both rectangles, so with marginX 5 rectangles 10 pixels apart
        // still overlap.
        if (m1[0] != m1[2] && m2[0] != m2[2] && m1[0] - marginX <= m2[2] + marginX && m1[2] + marginX >= m2[0] - marginX && m1[1] - marginY <= m2[3] + marginY && m1[3] + marginY >= m2[1] - marginY) {
            return true;
        }
        return false;
    }

    /**
     * Transposes a rectangle <var>r</var> by coords <var>x</var>,<var>y</var>
     * @param r the rectangle to transpose
     * @param tx X to transpose
     * @param ty Y to transpose
     */
    public final static void offsetRect(short[] r, int tx, int ty) {
        r[0] += tx;
        r[2] += tx;
        r[1] += ty;
        r[3] += ty;
    }

    /**
     * Fills a rectangle
     * @param x X position of the rectangle
     * @param y Y position of the rectangle
     * @param w Width of the rectangle
     * @param h Height of the rectangle
     */
    public final static void fillRectangle(Graphics g, int x, int y, int w, int h, int color) {
        int[] px = {
            x, x + w, x + w, x
        };
        int[] py = {
            y, y, y + h, y + h
        };
        // DirectGraphics takes an ARGB color, so the alpha byte is applied.
        DirectUtils.getDirectGraphics(g).fillPolygon(px, 0, py, 0, 4, color);
    }

    /**
     * Reads an <var>int</var> from an array of <var>byte</var>s
     * @param arr The array of <var>byte</var>s to read from
     * @param offset The position of the <var>byte</var> in the array
     * @param len The length of what we're going to read, where <tt>1</tt> indicates a <var>byte</var>,
     * <tt>2</tt> indicates a <var>short</var> and <tt>4</tt> an <var>int</var>.
     * @return The value read, sign-extended for one and two bytes
     */
    public final static int readInt(byte arr[], int offset, int len) {
        int ret = 0;
        int shift = 0;
        // The bytes are big-endian, and the mask stops each byte from sign-extending into higher
        // bits. For 0xFF 0xFE with len 2 the result is -2, while len 3 stays unsigned.
        for (int i = len - 1; i >= 0; i--) {
            shift = ((len - i - 1) << 3);
            ret = ret | ((arr[offset + i] << shift) & ((0xFF) << shift));
        }
        switch (len) {
            case (1):
                return (byte) ret;
            case (2):
                return (short) ret;
        }
        return ret;
    }
    private static int scrollOffset = 0;
    private static String lastScrollText = "";

    public final static void drawScrollingText(Graphics g, String text, int x, int y, int w, int h) {
        if (text == null || text == "") {
            return;
        }
        // The scroll state is static and shared by every caller; new text restarts at offset 0.
        if (!lastScrollText.equals(text)) {
            scrollOffset = 0;
            lastScrollText = text;
        }
        g.setClip(x, y, w - 3, h);
        g.drawString(text, x - scrollOffset, y, Graphics.LEFT | Graphics.TOP);
        // Moves 6 pixels per call. Once the text has fully passed, it restarts at -w and re-enters
        // from the right.
        scrollOffset += 6;
        if (scrollOffset > Layout.font.stringWidth(text)) {
            scrollOffset = -w;
        }
        // Resets to the full 240x320 screen, so any clip the caller set is lost.
        g.setClip(0, 0, 240, 320);
    }

    // Draws a bar that fades from backColor towards frontColor, one line at a time
    public final static void drawGradientBar(Graphics g, int[] rect, int backColor, int frontColor, boolean vertical) {
        int bA = (backColor >> 24) & 0xFF;
        int bR = (backColor >> 16) & 0xFF;
        int bG = (backColor >> 8) & 0xFF;
        int bB = (backColor >> 0) & 0xFF;
        int fA = (frontColor >> 24) & 0xFF;
        int fR = (frontColor >> 16) & 0xFF;
        int fG = (frontColor >> 8) & 0xFF;
        int fB = (frontColor >> 0) & 0xFF;

        // Only rect[1] to rect[4] are read. max must be positive.
        int x = rect[1];
        int y = rect[2];
        int w = rect[3];
        int h = rect[4];
        int weight = 1024;
        int max = !vertical ? w : h;
        int ostep = 1024 / max;
        // The weight falls from 1024, which is pure back color. The blend builds on the previous
        // line's color, so the bar shifts toward frontColor faster than linearly. For w = 64 the
        // step is 2.
        int weightStep = (ostep / 6 > 1) ? ostep / 6 : 1;
        for (int i = 0; i < max; i++) {
            bA = (bA * weight) + (fA << 10) - (fA * weight) >> 10;
            bR = (bR * weight) + (fR << 10) - (fR * weight) >> 10;
            bG = (bG * weight) + (fG << 10) - (fG * weight) >> 10;
            bB = (bB * weight) + (fB << 10) - (fB * weight) >> 10;
            int argb = ((bA << 24) & 0xFF000000) | ((bR << 16) & 0xFF0000) | ((bG << 8) & 0xFF00) | ((bB << 0) & 0xFF);
            g.setColor(argb);
            g.fillRect(x, y, vertical ? w : 1, vertical ? 1 : h);
            if (weight > 0) {
                weight -= weightStep;
            }
            if (vertical) {
                y++;
            } else {
                x++;
            }
        }
    }
    

    /**
     * Sets the union of two rectangles as the resultant rectangle
     * @param r1 First rectangle
     * @param r2 Second rectangle
     */
    public static void unionRect(short[] r1, short[] r2) {
        // The result is written into r1; r2 is left unchanged.
        r1[0] = (r1[0] < r2[0] ? r1 : r2)[0];
        r1[1] = (r1[1] < r2[1] ? r1 : r2)[1];
        r1[2] = (r1[2] > r2[2] ? r1 : r2)[2];
        r1[3] = (r1[3] > r2[3] ? r1 : r2)[3];
    }
    

    /**
     * Midpoint circle centred on the graphics origin. Only points with non-negative x and y are
     * drawn, so the caller places it with translate.
     */
    public static void drawCircle(Graphics g, int r, int col) {
        int x = 0;
        int y = r;
        int radiusError = 1 - r;
        g.setColor(col);
        g.drawLine(0, y, 0, y);
        g.drawLine(y, 0, y, 0);
        while (x < y) {
            if (radiusError < 0) {
                radiusError += 2 * x + 3;
                x++;
            } else {
                radiusError += 2 * (x - y) + 5;
                x++;
                y--;
            }
            g.setColor(col);
            g.drawLine(x, y, x, y);
            g.drawLine(y, x, y, x);
            g.drawLine(x, x, y, y);
            g.drawLine(y, y, x, x);
        }
    }


    public final static void drawNumberString(Graphics g, Image digits, String text, int[] rect) {
        // The digit strip holds 14 equal cells: '0' to '9' use cells 0 to 9 and '-' uses cell 13.
        int numw = digits.getWidth() / 14;
        int numh = digits.getHeight();
        int x = rect[1];
        int y = rect[2];

        for (int i = 0; i < text.length(); ++i) {
            int n = 0;
            switch (text.charAt(i)) {
                case '-':
                    n = 13;
                    break;
                default:
                    n = text.charAt(i) - '0';
                    break;
            }
            // The clip exposes one cell, and the strip is shifted so that cell n lands at this
            // character's position.
            g.setClip(x + i * numw, y, numw, numh);
            g.drawImage(digits, x + i * numw - n * numw, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }
}
