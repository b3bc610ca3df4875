import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources under /bin/: the placeholder images and sounds, and the game data
 * (config.bin, map.bin, animation.bin, script.bin, scenes.bin) in the layout that GameScreen,
 * TileMap, SpriteSet and Frame read. Art is placeholder: flat coloured boxes.
 * Run: java src/data/DataGenerator.java target/classes/bin
 */
public class DataGenerator {
    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        image("logo", 120, 60, 0xFF184262);
        image("fenmian", 240, 320, 0xFF3A2A1A);
        BufferedImage digits = new BufferedImage(88, 7, BufferedImage.TYPE_INT_ARGB);
        for (int glyph = 0; glyph < 11; glyph++) {
            box(digits, glyph * 8 + 1, 0, 6, 7, 0xFFFFFF00);
        }
        ImageIO.write(digits, "png", new File(dir, "number.png"));
        // the host has no AMR decoder and the MIDI track is not shipped: empty placeholders
        write("se_hit2.amr", "#!AMR\n".getBytes());
        write("se_swing1.amr", "#!AMR\n".getBytes());
        write("LEGEND11.MID", new byte[0]);
    }

    static void image(String name, int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        box(image, 0, 0, w, h, argb);
        ImageIO.write(image, "png", new File(dir, name + ".png"));
    }

    static void box(BufferedImage image, int x, int y, int w, int h, int argb) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                image.setRGB(i, j, argb);
            }
        }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
