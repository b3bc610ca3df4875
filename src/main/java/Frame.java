import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image strip: cells of flat coloured boxes, read from the game data and
 * drawn with the transform indices of GameScreen.rotations.
 * Stream layout: byte cell count, then per cell byte width, byte height, int ARGB colour.
 */
public final class Frame {
    /** MIDP transforms for the indices of GameScreen.rotations */
    private static final int[] transforms = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
        Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270
    };

    private byte[] widths;
    private byte[] heights;
    private int[] colors;
    private Image[] images;

    /**
     * The count is read unsigned, so 0..255 cells.
     */
    public static final Frame load(DataInputStream stream) throws Exception {
        Frame frame = new Frame();
        int count = stream.readByte() & 0xFF;
        frame.widths = new byte[count];
        frame.heights = new byte[count];
        frame.colors = new int[count];
        for (int i = 0; i < count; i++) {
            frame.widths[i] = stream.readByte();
            frame.heights[i] = stream.readByte();
            frame.colors[i] = stream.readInt();
        }
        return frame;
    }

    /** Builds the cell images; with alpha the transparent parts stay transparent. */
    public final void prepare(boolean alpha) {
        // draw needs this first, and again after release drops the images.
        images = new Image[colors.length];
        for (int i = 0; i < colors.length; i++) {
            int[] pixels = new int[getWidth(i) * getHeight(i)];
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = colors[i];
            }
            // Without alpha the colour's alpha byte is ignored and the cells are opaque.
            images[i] = Image.createRGBImage(pixels, getWidth(i), getHeight(i), alpha);
        }
    }

    public final void draw(Graphics g, int index, int x, int y, int anchor, int transform) {
        // transform is an index 0..7 into transforms, not a Sprite constant.
        g.drawRegion(images[index], 0, 0, getWidth(index), getHeight(index), transforms[transform], x, y, anchor);
    }

    public final int getWidth(int index) {
        // Stored signed; the mask reads byte -56 as 200.
        return widths[index] & 0xFF;
    }

    public final int getHeight(int index) {
        return heights[index] & 0xFF;
    }

    public final void release() {
        images = null;
    }
}
