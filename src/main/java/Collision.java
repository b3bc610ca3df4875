/*
 * Static helpers shared across the game, keeping two pieces of shared state: one Random behind
 * every random draw, and one scroll counter for drawScrollingText. Rectangle tests take short
 * arrays laid out as (left, top, right, bottom) with inclusive edges, and angle helpers use a
 * 256-step circle that angleOf produces and offsetX/offsetY consume. The drawing helpers that clip
 * (drawWrappedText, drawScrollingText) reset the clip to the full screen afterwards. Arrays are
 * serialized with an int length prefix, so each write method must be paired with its read
 * counterpart. RMS records are padded to the requested id on write, and missing stores or ids read
 * back as null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: random numbers, rectangle tests on (left, top, right, bottom),
 * angles in 256 steps (0 = +x, 64 = +y), text and box drawing, and records in RMS.
 */
public final class Collision {
    /**
     * Random.nextInt throws for a bound of zero or less, so random, chance and chanceOf need a
     * positive n or total.
     */
    private static final Random rand = new Random();

    /**
     * One counter for every caller; each drawScrollingText call advances it by 2 pixels.
     */
    private static int scrollTick;

    /** 0..n-1 */
    public static final int random(int n) {
        return rand.nextInt(n);
    }

    /** true with the given percentage */
    public static final boolean chance(int percent) {
        return chanceOf(percent, 100);
    }

    /** true in count of total cases */
    public static final boolean chanceOf(int count, int total) {
        // chanceOf(30, 100) draws 0..99 and is true for 0..29, which is 30 of the 100 values.
        return random(total) < count;
    }

    public static final boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
        // Edges are inclusive, so a point exactly on right or bottom counts as inside.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public static final boolean intersects(short[] a, short[] b) {
        // Inclusive overlap: boxes that only touch (a right == b left) count as intersecting.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** moves a box relative to an actor to map coordinates */
    public static final void offsetRect(short[] rect, int x, int y) {
        // Shifts the caller's array in place; the compound assignments narrow back to short
        // without a cast.
        rect[0] += x;
        rect[1] += y;
        rect[2] += x;
        rect[3] += y;
    }

