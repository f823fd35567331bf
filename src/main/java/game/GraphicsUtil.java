package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    // DirectGraphics transform values
    public static final int[] transforms = {
        0,
        8192,
        16384,

        90,
        180,
        270
    };

    public final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static String punctuation = ",.?!:;%)";
    private static String digits = "1234567890";

    private static final Random random = new Random();

    /**
     * Returns a random int n, with lowerBound <= n <= upperBound
     */
    public static final int randomInt(int lowerBound, int upperBound) {
        // Inclusive range: randomInt(2, 5) takes the remainder mod 4, giving 2..5.
        return Math.abs(random.nextInt() % ((upperBound - lowerBound) + 1)) + lowerBound;
    }

    /**
     * The fontID argument is ignored; text is always centred horizontally at x with its top at y.
     */
    public static final void drawString(Graphics g, String str, int x, int y, int fontID) {
        if(str == null)
            return;

        g.drawString(str, x, y, Graphics.HCENTER|Graphics.TOP);
    }

    /**
     * Draws a string broken into lines of at most length characters each,
     * starting at point (x,y).
     */
    public static final int drawWrappedString(Graphics g, String str, int x, int y,
            int alignment, int font_width, int length) {
        Vector lines = wrapText(str, font_width, length, "");

        int numLines = lines.size();

        for (int j = 0; j < numLines; j++) {
            String line = (String) lines.elementAt(j);

            int start_x = x;
            int lineLength = line.length() * font_width;

            // Alignment must match these exact flag combinations; any other value is treated as
            // left aligned from x.
            if (alignment == (Graphics.HCENTER|Graphics.TOP))
                start_x = x - lineLength / 2;
            else if (alignment == (Graphics.RIGHT|Graphics.TOP))
                start_x = x - lineLength;

            for (int i = 0; !line.equals("");) {
                String letter;
                if (line.length() > 0) // if any data left ...
                {
                    letter = line.substring(0, 1);           // get top letter
                    line = line.substring(1);                // whats left

                    // Each character is centred in its cell: with font_width 6, the third glyph is
                    // centred at start_x + 15.
                    g.drawString(letter, start_x + i * font_width + font_width/2,
                            y + j * Game.lineHeight,  Graphics.HCENTER|Graphics.TOP);
                    i++;
                }
            }
        }

        return numLines;
    }

    /**
     * Only the identity (0) and 8192 transforms draw; any other value draws nothing. The anchor
     * argument is ignored.
     */
    public static final void drawImageFlipped(Graphics g, Image img, int x, int y,
            int anchor, int transform) {
        if (img == null) {
            return;
        }

        switch (transform) {
            case 0:
                g.drawImage(img, x, y, Graphics.LEFT|Graphics.TOP);
                break;
            case DirectGraphics.FLIP_HORIZONTAL:
                ArrayUtil.directGraphics.drawImage(img, x, y, Graphics.LEFT|Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                break;
        }
    }

    /**
     * Draw image region clipped
     */
    public static final void drawImageClipped(Graphics graphics, Image image,
            int clip_x, int clip_y, int clip_width, int clip_height, int transform_type, int dest_x, int dest_y) {
        if (image == null) {
            return;
        }

        // Clips to the destination rectangle and draws the whole sheet shifted so that only the
        // requested region shows; the clip is reset to the full screen afterwards.
        graphics.setClip(dest_x, dest_y, clip_width, clip_height);

        switch (transform_type) {
            case DirectGraphics.FLIP_HORIZONTAL:
                // mirrored: the region lies on the opposite side of the flipped image
                DirectGraphics iDirectGraphics = DirectUtils.getDirectGraphics(graphics);
                int targetRight = dest_x + clip_width;
                int srcRight = image.getWidth() - clip_x;
                int targetLeft = targetRight - clip_width;
                int srcLeft = srcRight - clip_width;
                // With a 100-wide image, clip_x 10 and clip_width 20, srcLeft is 70, so the
                // mirrored sheet is drawn at dest_x - 70 and its columns 70..90 fall inside the
                // clip.
                iDirectGraphics.drawImage(image, targetLeft - srcLeft, dest_y - clip_y,
                        0,
                        DirectGraphics.FLIP_HORIZONTAL);

                break;

            case 0:
                graphics.drawImage(image, dest_x - clip_x, dest_y - clip_y,
                        0);
                break;

            default:
                break;
        }

        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Returns whether the rect defined by (x,y,w,h) overlap.
     */
    public static final boolean rectsOverlap(int x, int y, int w, int h, int x2,
            int y2, int w2, int h2) {
        // A zero-sized rectangle never overlaps anything. Edges are inclusive, so rectangles that
        // only touch count as overlapping.
        if ((w == 0) || (h == 0) || (w2 == 0) || (h2 == 0)) {
            return false;
        } else {
            return ((y2 + h2 >= y) && (y2 <= y + h) && (x2 + w2 >= x) && (x2 <= x + w));
        }
    }

    public static final boolean rectInside(int x, int y, int w, int h, int block_x,
            int block_y, int block_w, int block_h) {
        if ((w == 0) || (h == 0) || (block_w == 0) || (block_h == 0)) {
            return false;
        } else {
            // Tests all four corners, inclusive of the block's edges; a zero-sized rectangle is
            // never inside.
            return (pointInRect(x, y, block_x, block_y, block_w, block_h)
                    && pointInRect(x + w, y, block_x, block_y, block_w, block_h)
                    && pointInRect(x, y + h, block_x, block_y, block_w, block_h)
                    && pointInRect(x + w, y + h, block_x, block_y, block_w, block_h));
        }
    }

    /**
     * Returns whether the point is in the rect defined by (x,y,w,h)
     */
    public static final boolean pointInRect(int x2, int y2, int x, int y, int w,
            int h) {

        // Inclusive bounds: a point on the right or bottom edge, x + w or y + h, counts as inside.
        return !(x2 < x | x2 > x + w | y2 < y | y2 > y + h);
    }

    public static final int countLines(String str, int len_normal, int desired_length) {
        return wrapText(str, len_normal, desired_length, "").size();
    }

    /**
     * Splits a text into lines of at most desired_length characters
     * for displaying as wrapped text.
     */
    private static Vector wrapText(String text, int xSize, int desired_length,
            String keep_together) {
        Vector lines = new Vector();
        String tempstring = text;
        int begin = 1;
        // For example, 20 characters at 6 pixels each allow lines up to 120 pixels wide.
        int desired_width = desired_length * xSize;
        int this_leg;

        try {
            while (!(tempstring.equals(""))) {
                // break at the next newline unless the text before it is already too wide
                if   ((this_leg = tempstring.indexOf("\n")) > 0)
                    if (tempstring.substring(0, this_leg-1).length() * xSize >= desired_width) this_leg = -1;

                if (this_leg == -1) {
                    int increment = 1;

                    // begin where we left off for speed
                    if (begin > tempstring.length() - 1) {
                        begin = tempstring.length();
                    }

                    this_leg = begin;  // jump ahead
                    // If the starting guess is already too wide, walk backwards; otherwise walk
                    // forwards until the line fits but one more character would not.
                    if  (tempstring.substring(0, this_leg).length() * xSize > desired_width) increment = -1;

                    // check if there is a break at this length or not, if not walk up or down that way
                    if (this_leg < tempstring.length()) {
                        while (!((tempstring.substring(0, this_leg).length() * xSize <= desired_width)   // short enough
                                && (tempstring.substring(0, this_leg + 1).length() * xSize > desired_width)))
                            if ((this_leg = this_leg + increment) == tempstring.length()) {
                                break;
                            }
                    }

                    // don't start the next line with punctuation
                    if (this_leg < tempstring.length()) {
                        // Moves the break left so punctuation stays at the end of the previous
                        // line.
                        while (punctuation.indexOf(tempstring.substring(this_leg, this_leg + 1)) >= 0) {
                            this_leg = this_leg - 1;
                            if (this_leg == 0) break;
                        }
                    }

                    // don't break a line in the middle of a number, unless the number fills the line
                    if (this_leg < tempstring.length()) {
                        int number_leg = this_leg;
                        while (digits.indexOf(tempstring.substring(this_leg, this_leg + 1)) >= 0
                                && digits.indexOf(tempstring.substring(this_leg - 1, this_leg)) >= 0) {
                            this_leg = this_leg - 1;
                            if (this_leg == 0) {
                                this_leg = number_leg;
                                break;
                            }
                        }
                    }

                    // find a keep-together char backwards
                    if (!keep_together.equals("")) {
                        int this_leg_orig = this_leg;

                        if (this_leg < tempstring.length()) {

                            // Backs up to just after a keep-together character; if none is found
                            // before the line start, the width-based break is kept.
                            while (keep_together.indexOf(tempstring.substring(this_leg - 1, this_leg)) == -1) {
                                this_leg = this_leg - 1;
                                if (this_leg == 0) break;
                            }

                            // if there was no keep-together char before reached the start of the line
                            if (this_leg==0) {
                                this_leg = this_leg_orig;
                            }
                        }
                    }
                }

                begin = this_leg;

                // extract the seperated line, and store it for further seperation
                lines.addElement(tempstring.substring(0, this_leg));

                // start the next line
                if (this_leg == tempstring.length()) {
                    tempstring = "";
                } else {
                    tempstring = tempstring.substring(this_leg);

                    // check to see if we started on a carriage return
                    if (tempstring.substring(0, 1).equals("\n")) {
                        tempstring = tempstring.substring(1);
                    }
                }

            }
        } catch (Exception e)  {
            System.out.println(new StringBuffer().append("getSubSection:").append(e).toString());
        }

        return lines;
    }
}
