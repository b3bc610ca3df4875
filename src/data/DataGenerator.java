import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources under /bin/: the placeholder images and sounds, and the game data
 * (config.bin, map.bin, animation.bin, script.bin, scenes.bin) in the layout that GameScreen,
 * TileMap, SpriteSet and Frame read. Art is placeholder: flat coloured boxes.
 * Run: java src/data/DataGenerator.java target/classes/bin
 */
public class DataGenerator {
    static final int LEVELS = 8, TILE = 24, MAP_W = 30, MAP_H = 30;

    /** per object class 0..26 of Actor.createActor: animation set, layer, flags
     * (1 hit by the hero, 2 monster, 4 boss, 0x10 system object, 0x20 hero) */
    static final int[][] CLASSES = {
        {0, 0, 0x10}, {0, 0, 0}, {4, 2, 3}, {1, 2, 0x20}, {1, 2, 0x20},
        {2, 2, 3}, {2, 2, 3}, {2, 2, 3}, {3, 2, 3}, {3, 2, 3},
        {3, 2, 3}, {2, 2, 3}, {2, 2, 3}, {2, 2, 3}, {5, 2, 5},
        {6, 1, 0}, {7, 2, 3}, {8, 2, 3}, {9, 2, 3}, {10, 1, 0},
        {11, 2, 3}, {12, 2, 3}, {13, 2, 0}, {14, 1, 0}, {10, 1, 0},
        {15, 1, 0}, {16, 2, 5}};
    /** the animation sets 2..16 (one a class): colour, mask of the actions that are bullets */
    static final int[][] SETS = {
        {0xFFC03030, 0}, {0xFFE07020, 0xF << 24}, {0xFF30A0A0, 0}, {0xFF8030C0, 1 << 16}, {0xFF808080, 0},
        {0xFFA06040, 1 << 13}, {0xFF40C040, 0}, {0xFFE0E0E0, 1 << 4}, {0xFFFF60FF, 0}, {0xFF2060FF, 7 << 12},
        {0xFF606020, 0}, {0xFF204020, 0}, {0xFFFFA0A0, 0}, {0xFFA0A0FF, 0}, {0xFF600000, 0}};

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
        writeConfig();
        writeMaps();
        writeAnimations();
        writeScripts();
    }

    /** config.bin: levels, scene offsets, animation sets and their use per level, object classes */
    static void writeConfig() throws IOException {
        Out out = new Out();
        out.writeByte(LEVELS);
        byte[] scenes = scenes();
        write("scenes.bin", scenes);
        for (int level = 0; level <= LEVELS; level++) {
            out.writeInt(sceneOffsets[level]);
        }
        out.writeByte(2 + SETS.length);
        for (int level = 0; level < LEVELS; level++) {
            out.writeLong(-1L << (64 - 2 - SETS.length)); // every set in every level
            out.writeLong(0);
        }
        out.writeByte(CLASSES.length);
        for (int[] c : CLASSES) {
            out.writeByte(c[0]);
            out.writeByte(c[1]);
            out.writeByte(c[2]);
        }
        write("config.bin", out.bytes());
    }

    /** a DataOutputStream into memory */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /** an offset table (byte or short count, then count + 1 int offsets from its end) and the parts after it */
    static byte[] table(boolean shortCount, List<byte[]> parts) throws IOException {
        Out out = new Out();
        if (shortCount) {
            out.writeShort(parts.size());
        } else {
            out.writeByte(parts.size());
        }
        int offset = 0;
        out.writeInt(0);
        for (byte[] part : parts) {
            out.writeInt(offset += part.length);
        }
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.bytes();
    }

    /** a Frame: cells of flat coloured boxes {width, height, ARGB} */
    static void frame(Out out, int[]... cells) throws IOException {
        out.writeByte(cells.length);
        for (int[] cell : cells) {
            out.writeByte(cell[0]);
            out.writeByte(cell[1]);
            out.writeInt(cell[2]);
        }
    }

    /** map.bin: one map a level; floor tiles, obstacles in the build layer, blocked cells in the data layer */
    static void writeMaps() throws IOException {
        List<byte[]> maps = new ArrayList<>();
        for (int level = 0; level < LEVELS; level++) {
            Out map = new Out();
            map.writeByte(MAP_W);
            map.writeByte(MAP_H);
            map.writeByte(TILE);
            map.writeByte(TILE);
            map.writeByte(0);
            map.writeByte(0);
            byte[] tiles = new byte[MAP_W * MAP_H], build = new byte[MAP_W * MAP_H], data = new byte[MAP_W * MAP_H];
            for (int y = 0; y < MAP_H; y++) {
                for (int x = 0; x < MAP_W; x++) {
                    int i = y * MAP_W + x;
                    boolean wall = x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1;
                    tiles[i] = (byte) (wall ? 2 : (x / 3 + y / 3 + level) % 2);
                    data[i] = (byte) (wall ? 1 : 0);
                    build[i] = -1;
                }
            }
            for (int[] obstacle : OBSTACLES) {
                build[obstacle[1] * MAP_W + obstacle[0]] = (byte) obstacle[2];
            }
            map.write(tiles);
            map.write(build);
            map.write(data);
            maps.add(map.bytes());
        }
        Out tileSet = new Out();
        tileSet.writeByte(1);
        frame(tileSet, new int[] {TILE, TILE, 0xFF4C8C3C}, new int[] {TILE, TILE, 0xFF5A9A46}, new int[] {TILE, TILE, 0xFF505050});
        tileSet.writeByte(3);
        tileSet.write(new byte[] {0, 0, 0, 1, 0, 2}); // groups: (frame, cell)
        tileSet.writeByte(3);
        tileSet.write(new byte[] {0, 0, 1, 0, 2, 0}); // tiles: (group, transform)
        Out spriteSet = new Out();
        spriteSet.writeByte(1);
        frame(spriteSet, new int[] {TILE, TILE, 0xFF8A7A6A}, new int[] {20, 40, 0xFF2A5A20}, new int[] {TILE, TILE, 0xFF6A4A2A});
        spriteSet.writeByte(3);
        spriteSet.write(new byte[] {0, 0, 0, 1, 0, 2}); // entries: (frame, cell)
        spriteSet.writeByte(3);
        spriteSet.write(new byte[] {1, 0, 0, 0, 0}); // rock: one entry, transform, dx, dy
        spriteSet.write(new byte[] {1, 1, 0, 2, -16}); // tree
        spriteSet.write(new byte[] {1, 2, 0, 0, 0}); // gate
        // map.bin: a table of three sections, each a table: the maps, the tile sets, the sprite sets
        write("map.bin", table(false, List.of(table(false, maps), table(false, List.of(tileSet.bytes())),
            table(false, List.of(spriteSet.bytes())))));
    }

    /** obstacles: tile x, tile y, sprite group (0 rock, 1 tree, 2 gate) */
    static final int[][] OBSTACLES = {
        {8, 4, 0}, {8, 5, 0}, {8, 6, 0}, {14, 12, 1}, {15, 12, 1}, {16, 12, 1}, {4, 16, 0}, {5, 16, 0},
        {20, 6, 1}, {21, 20, 0}, {22, 20, 0}, {10, 24, 1}, {11, 24, 1}, {24, 14, 0}, {24, 15, 0}};

    /**
     * A SpriteSet in the layout SpriteSet.load reads: one Frame of cells, points (frame, cell), composed images
     * (rows: paint box, collision box, cells), and actions of frames (row, duration, flags). Flag nibbles, high to
     * low: hit, step width, hold, anchor.
     */
    static final class Anim {
        final List<int[]> cells = new ArrayList<>(), boxes = new ArrayList<>(), rows = new ArrayList<>();
        final List<int[][]> actions = new ArrayList<>();

        int cell(int w, int h, int argb) {
            cells.add(new int[] {w, h, argb});
            return cells.size() - 1;
        }

        int box(int left, int top, int right, int bottom) {
            boxes.add(new int[] {left, top, right, bottom});
            return boxes.size() - 1;
        }

        /** paint box, collision box, then per cell: cell, x offset, y offset */
        int row(int... spec) {
            rows.add(spec);
            return rows.size() - 1;
        }

        /** frames of {row, duration, flags} */
        void action(int[]... frames) {
            actions.add(frames);
        }

        /** count frames of the row, the middle one with flags; the first lasts a tick, as the classes that
         * end an action when its frame is 0 again need */
        void action(int row, int count, int duration, int flags) {
            int[][] frames = new int[count][];
            for (int i = 0; i < count; i++) {
                frames[i] = new int[] {row, i == 0 ? 1 : duration, i == count / 2 ? flags : 0};
            }
            action(frames);
        }

        byte[] bytes() throws IOException {
            Out out = new Out();
            out.writeByte(1);
            frame(out, cells.toArray(new int[0][]));
            out.writeShort(cells.size());
            for (int i = 0; i < cells.size(); i++) {
                out.writeShort(i);
            }
            out.writeShort(rows.size());
            for (int[] row : rows) {
                out.writeByte(row[0]);
                out.writeByte(row[1]);
            }
            int cellCount = 0;
            for (int[] row : rows) {
                out.writeByte((row.length - 2) / 3);
            }
            for (int[] row : rows) {
                out.writeShort(cellCount);
                cellCount += (row.length - 2) / 3;
            }
            out.writeShort(cellCount);
            out.writeShort(cellCount);
            for (int[] row : rows) {
                for (int i = 2; i < row.length; i += 3) {
                    out.writeInt(row[i] << 18 | (row[i + 1] & 511) << 9 | (row[i + 2] & 511));
                }
            }
            out.writeShort(actions.size());
            out.write(new byte[actions.size()]);
            int entries = 0;
            for (int[][] action : actions) {
                out.writeByte(action.length);
            }
            for (int[][] action : actions) {
                out.writeShort(entries * 2);
                entries += action.length;
            }
            out.writeShort(entries * 2);
            out.writeShort(entries);
            for (int[][] action : actions) {
                for (int[] frame : action) {
                    out.writeShort(frame[1] << 10 | frame[0]);
                    out.writeShort(frame[2]);
                }
            }
            out.writeShort(boxes.size());
            out.writeShort(boxes.size());
            for (int table = 0; table < 2; table++) {
                for (int[] box : boxes) {
                    for (int v : box) {
                        out.writeShort(v);
                    }
                }
            }
            out.writeShort(0);
            return out.bytes();
        }
    }

    static final int HIT = 0x1000, STEP = 0x100;

    /** animation.bin: set 0 public (portraits 0..10, items 11..15), set 1 the hero, sets 2.. the other classes */
    static void writeAnimations() throws IOException {
        List<byte[]> sets = new ArrayList<>();
        Anim pub = new Anim();
        int portrait = pub.box(-20, -40, 20, 0), item = pub.box(-8, -16, 8, 0);
        for (int i = 0; i < 16; i++) {
            int color = 0xFF000000 | (i * 0x3B5F17 + 0x406080) & 0xFFFFFF;
            int cell = i < 11 ? pub.cell(40, 40, color) : pub.cell(16, 16, color);
            pub.action(new int[] {i < 11 ? pub.row(portrait, portrait, cell, -20, -40) : pub.row(item, item, cell, -8, -16), 1, 0});
        }
        sets.add(pub.bytes());
        sets.add(hero().bytes());
        for (int[] set : SETS) {
            sets.add(actorSet(set[0], set[1]).bytes());
        }
        write("animation.bin", table(true, sets));
    }

    /** rows of a body facing left, up and down: the body with a mark on its front */
    static int[] bodies(Anim a, int body, int paint, int hit) {
        int mark = a.cell(6, 6, 0xFF000000);
        return new int[] {a.row(paint, hit, body, -10, -28, mark, -10, -20),
            a.row(paint, hit, body, -10, -28, mark, -3, -28), a.row(paint, hit, body, -10, -28, mark, -3, -6)};
    }

    /** the 28 actions every other class takes from (frame tables and bullets): three frames each,
     * the middle one hits and steps; the actions in the bullet mask are small boxes */
    static Anim actorSet(int color, int bullets) {
        Anim a = new Anim();
        int[] facing = bodies(a, a.cell(20, 30, color), a.box(-10, -28, 10, 2), a.box(-30, -40, 30, 20));
        int bullet = a.row(a.box(-4, -4, 4, 4), a.box(-4, -4, 4, 4), a.cell(8, 8, 0xFFFFE040), -4, -4);
        for (int i = 0; i < 28; i++) {
            boolean isBullet = (bullets >> i & 1) != 0;
            a.action(isBullet ? bullet : facing[i % 3], isBullet ? 2 : 3, 2, HIT | 2 * STEP);
        }
        return a;
    }

    /** the hero's 44 actions (Hero.frameTable, its bullets 25..38, the effects 39..43) */
    static Anim hero() {
        Anim a = new Anim();
        int paint = a.box(-10, -28, 10, 2);
        int body = a.cell(20, 30, 0xFF3050E0), sword = a.cell(16, 4, 0xFFF0F0F0), swordUp = a.cell(4, 16, 0xFFF0F0F0);
        int[] idle = bodies(a, body, paint, paint);
        int left = a.box(-34, -24, -4, 0), up = a.box(-12, -52, 12, -20), down = a.box(-12, -4, 12, 24);
        int[] attack = {a.row(left, left, body, -10, -28, sword, -26, -16),
            a.row(up, up, body, -10, -28, swordUp, -2, -44), a.row(down, down, body, -10, -28, swordUp, -2, 2)};
        int around = a.box(-40, -50, 40, 30), small = a.box(-4, -4, 4, 4), blast = a.box(-12, -12, 12, 12);
        int whirl = a.row(around, around, a.cell(44, 44, 0x80F0F0F0), -22, -36, body, -10, -28);
        int bullet = a.row(small, small, a.cell(8, 8, 0xFF80FFFF), -4, -4);
        int effect = a.row(blast, blast, a.cell(24, 24, 0x80FFFF80), -12, -12);
        for (int d = 0; d < 3; d++) a.action(idle[d], 1, 4, 0);            // 0..2 idle
        for (int d = 0; d < 3; d++) a.action(idle[d], 2, 2, 0);            // 3..5 walk
        for (int d = 0; d < 3; d++) a.action(attack[d], 3, 2, HIT | STEP); // 6..8 attack
        for (int d = 0; d < 3; d++) a.action(idle[d], 2, 2, 3 * STEP);     // 9..11 hurt
        for (int d = 0; d < 3; d++) a.action(attack[d], 3, 2, HIT | STEP); // 12..14 second attack
        for (int d = 0; d < 3; d++) a.action(idle[d], 3, 3, 0);            // 15..17 dying
        for (int d = 0; d < 3; d++) {                                       // 18..20 skill 1: dash
            a.action(new int[] {attack[d], 1, 0}, new int[] {attack[d], 1, HIT | 6 * STEP},
                new int[] {attack[d], 1, HIT | 6 * STEP}, new int[] {attack[d], 2, 0});
        }
        a.action(whirl, 3, 2, HIT);                                         // 21 skill 3: whirl
        for (int d = 0; d < 3; d++) a.action(attack[d], 3, 2, HIT);        // 22..24 skill 7
        for (int i = 25; i < 39; i++) a.action(i == 29 ? effect : bullet, 2, 2, 0); // bullets, 29 the blast
        for (int i = 39; i < 44; i++) a.action(effect, 2, 2, 0);            // 39..43 effects
        return a;
    }

    static final int[] sceneOffsets = new int[LEVELS + 1];

    /** scenes.bin: per level a header, the actors' offsets, then each actor's data (shorts) */
    static byte[] scenes() throws IOException {
        Out out = new Out();
        for (int level = 0; level < LEVELS; level++) {
            sceneOffsets[level] = out.size();
            List<short[]> actors = actors(level);
            out.writeShort(level);
            out.writeInt(0);
            out.writeShort(0);
            out.writeShort(actors.size());
            int offset = 0;
            out.writeInt(0);
            for (short[] actor : actors) {
                out.writeInt(offset += actor.length * 2);
            }
            for (int id = 0; id < actors.size(); id++) {
                actors.get(id)[1] = (short) id;
                for (short v : actors.get(id)) {
                    out.writeShort(v);
                }
            }
        }
        sceneOffsets[LEVELS] = out.size();
        return out.bytes();
    }

    /**
     * An actor's data: class, id, flags, -, layer, script, animation set, action, x, y, bounds (left, top, right,
     * bottom), direction (0 left, 1 right, 2 up, 3 down), then the parameters its class's initState reads from
     * data[15]; data[23] of a monster is the actor whose life lets it respawn (-1 never).
     */
    static short[] actor(int cls, int tileX, int tileY, int dir, int script, int... params) {
        short[] data = new short[Math.max(24, 15 + params.length)];
        int x = tileX * TILE + TILE / 2, y = tileY * TILE + TILE / 2;
        short[] head = {(short) cls, 0, (short) (cls == 3 ? 1 : 0), 0, (short) CLASSES[cls][1], (short) script,
            (short) CLASSES[cls][0], 0, (short) x, (short) y, (short) (x - 12), (short) (y - 30), (short) (x + 12),
            (short) (y + 4), (short) dir};
        System.arraycopy(head, 0, data, 0, head.length);
        data[23] = -1;
        for (int i = 0; i < params.length; i++) {
            data[15 + i] = (short) params[i];
        }
        return data;
    }

    /** the actor's bounds as a region of tiles (system objects' and hidden enemies' trigger regions) */
    static short[] region(short[] data, int tileX, int tileY, int tilesW, int tilesH) {
        data[10] = (short) (tileX * TILE);
        data[11] = (short) (tileY * TILE);
        data[12] = (short) ((tileX + tilesW) * TILE);
        data[13] = (short) ((tileY + tilesH) * TILE);
        return data;
    }

    /** a level's actors; actor 0 is the hero (class 3: level, speed) */
    static List<short[]> actors(int level) {
        List<short[]> actors = new ArrayList<>();
        actors.add(actor(3, 3, 3, 3, -1, 1, 4));
        // WalkerActor and EnemyChaser: attack pause (s), level, speed, attack width, attack reach, watch width,
        // watch height, energy, respawn
        actors.add(actor(5, 12, 6, 0, level == 0 ? 2 : -1, 1, 1 + level, 2, 40, 36, 160, 160, 5, -1));
        actors.add(actor(6, 6, 11, 3, -1, 1, 1 + level, 2, 40, 36, 120, 120, 5, 0));
        actors.add(region(actor(0, 26, 26, 0, 0), 25, 25, 4, 4)); // the exit: common script 0 clears the level
        // Talker, General, Soldier, ShooterAi, ChaserAi: attack width, attack reach, watch width, watch height,
        // health, attack, defence, attack rate, speed
        switch (level) {
            case 0:
                actors.add(actor(22, 6, 3, 3, 1)); // the elder, level script 0
                actors.add(region(actor(0, 16, 3, 0, 3), 15, 2, 3, 3)); // the way beyond the gate, level script 2
                actors.add(actor(8, 18, 9, 0, -1, 2, 1, 2, 40, 36, 140, 140, 5, -1));
                break;
            case 1:
                actors.add(actor(2, 12, 9, 0, -1, 40, 36, 140, 140, 60, 10, 3, 5, 2));
                actors.add(actor(7, 10, 14, 1, -1, 1, 2, 2, 40, 36, 140, 140, 5, -1));
                actors.add(actor(9, 16, 6, 0, -1, 2, 2, 2, 40, 36, 140, 140, 5, -1));
                break;
            case 2:
                actors.add(actor(14, 12, 10, 0, -1, 40, 36, 140, 140, 200, 20, 8, 5, 2));
                actors.add(actor(15, 18, 3, 3, -1, 2, 10, 96)); // Guard: speed, attack, way
                actors.add(actor(11, 6, 18, 1, -1, 1, 3, 2, 40, 36, 140, 140, 5, -1));
                break;
            case 3:
                actors.add(actor(16, 12, 9, 0, -1, 40, 36, 140, 140, 80, 12, 4, 5, 2));
                actors.add(actor(17, 8, 12, 3, -1, 30, 1, 0, 0, 0, 0, 0, 0, 0)); // Slime: health, defence; respawns
                actors.add(actor(12, 18, 18, 0, -1, 1, 4, 2, 40, 36, 140, 140, 5, -1));
                break;
            case 4:
                actors.add(actor(18, 12, 9, 0, -1, 50, 10, 3)); // Skeleton: health, attack, defence
                actors.add(region(actor(19, 16, 20, 3, -1), 14, 18, 5, 5)); // appears when the hero enters
                actors.add(actor(10, 18, 16, 0, -1, 1, 5, 2, 40, 36, 140, 140, 5, -1));
                break;
            case 5:
                actors.add(actor(20, 12, 9, 0, -1, 40, 36, 140, 140, 60, 10, 3, 5, 2));
                actors.add(actor(21, 8, 10, 3, -1, 40, 2)); // GuardEnemy: health, defence
                actors.add(actor(13, 18, 18, 0, -1, 1, 6, 2, 40, 36, 140, 140, 5, -1));
                break;
            case 6:
                actors.add(actor(23, 12, 9, 3, -1, 10, 2, 100, 100)); // ChaserActor: attack, pause (s), watch w, h
                actors.add(actor(25, 3, 20, 1, -1, 6, 10, 120)); // Arrow: speed, attack, range
                actors.add(region(actor(24, 16, 20, 3, -1), 14, 18, 5, 5));
                break;
            default:
                actors.add(actor(26, 12, 9, 0, -1, 40, 36, 140, 140, 200, 18, 8, 5, 2));
                actors.add(actor(22, 6, 6, 3, -1));
                break;
        }
        if (level > 0) {
            actors.add(region(actor(0, 3, 3, 0, 1), 2, 2, 4, 4)); // the greeting, level script 0
        }
        return actors;
    }

    /** argument sizes of the conditions and the conducts, as GameScreen reads them */
    static final int[][] CONDITION_ARGS = {{}, {}, {}, {}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2}};
    static final int[][] CONDUCT_ARGS = {{1, 1, 1}, {2, 2, 2, 1}, {1, 2, 2, 1}, {2, 2, 2, 1}, {2}, {2, 1},
        {2, 2, 1}, {1, 2, 2}, {1, 2, 2}, {1, 2, 2}, {1, 2}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1}, {1}, {2, 2}, {2, 2}};

    /** ids and arguments, each argument in its size */
    static byte[] units(int[][] sizes, int[][] units) throws IOException {
        Out out = new Out();
        for (int[] unit : units) {
            out.writeByte(unit[0]);
            for (int i = 1; i < unit.length; i++) {
                if (sizes[unit[0]][i - 1] == 1) {
                    out.writeByte(unit[i]);
                } else {
                    out.writeShort(unit[i]);
                }
            }
        }
        return out.bytes();
    }

    /** a sub script: precondition (0 near, 1 near and 5, 2 defeated, 3 plain), conditions, then conducts */
    static byte[][] sub(int precondition, int[][] conditions, int[]... conducts) throws IOException {
        byte[] c = units(CONDITION_ARGS, conditions), d = units(CONDUCT_ARGS, conducts);
        Out condition = new Out(), conduct = new Out();
        condition.writeInt(c.length);
        condition.writeByte(precondition);
        condition.writeByte(conditions.length);
        condition.write(c);
        conduct.writeInt(d.length);
        conduct.writeByte(conducts.length);
        conduct.write(d);
        return new byte[][] {condition.bytes(), conduct.bytes()};
    }

    /** a script set: scripts of sub scripts */
    static byte[] scriptSet(byte[][]... scripts) throws IOException {
        Out out = new Out();
        out.writeShort(scripts.length);
        for (byte[][] script : scripts) {
            out.writeShort(script.length / 2);
            for (int part = 0; part < 2; part++) {
                for (int i = part; i < script.length; i += 2) {
                    out.write(script[i]);
                }
            }
        }
        return out.bytes();
    }

    static byte[][] script(byte[][]... subs) {
        byte[][] script = new byte[subs.length * 2][];
        for (int i = 0; i < subs.length; i++) {
            script[2 * i] = subs[i][0];
            script[2 * i + 1] = subs[i][1];
        }
        return script;
    }

    static byte[] textSet(String... texts) throws IOException {
        Out out = new Out();
        out.writeShort(texts.length);
        for (String text : texts) {
            out.writeUTF(text);
        }
        return out.bytes();
    }

    // comparisons: 0 >, 1 >=, 2 ==, 3 <=, 4 <, 5 !=
    static final int GT = 0, GE = 1, EQ = 2, LE = 3, LT = 4, NE = 5;

    /** script.bin: script sets (common, then one a level), then text sets likewise */
    static void writeScripts() throws IOException {
        List<byte[]> scripts = new ArrayList<>(), texts = new ArrayList<>();
        // common script 0, the exit of every level: a pop-up, then the level is cleared
        scripts.add(scriptSet(script(sub(0, new int[][] {{4, 19, GT, -1}}, new int[] {10, 1, 0}, new int[] {14, 16}))));
        texts.add(textSet("[left=0=0]前方就是出口了！"));
        // level 1: the elder (script 1), the defeated watchman (script 2), the way beyond the gate (script 3)
        scripts.add(scriptSet(
            script(sub(1, new int[][] {{4, 0, EQ, 0}}, new int[] {0, 0, 0, 0}, new int[] {14, 12},
                    new int[] {10, 0, 0}, new int[] {10, 2, 1}, new int[] {15, 0, 1}, new int[] {14, 13}),
                sub(3, new int[][] {{4, 0, EQ, 1}, {8, 1}}, new int[] {10, 1, 2}, new int[] {3, 0, 0, 0, 0},
                    new int[] {3, 0, -14, -3, 0}, new int[] {12, 14, 3, 1}, new int[] {11, 16, 2, 1, 1},
                    new int[] {16, 0, 10}, new int[] {3, 0, 0, -1, 0}, new int[] {3, 0, -1, 0, 0}, new int[] {4, 4},
                    new int[] {3, 4, 12, 3, 1}, new int[] {5, 4, 1}, new int[] {6, 3, 80, 0}, new int[] {16, 1, 1},
                    new int[] {1, 0, 10, 4, 1}, new int[] {15, 0, 2}),
                sub(3, new int[][] {{4, 0, EQ, 1}}, new int[] {10, 1, 3}, new int[] {15, 0, 0})),
            script(sub(2, new int[][] {{5, 3, LE, 0}}, new int[] {16, 7, 1}, new int[] {15, 1, 1})),
            script(sub(0, new int[][] {{7, 1, GE, 1}, {4, 2, NE, 1}}, new int[] {14, 14}, new int[] {16, 0, 4},
                new int[] {15, 2, 1}, new int[] {2, 0, 24, 22, 3}, new int[] {14, 15}, new int[] {10, 1, 4}))));
        texts.add(textSet(
            "[left=-1=1]少侠，[color=0xFFFF00]北边的营地[color=0xFFFFFF]被黄巾贼占了。[/n]老[smile=0]朽可以为你[font=1]打开[font=0]石门。",
            "[right=0=0]要去营地吗？[/n]是[/n]否",
            "[left=-1=1]好，老朽这就打开石门。",
            "[prompt]那你再想想吧。",
            "[left=0=0]石门后面别有洞天。"));
        // levels 2..8: a greeting when the level starts
        for (int level = 1; level < LEVELS; level++) {
            scripts.add(scriptSet(script(sub(0, new int[][] {{4, 0, LT, 1}}, new int[] {10, 1, 0}, new int[] {15, 0, 1}))));
            texts.add(textSet("[left=0=0]第" + (level + 1) + "关，杀出重围！"));
        }
        Out out = new Out();
        out.write(table(true, scripts));
        out.write(table(true, texts));
        write("script.bin", out.bytes());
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