    /** angle of the vector in 256 steps, 0 = +x, 64 = +y */
    public static final int angleOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // Linear ratio within an octant, 0..32 up to the diagonal: dx=10, dy=5 gives 5*32/10 = 16;
        // dx=5, dy=10 gives 64 - 16 = 48.
        int a = ax >= ay ? ay * 32 / ax : 64 - ax * 32 / ay;
        // Mirrors into the other quadrants: (-10, 5) gives 128-16 = 112, (-10, -5) gives 144, and
        // (10, -5) gives 256-16 = 240.
        if (dx < 0) {
            a = dy < 0 ? 128 + a : 128 - a;
        } else if (dy < 0) {
            a = 256 - a;
        }
        // The mask folds 256 back to 0, e.g. dx=100, dy=-1 gives a = 0, then 256.
        return a & 0xFF;
    }

    public static final int offsetX(int length, int angle) {
        // angle*PI/128 turns 256 steps into radians; adding 0.5 before floor rounds to nearest, so
        // offsetX(10, 64) is 0 and offsetY(10, 64) is 10.
        return (int) Math.floor(length * Math.cos(angle * Math.PI / 128) + 0.5);
    }

    public static final int offsetY(int length, int angle) {
        return (int) Math.floor(length * Math.sin(angle * Math.PI / 128) + 0.5);
    }

    public static final int distance(int dx, int dy) {
        // Truncated toward zero: (3, 4) gives 5, (1, 1) gives 1.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** plain text; style 0 is the only one the game uses */
    public static final void drawText(Graphics g, String text, int x, int y, int style, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /** text in color with an outline in borderColor */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color, int borderColor) {
        // Four copies shifted one pixel each way in borderColor, then the text on top; the colour
        // stays set to color afterwards.
        g.setColor(borderColor);
        drawText(g, text, x - 1, y, 0, anchor);
        drawText(g, text, x + 1, y, 0, anchor);
        drawText(g, text, x, y - 1, 0, anchor);
        drawText(g, text, x, y + 1, 0, anchor);
        g.setColor(color);
        drawText(g, text, x, y, 0, anchor);
    }

    /** digits and '-' from the number image (glyphs "0123456789-" side by side) in box {_, x, y, width, height} */
    public static final void drawImageText(Graphics g, Image digits, String text, int[] box) {
        if (digits == null || text.length() == 0) {
            return;
        }
        // Each character gets an equal slot of the box width, e.g. width 40 for "123" gives
        // 13-pixel slots; an 88-pixel image gives 8-pixel glyphs. Characters outside the set are
        // skipped but keep their slot.
        int w = box[3] / text.length(), glyphWidth = digits.getWidth() / 11;
        for (int i = 0; i < text.length(); i++) {
            int glyph = "0123456789-".indexOf(text.charAt(i));
            if (glyph >= 0) {
                g.drawRegion(digits, glyph * glyphWidth, 0, glyphWidth, box[4], 0, box[1] + i * w, box[2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** text with '&' as line break, wrapped to box {_, x, y, width, height} from y on; returns the text height */
    public static final int drawWrappedText(Graphics g, String text, int y, int[] box, int anchor) {
        // With HCENTER the anchor x is the middle of the box, otherwise its left edge.
        int x = (anchor & Graphics.HCENTER) != 0 ? box[1] + box[3] / 2 : box[1];
        int top = y;
        g.setClip(box[1], box[2], box[3], box[4]);
        int start = 0;
        // The <= lets a trailing '&' or an empty text still draw one last empty line, so empty
        // text returns one font height.
        while (start <= text.length()) {
            int end = text.indexOf('&', start);
            if (end < 0) {
                end = text.length();
            }
            int lineEnd = start;
            // Grows the line one character at a time while the substring still fits the box width.
            while (lineEnd < end && g.getFont().substringWidth(text, start, lineEnd + 1 - start) <= box[3]) {
                lineEnd++;
            }
            // If not even one character fits, one is taken anyway so the loop always advances.
            if (lineEnd == start && lineEnd < end) {
                lineEnd++;
            }
            g.drawSubstring(text, start, lineEnd - start, x, y, anchor);
            y += g.getFont().getHeight();
            // A wrapped line continues at the character that did not fit; at an '&' the break is
            // skipped with end + 1, and at the text end that index passes length and ends the
            // loop.
            start = lineEnd < end ? lineEnd : end + 1;
        }
        g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        return y - top;
    }

    /** one line that scrolls to the left inside the given area */
    public static final void drawScrollingText(Graphics g, String text, int x, int y, int width, int height) {
        int textWidth = g.getFont().stringWidth(text);
        // The cycle is textWidth + width pixels: the text enters at the right edge and has fully
        // left on the left edge by then, e.g. 100 + 60 = 160 pixels, or 80 calls.
        scrollTick = (scrollTick + 2) % (textWidth + width);
        g.setClip(x, y, width, height);
        g.drawString(text, x + width - scrollTick, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
    }

    /** box {_, x, y, width, height} with a border, filled when fill is set */
    public static final void drawBox(Graphics g, int[] box, int borderColor, int fillColor, boolean fill) {
        if (fill) {
            g.setColor(fillColor);
            g.fillRect(box[1], box[2], box[3], box[4]);
        }
        g.setColor(borderColor);
        // drawRect covers width+1 pixels, so width-1 keeps the outline inside the box.
        g.drawRect(box[1], box[2], box[3] - 1, box[4] - 1);
    }

    /** rectangle in an ARGB colour */
    public static final void fillAlphaRect(Graphics g, int x, int y, int width, int height, int argb) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // A fresh width*height pixel array each call; createRGBImage with processAlpha true keeps
        // the alpha channel.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** /bin/name.png, or null when it can't be read */
    public static final Image loadImage(String name, boolean mutable) {
        // Any exception, including a missing resource, is printed and gives null, so callers must
        // check for null.
        try {
            Image image = Image.createImage("/bin/" + name + ".png");
            return mutable ? Image.createImage(image) : image;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static final String padNumber(int value, int radix, int width, char pad) {
        // padNumber(255, 16, 4, '0') gives "ff" and then "00ff".
        String text = Integer.toString(value, radix);
        while (text.length() < width) {
            text = pad + text;
        }
        return text;
    }

    /** signed big-endian number of size bytes */
    public static final int readNumber(byte[] data, int pos, int size) {
        // The first byte is sign-extended and the rest are unsigned: {0xFF, 0xFE} with size 2
        // gives -1<<8 | 0xFE = -2.
        int value = data[pos];
        for (int i = 1; i < size; i++) {
            value = (value << 8) | (data[pos + i] & 0xFF);
        }
        return value;
    }

    public static final void swap(short[] values, int i, int j) {
        short value = values[i];
        values[i] = values[j];
        values[j] = value;
    }

    public static final void writeShorts(short[] values, DataOutputStream out) throws Exception {
        // The int length prefix is what readShorts reads back to size its array; the other
        // write/read pairs use the same layout.
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    public static final short[] readShorts(DataInputStream in) throws Exception {
        short[] values = new short[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static final void writeInts(int[] values, DataOutputStream out) throws Exception {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static final int[] readInts(DataInputStream in) throws Exception {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static final void writeStrings(String[] values, DataOutputStream out) throws Exception {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeUTF(values[i]);
        }
    }

    public static final String[] readStrings(DataInputStream in) throws Exception {
        String[] values = new String[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readUTF();
        }
        return values;
    }

    /** stores data as record id (from 1) of the record store */
    public static final boolean writeRecord(String store, int id, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // RMS ids start at 1; empty records are added until id exists, so setRecord finds it.
            // Failures throw, so the result is true whenever the method returns.
            while (rs.getNumRecords() < id) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
            return true;
        } finally {
            // Closes the store even when setRecord throws.
            rs.closeRecordStore();
        }
    }

    /** record id of the record store, or null when there is none */
    public static final byte[] readRecord(String store, int id) throws Exception {
        // Checking the list first avoids opening a store that does not exist, so a missing store
        // gives null.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(store)) {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                try {
                    // An id beyond the record count gives null; ids are expected to run from 1
                    // with no gaps, as writeRecord makes them.
                    return rs.getNumRecords() < id ? null : rs.getRecord(id);
                } finally {
                    rs.closeRecordStore();
                }
            }
        }
        return null;
    }
}
