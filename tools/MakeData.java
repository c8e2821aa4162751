/*
 * Generates every resource the game loads into src/main/resources: the text table, a bitmap font
 * with its metrics, the content tables of conts.data, sprite, tile and picture sheets as PNG,
 * screen and map grids, and sound clips. main creates the folder, then runs one writer per group.
 * The constants above main tie the sheets to the ids used elsewhere: tile ids in the grids, sprite
 * frames in the animations, and map characters in the area rows and the overview picture.
 * writeContents fills the static place, stock and scripts tables itself before serialising them,
 * and all binary data goes out big-endian through DataOutputStream.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes every data file GameCanvas loads into src/main/resources (the JAR root).
 * Run from the repository root: java tools/MakeData.java
 */
public class MakeData {
    /**
     * Relative to the working folder, so the tool must run from the repository root; every writer
     * opens its file under this path.
     */
    static final String OUT = "src/main/resources/";

    // 8 px layout tiles (image 4)
    static final int BACK = 0, POINTER = 1, FILL = 2, TOP_RIGHT = 3, TOP = 4, BOTTOM = 5, LEFT = 7, RIGHT = 9;
    /**
     * Ids on the 8-pixel tile sheet, 16 tiles per row. TRACK_TOP, TRACK and TRACK_END build the
     * scroll tracks, MINUS and PLUS the stepper stops, and BAND the brown strip of the bands.
     */
    static final int MINUS = 10, TRACK_TOP = 11, PLUS = 16, TRACK = 17, TRACK_END = 29, BAND = 81;
    /**
     * Every id here is drawn as a panel tile with a top and left border. box() places 6, 69 and 78
     * at the top-left corner of A, B and C regions; the next two arrays hold the matching
     * bottom-left and bottom-right ids.
     */
    static final int[] KEY_TOP_LEFT = {6, 18, 30, 20, 8, 78, 69, 72};
    static final int[] KEY_BOTTOM_LEFT = {12, 14, 24, 26, 32, 34, 36, 70, 73, 79};
    static final int[] KEY_BOTTOM_RIGHT = {13, 15, 25, 27, 33, 35, 37, 71, 74, 80};
    /**
     * Scroll thumb tiles, each drawn as a light bar four pixels wide down the middle of the tile.
     */
    static final int[] THUMB = {22, 77, 28};

    // 16 px map tiles (image 5): their tile ids and terrain kinds (5 blocks, 1 can be approached only).
    // Plain ground lies off the '*' trigger ids (0..5, 8..12); the old stones 'o' are on them.
    static final String MAP_TILES = ".=,#~HTo";
    /**
     * Index i maps the area character MAP_TILES[i] to its sheet tile and terrain kind. For
     * example, '#' is index 3, tile 13, kind 5, and 'H' is index 5, tile 29, kind 1.
     */
    static final int[] TILE_IDS = {26, 27, 28, 13, 14, 29, 15, 8};
    static final int[] KINDS = {0, 0, 0, 5, 5, 1, 5, 5};

    // frames of chars.img (frame i shows sprite i) and animation ids of conts.data
    static final int CURSOR = 0, CELL = 36, HERO = 64, SOLDIER = 65, ARCHER = 66, KNIGHT = 67;
    /**
     * Sprite numbers double as cell numbers on the sprite sheet: cell(i) places sprite i at (i %
     * 16 * 16, i / 16 * 16), so ENEMY, 72, lies at (128, 64).
     */
    static final int ARTIFACT = 68, POTION = 69, SHOP = 70, OLD_MAN = 71, ENEMY = 72, CHEST = 73;
    static final int SIGN = 74, GATE = 75, HIT = 76, GONE = 77, WELL = 78, STRANGER = 79, MESSENGER = 80, WALL = 120;
    /**
     * A frame's position in ANIMS is the animation id written to conts.data; WALL has a sprite but
     * no animation, so anim(WALL) would throw.
     */
    static final int[] ANIMS = {HERO, SOLDIER, ARCHER, KNIGHT, ARTIFACT, POTION, SHOP, OLD_MAN, ENEMY, CHEST, SIGN, GATE,
        WELL, STRANGER, MESSENGER};

    /**
     * Rows are y and characters are x: 12 wide, 13 high. Row 6 ends in road on the right edge,
     * meeting the road on the left edge of area 13's row 6, where the gate script sends the hero
     * to (1, 6).
     */
    static final String[] AREA_12 = {
        "############",
        "#......TTT.#",
        "#.........T#",
        "#......H...#",
        "#.o.......=#",
        "#...H......#",
        "#....=======",
        "#..........#",
        "#..~~......#",
        "#..~~......#",
        "#.......H..#",
        "#.....TT...#",
        "############"};
    /**
     * Same size as area 12; its row 6 opens on the left edge, and every other border cell is rock.
     */
    static final String[] AREA_13 = {
        "############",
        "#....TT....#",
        "#..~~......#",
        "#..~~...T..#",
        "#.......T..#",
        "#..........#",
        "=======....#",
        "#..........#",
        "#...H......#",
        "#..........#",
        "#.TT...~~..#",
        "#......~~..#",
        "############"};

    public static void main(String[] args) throws Exception {
        // Created first because FileOutputStream cannot create missing folders, so every later
        // writer would fail without it.
        new File(OUT).mkdirs();
        writeTexts();
        writeFont();
        writeContents();
        writeSprites();
        writeLayoutTiles();
        writeMapTiles();
        writeBands();
        writeLayouts();
        writeAreas();
        writeSplashes();
        writeSounds();
    }

    // ---------------------------------------------------------------- t0: text table

    static void writeTexts() throws IOException {
        // One entry per text id 0..300; unused ids stay empty strings, so every id still gets a
        // start offset.
        String[] t = new String[301];
        java.util.Arrays.fill(t, "");
        t[10] = "Soldier";
        t[11] = "Archer";
        t[12] = "Knight";
        // Item i's name becomes text 20 + i and its description text 50 + i, the ids writeContents
        // stores for item i.
        String[][] items = {
            {"Old letter", "A letter for the old man in the village."},
            {"Silver key", "It opens an old lock somewhere."},
            {"Fire storm", "Battle item. Burns one enemy group for 500 damage."},
            {"Swift boots", "Artifact. Your hero can walk further each day."},
            {"Lucky charm", "Artifact. It brings a little luck."},
            {"Eagle bow", "Artifact. Doubles the damage of ranged shots."},
            {"Royal crown", "Artifact. Doubles attack and defence."},
            {"Lost ring", "A ring that someone has lost."},
            {"Iron shield", "Artifact. Doubles your defence."},
            {"Magic map", "It shows a hidden path."},
            {"War sword", "Artifact. Doubles your attack."},
            {"Seal stone", "An old stone with a seal on it."},
            {"Fire bolt", "Battle item. Hits one enemy group for 80 damage."},
            {"Ice bolt", "Battle item. Hits one enemy group for 90 damage."},
            {"Lightning", "Battle item. Hits one enemy group for 100 damage."},
            {"Trade charter", "Artifact. Brings 10 gold each turn."},
            {"Old coin", "An old coin of little value."},
            {"Loot sack", "Artifact. Brings 6 gold for each enemy group you beat."},
            {"Stone wall", "Battle item. Puts a wall on an empty field."},
            {"Healing herb", "Battle item. Heals one of your groups a little."},
            {"Elixir", "Battle item. Brings one of your groups back to full strength."},
            {"Meteor", "Battle item. Hits one enemy group for 120 damage."},
            {"Acid rain", "Battle item. Hits one enemy group for 105 damage."}};
        for (int i = 0; i < items.length; i++) {
            t[20 + i] = items[i][0];
            t[50 + i] = items[i][1];
        }
        // texts of scripts 30 (shop choice) and 34 (sign)
        t[80] = "Welcome to my shop. What would you like to see?";
        t[81] = "Artifacts";
        t[82] = "Battle items";
        t[83] = "Leave";
        t[84] = "East road: the valley. The enemy camps there.";
        // texts of the old man's, the well's and the stranger's scripts (37..47, 24)
        t[85] = "The old man asks: will you help me with a task?";
        t[86] = "Yes, I will help";
        t[87] = "Not now";
        t[88] = "An old well. Its water is dark. Drink from it?";
        t[89] = "Drink";
        t[90] = "A stranger asks you for news.";
        t[91] = "Tell him about the enemy";
        t[92] = "Ask him to wait here";
        t[93] = "Send him to the valley";
        t[94] = "Send him away";
        t[95] = "The stranger thanks you again for the news.";
        t[96] = "The stranger waits here for you.";
        t[97] = "A messenger rests here. He waits for news from the old man.";
        // quests
        t[168] = "You have a new task. Look in the quest log.";
        t[170] = "The guard lets you pass.";
        t[172] = "The old man thanks you and gives you 250 gold. His guards join your army.";
        t[173] = "A messenger brings you news.";
        t[174] = "The task is done. You get 1000 gold.";
        t[175] = "The task is done. You get your reward.";
        t[176] = "The task is done. You get 250 gold and new troops.";
        t[177] = "The task is done. You get 1500 gold.";
        t[178] = "The task is done. You get 1000 gold.";
        t[179] = "The task is done. You get 1000 gold and an artifact.";
        t[180] = "The task is done.";
        t[181] = "You cannot retreat from this battle.";
        t[182] = "You open the chest and find 500 gold.";
        t[192] = "The door is locked.";
        t[193] = "Nobody is at home.";
        t[194] = "A dog barks behind the door.";
        t[195] = "The house is empty.";
        t[196] = "A farmer waves to you.";
        t[197] = "Smoke rises from the chimney.";
        t[198] = "Enemy armies have crossed the river and camp in the valley. Hire troops in the village, "
                + "help its people and drive the enemy out. Their last army waits at the end of the east road.";
        t[199] = "You cannot give\nthis away.";
        t[200] = "The old man in the village needs help. Speak to him again.\n";
        t[201] = "Search near the old stones with the * key.\n";
        t[202] = "Bring the magic map to the hermit.\n";
        t[203] = "Bring the war sword to the captain.\n";
        t[204] = "Drive the bandits out of the forest.\n";
        t[205] = "Return the swift boots to the messenger.\n";
        t[206] = "Find the hidden camp.\n";
        t[207] = "Take the seal stone to the temple.\n";
        t[208] = "Open the old gate with the silver key.\n";
        t[209] = "Defeat the traitor.\n";
        t[210] = "Return the lost ring to its owner.\n";
        t[211] = "Resume";
        t[212] = "Continue";
        t[213] = "New game";
        t[214] = "Settings";
        t[215] = "Help";
        t[216] = "About";
        t[217] = "Exit";
        t[218] = "There is no saved game.";
        t[219] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-<"; // 4 rows of 7, the last cell deletes
        t[220] = "Enter your name";
        t[221] = "Trade";
        t[222] = "Sell";
        t[223] = "Buy";
        t[224] = "Amount";
        t[225] = "Price";
        t[226] = "Total";
        t[227] = "Menu";
        t[228] = "Select";
        t[229] = "Back";
        t[230] = "End turn";
        t[231] = "Done";
        t[232] = "OK";
        t[233] = "Sound";
        t[235] = "Yes";
        t[236] = "No";
        t[237] = "Difficulty";
        t[238] = "Easy";
        t[239] = "Normal";
        t[240] = "Hard";
        t[241] = "Speed";
        t[242] = "Slow";
        t[243] = "Normal";
        t[244] = "Fast";
        t[245] = "Name";
        t[247] = "Hero";
        t[248] = "Battle";
        t[249] = "Items";
        t[250] = "Retreat";
        t[251] = "Next unit";
        t[252] = "A small strategy game\nfor 176x208 phones.\n\nLead your hero, hire\ntroops, find artifacts\n"
                + "and win the battles.\n\nVersion 1.0";
        t[253] = "Choose";
        t[254] = "Moves";
        t[256] = "Exp";
        t[257] = "T";
        t[258] = "Info";
        t[259] = "View";
        t[260] = "Drop";
        t[261] = "Hero";
        t[262] = "Artifacts";
        t[263] = "World map";
        t[264] = "Quests";
        t[265] = "Save";
        t[266] = "Load";
        t[267] = "Quit";
        t[268] = "Level";
        t[269] = "Squire";
        t[270] = "Knight";
        t[271] = "Lord";
        t[272] = "Army";
        t[273] = "Artifacts";
        t[274] = "More...";
        t[275] = "Use";
        t[276] = "Message";
        t[277] = "There is no room for another unit type.";
        t[278] = "Your turn.";
        t[279] = "Your army is lost. Game over.";
        t[280] = "Victory!\n";
        t[281] = "The last enemy army is beaten and the valley is free again. Well done!";
        t[282] = "Strength\n\nAttack\nDefence\nMove\nRanged\nFlying\nMagic";
        t[283] = "Experience";
        t[284] = "Next level";
        t[285] = "Rank";
        t[286] = "Moves";
        t[287] = "You cannot part\nwith your last troops.";
        t[288] = "You already have\nthis unit type. Make\na new group or add\nto the old one?";
        t[289] = "New";
        t[290] = "Add";
        t[291] = "You cannot go there.";
        t[292] = "There is no way there, or it is too far.";
        t[293] = "Please wait";
        t[294] = "A small army.";
        t[295] = "A large army.";
        t[296] = "A huge army.";
        t[297] = "Your losses:\n";
        t[298] = "Enemy losses:\n";
        t[299] = "Game saved.";
        t[300] = "Map: move the cursor and press fire to show a path. Press fire again at the end of the path "
                + "to walk there.\n\nWalk into a figure to meet it: shops, people, chests and enemy armies.\n\n"
                + "Left soft key: commands. Right soft key: save, load and quit.\n\n"
                + "Battle: the unit in the yellow ring acts. Fire on a marked field moves it there, fire on an "
                + "enemy attacks. The left soft key opens the battle menu.\n\n"
                + "Press # on an army to guess its size.\n\n"
                + "Shops: fire shows an entry, the left soft key buys or sells it, the right soft key leaves.\n\n"
                + "Settings: sound, difficulty (the gold you start with) and the scrolling speed of the map.";

        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        DataOutputStream out = open("t0");
        // The count is one more than the number of texts: after the 301 start offsets comes one
        // end offset, so text i always spans offsets[i] to offsets[i + 1], and text 300 has an end
        // too.
        out.writeShort(t.length + 1);
        for (String s : t) {
            // Empty texts take no bytes, so ids 0..10 all start at 0, and text 11 starts at 7,
            // right after "Soldier".
            out.writeShort(pool.size());
            pool.write(encode(s));
        }
        out.writeShort(pool.size());
        // A second copy of the total pool size then precedes the pool bytes themselves.
        out.writeShort(pool.size());
        out.write(pool.toByteArray());
        out.close();
    }

    // A space is -1 (the soft wrap point), a line break -2; other characters are their ASCII glyphs.
    static byte[] encode(String s) {
        // Each character becomes one byte, so texts must stay within ASCII, since a char above 127
        // would wrap to a negative byte. Example: "Go on\n" becomes 71, 111, -1, 111, 110, -2.
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            char c = s.charAt(i);
            b[i] = (byte) (c == ' ' ? -1 : c == '\n' ? -2 : c);
        }
        return b;
    }

    // ---------------------------------------------------------------- 0.def + 0.png: font

    static final String[] DIGITS = {
        "### .#. ### ### #.# ### ### ### ### ###",
        "#.# ##. ..# ..# #.# #.. #.. ..# #.# #.#",
        "#.# .#. ### .## ### ### ### ..# ### ###",
        "#.# .#. #.. ..# ..# ..# #.# .#. #.# ..#",
        "### ### ### ### ..# ### ### .#. ### ###"};

    /**
     * Draws the glyph sheet as 16 by 8 cells of 8 pixels, one cell per glyph index, on an alpha
     * image so blank pixels stay transparent, then writes the per-glyph positions and widths.
     */
    static void writeFont() throws IOException {
        BufferedImage img = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font("DejaVu Sans Condensed", Font.PLAIN, 8));
        g.setColor(Color.WHITE);
        FontMetrics metrics = g.getFontMetrics();
        byte[] x = new byte[128];
        byte[] y = new byte[128];
        byte[] w = new byte[128];
        for (int i = 0; i < 128; i++) {
            // glyphs 0..9 are the digits again: numbers are drawn from the bytes 0..9
            char c = (char) (i < 10 ? '0' + i : i);
            // Glyph i sits in cell (i % 16, i / 16): 'A', index 65, at pixel (8, 32). The largest
            // coordinates, 120 and 56, still fit a signed byte.
            x[i] = (byte) (i % 16 * 8);
            y[i] = (byte) (i / 16 * 8);
            // Control codes and 127 get a 3-pixel width and no pixels, so indices 10..31 stay
            // blank.
            if (c < 32 || c > 126) {
                w[i] = 3;
                continue;
            }
            // Capped at the 8-pixel cell, so a wide character never reaches into its neighbour.
            w[i] = (byte) Math.min(8, metrics.charWidth(c));
            // the top row stays blank: the map band draws its text one pixel above the band
            g.setClip(x[i], y[i] + 1, 8, 7);
            if (c >= '0' && c <= '9') {
                // digits from 3x5 patterns below the blank row: the frame of the unit in turn
                // hides the bottom rows of its count badge, and the upper four still tell them apart
                w[i] = 3;
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 3; col++) {
                        // Each pattern row holds the ten digits, 3 characters wide with a
                        // separating space, so digit d starts at column 4d; 7 starts at column 28.
                        if (DIGITS[row].charAt((c - '0') * 4 + col) == '#') {
                            g.fillRect(x[i] + col, y[i] + 1 + row, 1, 1);
                        }
                    }
                }
                continue;
            }
            // The baseline lies on the cell's bottom row, y + 7.
            g.drawString(String.valueOf(c), x[i], y[i] + 7);
        }
        png(img, "0.png");
        DataOutputStream out = open("0.def");
        // 0.def holds the glyph count, then the x, y and width arrays of 128 bytes each, then
        // three single-byte metrics.
        out.writeByte(128);
        out.write(x);
        out.write(y);
        out.write(w);
        out.writeByte(8); // font height = line height
        out.writeByte(3); // width of a space
        out.writeByte(0); // letter spacing: 1 - 0 = a 1 px gap
        out.close();
    }

    // ---------------------------------------------------------------- conts.data

    static int[][] place = new int[77][];
    /**
     * place[s] holds the area, x, y, map moves, animation and script of slot s, or null for an
     * unplaced slot. stock[s][list] holds (id, count) pairs for units, artifacts and battle items.
     * scripts[i] holds the command bytes of script id i.
     */
    static int[][][] stock = new int[77][3][];
    static byte[][] scripts = new byte[128][];

    /**
     * Builds the eight blocks of conts.data in memory and writes them in one go. The unit table
     * has nine bytes per type, so type t's price lies at t * 9 + 7: the archer's 35 at byte 16.
     */
    static void writeContents() throws IOException {
        // unit types: animation, name, strength per unit, melee, ranged, defence, battle moves, price, unused
        byte[] units = bytes(
                anim(SOLDIER), 10, 10, 4, 0, 2, 3, 20, 0,
                anim(ARCHER), 11, 8, 2, 3, 1, 2, 35, 0,
                anim(KNIGHT), 12, 20, 8, 0, 4, 4, 80, 0);
        // item types: animation, name, description, price
        int[] prices = {5, 10, 120, 60, 20, 70, 100, 5, 60, 10, 70, 10, 30, 35, 40, 90, 5, 50, 40, 25, 60, 50, 45};
        // Prices go into one signed byte each, and every listed one stays below 128. Ids used in
        // battle get the potion figure, the rest the artifact figure.
        boolean[] usable = new boolean[23];
        for (int id : new int[] {2, 12, 13, 14, 18, 19, 20, 21, 22}) {
            usable[id] = true;
        }
        byte[] items = new byte[23 * 4];
        for (int i = 0; i < 23; i++) {
            items[i * 4] = (byte) anim(usable[i] ? POTION : ARTIFACT);
            items[i * 4 + 1] = (byte) (20 + i);
            items[i * 4 + 2] = (byte) (50 + i);
            items[i * 4 + 3] = (byte) prices[i];
        }

        // scripts (one command each); every id not listed is the no-op 02
        scripts[3] = bytes(3);                          // battle against the slot met
        scripts[105] = bytes(13, 2);                    // '*' by the old stones while quest 2 runs: it is done
        scripts[11] = bytes(13, 1);                     // finish quest 1
        scripts[26] = bytes(8, 0);                      // trade units (slot 1, the unit shop)
        // Reads as header text 80 and three options, then a text and a target script per option;
        // Leave's target, 0, is the leading no-op written before all scripts.
        scripts[30] = bytes(7, 80, 3, 81, 31, 82, 32, 83, 0); // item shop: choose what to trade
        scripts[31] = bytes(8, 1);                      // trade artifacts
        scripts[32] = bytes(8, 2);                      // trade battle items
        scripts[33] = bytes(5);                         // chest: 500 gold
        scripts[34] = bytes(14, 84);                    // sign: show text 84
        scripts[35] = bytes(12, 1);                     // start quest 1
        scripts[36] = bytes(6, 13, 1, 6);               // gate: to area 13, cell (1,6)
        scripts[37] = bytes(7, 85, 2, 86, 35, 87, 0);   // old man: help him (start quest 1) or not
        scripts[38] = bytes(7, 88, 2, 89, 39, 83, 0);   // well: drink (39) or leave
        scripts[39] = bytes(0);                         // the dark water: game over
        scripts[40] = bytes(9, 1);                      // lost artifact: the hero takes it
        scripts[41] = bytes(7, 90, 4, 91, 42, 92, 43, 93, 44, 94, 46); // stranger: four answers
        scripts[42] = bytes(4, -1, 47);                 // his script becomes 47
        scripts[43] = bytes(15, 33);                    // his script becomes 24
        scripts[44] = bytes(10, 33, 13);                // he moves to area 13
        scripts[46] = bytes(11, 33);                    // he leaves the map
        scripts[47] = bytes(14, 95);
        scripts[24] = bytes(14, 96);
        scripts[48] = bytes(14, 97);                    // messenger, before quest 1 is done
        scripts[17] = bytes(12, 2);                     // messenger, after it: start quest 2

        // slots: area, x, y, map moves per turn, animation, script
        placeSlot(0, 12, 5, 6, 30, anim(HERO), -1); // hero
        placeSlot(1, 12, 2, 2, 0, anim(SHOP), 26); // unit shop
        stock[1][0] = new int[] {0, 30, 1, 20, 2, 8};
        placeSlot(2, 12, 5, 2, 0, anim(SHOP), 30); // item shop
        stock[2][1] = new int[] {10, 1, 8, 1, 5, 1, 6, 1, 3, 1, 15, 1, 17, 1, 4, 1};
        stock[2][2] = new int[] {12, 5, 13, 5, 14, 5, 18, 3, 19, 5, 20, 3, 2, 1, 21, 2, 22, 2};
        // 9..16 stay off the map: every 14th turn they restock the shops 1..8
        stock[9][0] = new int[] {0, 10, 1, 5};
        stock[10][1] = new int[] {10, 1, 8, 1};
        stock[10][2] = new int[] {12, 3, 19, 3};
        stock[11][0] = new int[] {0, 10};
        stock[12][1] = new int[] {5, 1};
        stock[13][0] = new int[] {1, 10};
        stock[14][0] = new int[] {2, 5};
        stock[15][2] = new int[] {13, 3};
        stock[16][0] = new int[] {0, 10};
        placeSlot(17, 12, 2, 10, 0, anim(OLD_MAN), 37); // quest giver; his guards join on quest end
        stock[17][0] = new int[] {2, 3};
        placeSlot(18, 12, 1, 1, 0, anim(MESSENGER), 48); // messenger: gives quest 2 once quest 1 is done
        stock[30][0] = new int[] {2, 4};                // quest 2's reward, off the map
        stock[30][2] = new int[] {21, 2};
        placeSlot(31, 12, 2, 7, 0, anim(WELL), 38); // well
        placeSlot(32, 12, 7, 8, 0, anim(ARTIFACT), 40); // lost artifact lying on the ground
        stock[32][1] = new int[] {4, 1};
        placeSlot(33, 12, 5, 10, 0, anim(STRANGER), 41); // stranger
        placeSlot(40, 12, 9, 9, 4, anim(ENEMY), 3); // enemy army, walks up to 4 cells per turn
        stock[40][0] = new int[] {0, 8, 1, 4};
        stock[40][1] = new int[] {17, 1};               // loot
        // three small armies of 11 groups (one a row of the battle field) that stay where they are:
        // with slot 40 and both quests a player can pass 250 experience before the last army
        int[] groups = {0, 2, 1, 1, 0, 2, 2, 1, 0, 2, 1, 1, 0, 2, 1, 1, 0, 2, 2, 1, 0, 2};
        // The groups array holds eleven pairs: six of 2 soldiers, three of 1 archer, two of 1
        // knight. Each slot's lists are serialised separately, so the three slots share only this
        // source array.
        placeSlot(34, 12, 10, 11, 0, anim(ENEMY), 3);
        placeSlot(35, 13, 10, 1, 0, anim(ENEMY), 3);
        placeSlot(36, 13, 1, 11, 0, anim(ENEMY), 3);
        stock[34][0] = stock[35][0] = stock[36][0] = groups;
        placeSlot(41, 12, 9, 2, 0, anim(CHEST), 33); // chest
        placeSlot(42, 12, 8, 5, 0, anim(SIGN), 34); // sign
        placeSlot(44, 12, 10, 4, 0, anim(GATE), 36); // gate
        placeSlot(63, 13, 8, 6, 0, anim(ENEMY), 3); // last enemy army
        stock[63][0] = new int[] {0, 15, 1, 8, 2, 5};
        stock[76][0] = new int[] {0, 10, 1, 5};         // New Game: the hero's starting lists
        stock[76][1] = new int[] {5, 1, 15, 1};         // the trade charter pays 10 gold a turn
        stock[76][2] = new int[] {12, 3, 19, 2, 18, 1, 13, 2, 14, 1, 20, 1}; // more than a page

        ByteArrayOutputStream lists = new ByteArrayOutputStream();
        // Thirteen shorts per slot: the start offset and pair count of each of the three lists,
        // then x, y, a zero, moves, animation, script and area.
        short[] slots = new short[77 * 13];
        for (int s = 0; s < 77; s++) {
            // Unplaced slots get area, animation and script -1 and position (0, 0).
            int[] p = place[s] != null ? place[s] : new int[] {-1, 0, 0, 0, -1, -1};
            for (int list = 0; list < 3; list++) {
                int[] pairs = stock[s][list] != null ? stock[s][list] : new int[0];
                // Offsets are byte positions in the shared list block, two bytes per pair. Slot 0
                // has no lists, so all three start at 0 with count 0; slot 1's units start at 0
                // with count 3, which puts its empty artifact and item lists at 6.
                slots[s * 13 + list * 2] = (short) lists.size();
                slots[s * 13 + list * 2 + 1] = (short) (pairs.length / 2);
                // Ids and counts are cut to bytes, so each must stay in -128..127.
                lists.write(bytes(pairs));
            }
            // Reordered so the position comes first and the area last; the field after y always
            // starts at 0.
            int[] rest = {p[1], p[2], 0, p[3], p[4], p[5], p[0]};
            for (int f = 0; f < rest.length; f++) {
                slots[s * 13 + 6 + f] = (short) rest[f];
            }
        }

        ByteArrayOutputStream code = new ByteArrayOutputStream();
        // Byte 0 is a lone no-op command, so every script id left unlisted keeps offset 0 and runs
        // it.
        code.write(2);
        short[] offsets = new short[128];
        // Listed scripts follow in id order, script 3 first at offset 1. Offsets are shorts, so
        // the block must stay below 32768 bytes.
        for (int i = 0; i < 128; i++) {
            if (scripts[i] != null) {
                offsets[i] = (short) code.size();
                code.write(scripts[i]);
            }
        }

        // animations: 5 layers (idle, moving, attacking, hit, destroyed) of one frame each
        ByteArrayOutputStream anims = new ByteArrayOutputStream();
        short[] animOffsets = new short[ANIMS.length];
        for (int a = 0; a < ANIMS.length; a++) {
            animOffsets[a] = (short) anims.size();
            // Eleven bytes per animation: the layer count 5, one frame count per layer, then each
            // layer's frame, so animation a starts at a * 11. The figure itself serves idle,
            // moving and attacking, HIT serves hit, and GONE serves destroyed.
            anims.write(bytes(5, 1, 1, 1, 1, 1, ANIMS[a], ANIMS[a], ANIMS[a], HIT, GONE));
        }

        // Eight blocks in a fixed order, each led by its element count: bytes for byte blocks,
        // shorts for short blocks, so a count is not always a byte length.
        DataOutputStream out = open("conts.data");
        writeBlock(out, units);
        writeBlock(out, items);
        writeBlock(out, code.toByteArray());
        writeBlock(out, offsets);
        writeBlock(out, slots);
        writeBlock(out, lists.toByteArray());
        writeBlock(out, anims.toByteArray());
        writeBlock(out, animOffsets);
        out.close();
    }

    // the animation id (block 8 index) whose frames show the given figure
    static int anim(int frame) {
        // A linear search of ANIMS; a frame with no animation, such as WALL, throws.
        for (int a = 0; a < ANIMS.length; a++) {
            if (ANIMS[a] == frame) {
                return a;
            }
        }
        throw new IllegalArgumentException("no animation for frame " + frame);
    }

    static void placeSlot(int slot, int area, int x, int y, int moves, int anim, int script) {
        // Fields are stored in the order area, x, y, moves, animation, script; the slot table
        // reorders them.
        place[slot] = new int[] {area, x, y, moves, anim, script};
    }

    static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
    }

    static void writeBlock(DataOutputStream out, short[] data) throws IOException {
        out.writeShort(data.length);
        for (short v : data) {
            out.writeShort(v);
        }
    }

    // ---------------------------------------------------------------- chars.img + 3.png: sprites

    static void writeSprites() throws IOException {
        // The sprite sheet has 16 by 8 cells of 16 pixels, one cell per sprite id, with alpha for
        // the gaps.
        BufferedImage img = new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // cursor: a yellow arrow pointing left
        g.setColor(Color.YELLOW);
        // Drawn at the top-left of cell 0, which is why the sprite table gives the cursor no
        // offset.
        g.fillPolygon(new int[] {0, 7, 7}, new int[] {4, 0, 8}, 3);
        // path marks: arrows left, right, down, up and the end mark; grey ones for later turns
        for (int shade = 0; shade < 2; shade++) {
            g.setColor(shade == 0 ? Color.WHITE : Color.GRAY);
            // Triangles within an 8-pixel box, in the order left, right, down, up.
            int[][] xs = {{0, 6, 6}, {1, 1, 7}, {0, 6, 3}, {0, 6, 3}};
            int[][] ys = {{3, 0, 6}, {0, 6, 3}, {1, 1, 7}, {6, 6, 0}};
            for (int d = 0; d < 4; d++) {
                // Each mark sits 4 pixels into its cell, centring the 8-pixel shape: mark 25 lands
                // at (148, 20).
                int[] at = cell(25 + shade * 5 + d);
                g.fillPolygon(shift(xs[d], at[0] + 4), shift(ys[d], at[1] + 4), 3);
            }
            // The end marks are sprites 29 and 34; the arrows are 25..28 and 30..33.
            int[] end = cell(29 + shade * 5);
            g.fillOval(end[0] + 4, end[1] + 4, 7, 7);
        }
        // Sprite 36 is a faint frame; 38, 39 and 40 are red, green and yellow frames two pixels
        // thick.
        outline(g, CELL, new Color(255, 255, 255, 110), 1);
        outline(g, 38, Color.RED, 2);
        outline(g, 39, Color.GREEN, 2);
        outline(g, 40, Color.YELLOW, 2);
        person(g, HERO, new Color(0x2050e0), new Color(0xf0c080), Color.YELLOW);
        person(g, SOLDIER, new Color(0x909090), new Color(0xf0c080), new Color(0x604020));
        person(g, ARCHER, new Color(0x2a8a2a), new Color(0xf0c080), new Color(0x8a5a20));
        person(g, KNIGHT, new Color(0xc0c0d0), new Color(0xa0a0b0), new Color(0xe03030));
        person(g, OLD_MAN, new Color(0x805030), Color.WHITE, Color.WHITE);
        person(g, ENEMY, new Color(0xc02020), new Color(0x303030), Color.BLACK);
        person(g, STRANGER, new Color(0x404040), new Color(0xf0c080), new Color(0x6030a0));
        person(g, MESSENGER, new Color(0xd0a020), new Color(0xf0c080), new Color(0x2050e0));
        int[] c = cell(ARTIFACT);
        g.setColor(new Color(0xffd020));
        g.fillPolygon(shift(new int[] {8, 14, 8, 2}, c[0]), shift(new int[] {2, 8, 14, 8}, c[1]), 4);
        c = cell(POTION);
        g.setColor(new Color(0xe02060));
        g.fillOval(c[0] + 3, c[1] + 6, 10, 9);
        g.fillRect(c[0] + 6, c[1] + 2, 4, 5);
        c = cell(SHOP);
        g.setColor(new Color(0xe0e0c0));
        g.fillPolygon(shift(new int[] {8, 15, 1}, c[0]), shift(new int[] {1, 15, 15}, c[1]), 3);
        g.setColor(new Color(0xc03030));
        g.fillRect(c[0] + 6, c[1] + 9, 4, 6);
        c = cell(CHEST);
        g.setColor(new Color(0x8a5020));
        g.fillRect(c[0] + 2, c[1] + 6, 12, 9);
        g.setColor(new Color(0xffd020));
        g.fillRect(c[0] + 2, c[1] + 9, 12, 2);
        c = cell(SIGN);
        g.setColor(new Color(0x8a5020));
        g.fillRect(c[0] + 7, c[1] + 6, 2, 10);
        g.setColor(new Color(0xd0a060));
        g.fillRect(c[0] + 2, c[1] + 2, 12, 6);
        c = cell(GATE);
        g.setColor(new Color(0x909090));
        g.fillRect(c[0] + 1, c[1] + 1, 14, 15);
        g.setColor(Color.BLACK);
        g.fillRect(c[0] + 5, c[1] + 6, 6, 10);
        c = cell(WELL);
        g.setColor(new Color(0x808080));
        g.fillOval(c[0] + 1, c[1] + 6, 14, 10);
        g.setColor(new Color(0x102040));
        g.fillOval(c[0] + 4, c[1] + 8, 8, 5);
        c = cell(HIT);
        g.setColor(Color.WHITE);
        g.fillPolygon(shift(new int[] {8, 10, 16, 10, 8, 6, 0, 6}, c[0]), shift(new int[] {0, 6, 8, 10, 16, 10, 8, 6}, c[1]), 8);
        c = cell(GONE);
        g.setColor(Color.DARK_GRAY);
        // The 3-pixel stroke stays set until the wall below resets it to 1.
        g.setStroke(new BasicStroke(3));
        g.drawLine(c[0] + 3, c[1] + 5, c[0] + 13, c[1] + 15);
        g.drawLine(c[0] + 13, c[1] + 5, c[0] + 3, c[1] + 15);
        c = cell(WALL);
        g.setColor(new Color(0x808080));
        g.fillRect(c[0] + 1, c[1] + 4, 14, 12);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(1));
        g.drawRect(c[0] + 1, c[1] + 4, 13, 11);
        g.drawLine(c[0] + 1, c[1] + 10, c[0] + 14, c[1] + 10);
        png(img, "3.png");

        // 128 sprites, sprite i in cell i of image 3; the cursor and path marks are 8x8
        DataOutputStream out = open("chars.img");
        // Sprite table: for each sprite, the image number 3, its x and y on the sheet, then width
        // and height.
        out.writeShort(128);
        for (int i = 0; i < 128; i++) {
            int[] at = cell(i);
            // The cursor and the ten path marks are 8x8. Path marks start 4 pixels into the cell
            // where they were drawn; the cursor starts at the cell's corner.
            boolean small = i == CURSOR || (i >= 25 && i <= 34);
            out.writeByte(3);
            out.writeShort(at[0] + (small && i != CURSOR ? 4 : 0));
            out.writeShort(at[1] + (small && i != CURSOR ? 4 : 0));
            out.writeShort(small ? 8 : 16);
            out.writeShort(small ? 8 : 16);
        }
        // 128 frames, frame i = sprite i standing on the frame's point, then a terminator part
        out.writeShort(128);
        // Frame table: frame i's parts start at part 2i.
        for (int i = 0; i < 128; i++) {
            out.writeShort(i * 2);
        }
        // Two parts per frame, three shorts each. The first is sprite i at offset (-size/2,
        // -size), which puts its bottom centre on the frame's point, e.g. (-8, -16) for a 16-pixel
        // figure. The second is a terminating part with sprite -1.
        out.writeShort(256);
        for (int i = 0; i < 128; i++) {
            int size = i == CURSOR || (i >= 25 && i <= 34) ? 8 : 16;
            out.writeShort(i);
            out.writeShort(-size / 2);
            out.writeShort(-size);
            out.writeShort(-1);
            out.writeShort(0);
            out.writeShort(0);
        }
        out.close();
    }

    static int[] cell(int sprite) {
        // Sprite 70, the shop, maps to (96, 64).
        return new int[] {sprite % 16 * 16, sprite / 16 * 16};
    }

    /**
     * Returns a new array with d added to each coordinate, leaving the template arrays as they
     * were so the path-mark loop can reuse them for each shade.
     */
    static int[] shift(int[] v, int d) {
        int[] r = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = v[i] + d;
        }
        return r;
    }

    static void outline(Graphics2D g, int sprite, Color color, int width) {
        int[] c = cell(sprite);
        g.setColor(color);
        // Nested rectangles, each inset by one more pixel, draw a border width pixels thick inside
        // the 16-pixel cell.
        for (int i = 0; i < width; i++) {
            g.drawRect(c[0] + i, c[1] + i, 15 - 2 * i, 15 - 2 * i);
        }
    }

    /**
     * A body, a head above it, a coloured band across the body and a black outline; only the
     * colours differ between figures.
     */
    static void person(Graphics2D g, int sprite, Color body, Color head, Color mark) {
        int[] c = cell(sprite);
        g.setColor(body);
        g.fillRect(c[0] + 4, c[1] + 7, 8, 9);
        g.setColor(head);
        g.fillOval(c[0] + 5, c[1] + 1, 6, 6);
        g.setColor(mark);
        g.fillRect(c[0] + 4, c[1] + 9, 8, 2);
        g.setColor(Color.BLACK);
        g.drawRect(c[0] + 4, c[1] + 7, 7, 8);
    }

    // ---------------------------------------------------------------- 0.tst + 4.png, 1.tst + 5.png: tiles

    static void writeLayoutTiles() throws IOException {
        // The layout sheet has 16 by 6 tiles of 8 pixels, 96 ids. Every tile but POINTER starts as
        // an opaque dark square, so ids drawn by nothing later are never transparent.
        BufferedImage img = new BufferedImage(128, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int t = 0; t < 96; t++) {
            if (t != POINTER) {
                tile8(g, t, new Color(0x101830));
            }
        }
        panel(g, FILL, "");
        panel(g, TOP_RIGHT, "TR");
        panel(g, TOP, "T");
        panel(g, BOTTOM, "B");
        panel(g, LEFT, "L");
        panel(g, RIGHT, "R");
        for (int t : KEY_TOP_LEFT) {
            panel(g, t, "TL");
        }
        for (int t : KEY_BOTTOM_LEFT) {
            panel(g, t, "BL");
        }
        for (int t : KEY_BOTTOM_RIGHT) {
            panel(g, t, "BR");
        }
        // The minus stop is a framed horizontal bar; PLUS below adds the vertical bar.
        int[] at = tile8(g, MINUS, new Color(0x101830));
        g.setColor(Color.WHITE);
        g.drawRect(at[0], at[1], 7, 7);
        g.drawLine(at[0] + 2, at[1] + 4, at[0] + 5, at[1] + 4);
        at = tile8(g, PLUS, new Color(0x101830));
        g.setColor(Color.WHITE);
        g.drawRect(at[0], at[1], 7, 7);
        g.drawLine(at[0] + 2, at[1] + 4, at[0] + 5, at[1] + 4);
        g.drawLine(at[0] + 4, at[1] + 2, at[0] + 4, at[1] + 5);
        for (int t : new int[] {TRACK_TOP, TRACK, TRACK_END}) {
            at = tile8(g, t, new Color(0x101830));
            g.setColor(new Color(0x506080)); // after tile8, which leaves its own colour set
            // TRACK_TOP fills rows 2..7, TRACK all 8 rows and TRACK_END rows 0..5, so a column of
            // them forms one line that stops 2 pixels short of both ends.
            g.fillRect(at[0] + 3, at[1] + (t == TRACK_TOP ? 2 : 0), 2, t == TRACK ? 8 : 6);
        }
        for (int t : THUMB) {
            at = tile8(g, t, new Color(0x101830));
            g.setColor(new Color(0xd0d8f0));
            g.fillRect(at[0] + 2, at[1], 4, 8);
        }
        // Filled with a transparent colour through the Src composite, so the arrow is the only
        // opaque part.
        at = tile8(g, POINTER, new Color(0, 0, 0, 0));
        g.setColor(Color.YELLOW);
        g.fillPolygon(shift(new int[] {1, 7, 4}, at[0]), shift(new int[] {2, 2, 6}, at[1]), 3);
        tile8(g, BAND, new Color(0x543312));
        png(img, "4.png");
        // 8x8 tiles, no extra tiles beyond the sheet
        DataOutputStream out = open("0.tst");
        out.write(bytes(8, 8, 1, 0));
        out.close();
    }

    static int[] tile8(Graphics2D g, int t, Color color) {
        int[] at = {t % 16 * 8, t / 16 * 8};
        // Src replaces pixels including alpha, which lets POINTER be cleared to transparent;
        // SrcOver is restored so later drawing blends. Tile t lies at (t % 16 * 8, t / 16 * 8):
        // BAND, 81, at (8, 40).
        g.setComposite(java.awt.AlphaComposite.Src);
        g.setColor(color);
        g.fillRect(at[0], at[1], 8, 8);
        g.setComposite(java.awt.AlphaComposite.SrcOver);
        return at;
    }

    // a panel tile with a light border on the named sides
    static void panel(Graphics2D g, int t, String sides) {
        // The border lies on the tile's own outer row or column, so the borders of adjacent panels
        // form the edges of a box.
        int[] at = tile8(g, t, new Color(0x2c3c64));
        g.setColor(new Color(0xa0b0d0));
        if (sides.contains("T")) {
            g.drawLine(at[0], at[1], at[0] + 7, at[1]);
        }
        if (sides.contains("B")) {
            g.drawLine(at[0], at[1] + 7, at[0] + 7, at[1] + 7);
        }
        if (sides.contains("L")) {
            g.drawLine(at[0], at[1], at[0], at[1] + 7);
        }
        if (sides.contains("R")) {
            g.drawLine(at[0] + 7, at[1], at[0] + 7, at[1] + 7);
        }
    }

    static void writeMapTiles() throws IOException {
        // RGB sheet of 8 by 4 tiles of 16 pixels, 32 ids, all first painted as grass so unused ids
        // look like plain ground.
        BufferedImage img = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color grass = new Color(0x4a8a30);
        for (int t = 0; t < 32; t++) {
            tile16(g, t, grass);
        }
        // Tiles are drawn in MAP_TILES order through TILE_IDS, so TILE_IDS[k] shows character k.
        int[] at = tile16(g, TILE_IDS[0], grass);
        g.setColor(new Color(0x3a7a28));
        g.fillRect(at[0] + 3, at[1] + 4, 1, 2);
        g.fillRect(at[0] + 11, at[1] + 10, 1, 2);
        tile16(g, TILE_IDS[1], new Color(0xb09060));
        at = tile16(g, TILE_IDS[2], new Color(0x6a7a3a));
        g.setColor(new Color(0x5a6a30));
        g.drawRect(at[0], at[1], 15, 15);
        at = tile16(g, TILE_IDS[3], new Color(0x707070));
        g.setColor(new Color(0x505050));
        g.fillPolygon(shift(new int[] {0, 6, 11, 16, 16, 0}, at[0]), shift(new int[] {12, 4, 8, 3, 16, 16}, at[1]), 6);
        at = tile16(g, TILE_IDS[4], new Color(0x3060c0));
        g.setColor(new Color(0x6090e0));
        g.drawLine(at[0] + 2, at[1] + 5, at[0] + 7, at[1] + 5);
        g.drawLine(at[0] + 8, at[1] + 11, at[0] + 13, at[1] + 11);
        at = tile16(g, TILE_IDS[5], grass);
        g.setColor(new Color(0xd0b080));
        g.fillRect(at[0] + 3, at[1] + 7, 10, 8);
        g.setColor(new Color(0xb03020));
        g.fillPolygon(shift(new int[] {1, 8, 15}, at[0]), shift(new int[] {8, 1, 8}, at[1]), 3);
        g.setColor(new Color(0x603010));
        g.fillRect(at[0] + 7, at[1] + 10, 3, 5);
        at = tile16(g, TILE_IDS[6], grass);
        g.setColor(new Color(0x1a4a18));
        g.fillOval(at[0] + 1, at[1] + 1, 9, 9);
        g.fillOval(at[0] + 6, at[1] + 6, 9, 9);
        at = tile16(g, TILE_IDS[7], grass);
        g.setColor(new Color(0xa0a0a0));
        g.fillRect(at[0] + 2, at[1] + 4, 4, 11);
        g.fillRect(at[0] + 10, at[1] + 2, 4, 13);
        png(img, "5.png");
        // 16x16 tiles, no extra tiles, then the terrain kind of each of the 32 sheet tiles
        DataOutputStream out = open("1.tst");
        out.write(bytes(16, 16, 1, 0));
        // Tiles not listed keep kind 0.
        byte[] kinds = new byte[32];
        for (int k = 0; k < KINDS.length; k++) {
            kinds[TILE_IDS[k]] = (byte) KINDS[k];
        }
        out.write(kinds);
        out.close();
    }

    static int[] tile16(Graphics2D g, int t, Color color) {
        // Tile t lies at (t % 8 * 16, t / 8 * 16): tile 29 at (80, 48).
        int[] at = {t % 8 * 16, t / 8 * 16};
        g.setColor(color);
        g.fillRect(at[0], at[1], 16, 16);
        return at;
    }

    // ---------------------------------------------------------------- .tmp grids

    static void writeBands() throws IOException {
        // 22 columns of 8 pixels span the 176-pixel screen width; the map's top band is two tiles
        // high, the other bands one.
        writeGrid("m3.tmp", filled(22, 2, BAND)); // top band of the map screen
        writeGrid("m1.tmp", filled(22, 1, BAND)); // top band of the battle screen
        writeGrid("m2.tmp", filled(22, 1, BAND)); // bottom band of both
    }

    /**
     * Screen grids are 22 by 26 tiles of 8 pixels, that is 176 by 208, indexed g[x][y].
     */
    static void writeLayouts() throws IOException {
        // main menu: 5 items (no save), 6 (with save: continue), 7 (in game: resume); logo above
        for (int n = 5; n <= 7; n++) {
            byte[][] g = new byte[22][26];
            for (int k = 0; k < n; k++) {
                // Item k takes rows 8 + 2k and 9 + 2k, so the seventh item ends on row 21.
                box(g, 'B', 4, 8 + 2 * k, 17, 9 + 2 * k);
            }
            // The item count, and with it the menu's mode, picks the file name.
            writeGrid(n == 5 ? "i21.tmp" : n == 6 ? "i20.tmp" : "i1.tmp", g);
        }

        // settings: title; label/value rows for sound, difficulty, speed, each with -/+ stops below
        byte[][] g = new byte[22][26];
        box(g, 'A', 0, 0, 21, 1);
        for (int k = 0; k < 3; k++) {
            box(g, 'A', 0, 10 + 3 * k, 10, 11 + 3 * k);
            box(g, 'A', 11, 10 + 3 * k, 21, 11 + 3 * k);
            // Each label/value pair gets its minus stop at column 12 and its plus stop at column
            // 20, on the row just below the pair.
            g[12][12 + 3 * k] = MINUS;
            g[20][12 + 3 * k] = PLUS;
        }
        writeGrid("i2.tmp", g);

        // help and quest log: title, scrolling text with its track
        g = new byte[22][26];
        box(g, 'A', 0, 0, 21, 1);
        // Text spans columns 0..20 and rows 2..24; the track uses column 21.
        box(g, 'A', 0, 2, 20, 24);
        track(g, 21, 2, 24);
        writeGrid("i3.tmp", g);

        // about and name entry: title, text box
        g = new byte[22][26];
        box(g, 'A', 0, 0, 21, 1);
        box(g, 'A', 0, 3, 21, 24);
        writeGrid("i4.tmp", g);

        // trade (i19 units, i5 items): title, gold, 2 rows of 3 + 3 slots, tracks, name, text
        g = new byte[22][26];
        box(g, 'A', 0, 0, 21, 1);
        box(g, 'A', 12, 2, 21, 3);
        // Figure slots three tiles square: columns 0, 3 and 6 for the hero's groups and 11, 14 and
        // 17 for the shop's, in two rows. Column 9 holds the hero side's track and column 20 the
        // shop's.
        for (int x : new int[] {0, 3, 6, 11, 14, 17}) {
            box(g, 'C', x, 4, x + 2, 6);
            box(g, 'C', x, 8, x + 2, 10);
        }
        track(g, 9, 4, 10);
        track(g, 20, 4, 10);
        box(g, 'A', 0, 12, 21, 13);
        box(g, 'A', 0, 14, 21, 24);
        writeGrid("i19.tmp", g);
        writeGrid("i5.tmp", g);

        // artifacts / battle items (i6) and army (i8): title and gold in the top row (these screens
        // repaint everything below y = 14 each frame), 1 row of 5 slots (a longer list pages), name, text
        g = new byte[22][26];
        box(g, 'A', 0, 0, 11, 1);
        box(g, 'A', 12, 0, 21, 1);
        // x = 1, 5, 9, 13, 17 gives five slots with a one-tile gap between them.
        for (int x = 1; x <= 17; x += 4) {
            box(g, 'C', x, 2, x + 2, 4);
        }
        track(g, 21, 2, 4);
        box(g, 'A', 0, 6, 21, 7);
        box(g, 'A', 0, 8, 20, 24);
        track(g, 21, 8, 24);
        writeGrid("i6.tmp", g);
        writeGrid("i8.tmp", g);

        // amount: title, figure, gold, price, total, amount label and value, + and - stops, name, text
        g = new byte[22][26];
        box(g, 'A', 0, 0, 21, 1);
        box(g, 'C', 0, 2, 4, 4);
        box(g, 'A', 12, 2, 21, 3);
        box(g, 'A', 0, 6, 21, 7);
        box(g, 'A', 0, 8, 21, 9);
        box(g, 'A', 0, 10, 8, 11);
        box(g, 'A', 9, 10, 14, 11);
        // Plus above minus in column 17, beside the amount value.
        g[17][10] = PLUS;
        g[17][11] = MINUS;
        box(g, 'A', 0, 13, 21, 14);
        box(g, 'A', 0, 15, 21, 24);
        writeGrid("i7.tmp", g);

        // hero: title, figure, gold, six label/value rows (the logo goes below them)
        g = new byte[22][26];
        box(g, 'A', 0, 0, 21, 1);
        box(g, 'C', 0, 2, 5, 5);
        box(g, 'A', 12, 2, 21, 3);
        for (int k = 0; k < 6; k++) {
            box(g, 'A', 0, 6 + 2 * k, 10, 7 + 2 * k);
            box(g, 'A', 11, 6 + 2 * k, 21, 7 + 2 * k);
        }
        writeGrid("i9.tmp", g);

        // detail: title, figure, gold, name, text
        g = new byte[22][26];
        box(g, 'A', 0, 0, 21, 1);
        box(g, 'C', 0, 2, 2, 4);
        box(g, 'A', 12, 2, 21, 3);
        box(g, 'A', 4, 4, 21, 5);
        box(g, 'A', 0, 7, 21, 24);
        writeGrid("i10.tmp", g);

        // choice: title, gold, header text, options with their track
        g = new byte[22][26];
        box(g, 'A', 0, 0, 21, 1);
        box(g, 'A', 12, 2, 21, 3);
        box(g, 'A', 0, 4, 21, 15);
        box(g, 'A', 0, 16, 20, 24);
        track(g, 21, 16, 24);
        writeGrid("i11.tmp", g);

        // popups: command menu (7 items), battle menu (4), item options / system menu (3)
        writeGrid("i12.tmp", menu(15, 15, 1, 0, 13, 7));
        // The arguments of menu() are width, height, left, top, right and item count. The command
        // menu above fills rows 0..13 of 15, the battle menu rows 0..7 of 9, and the last popup
        // starts one row down at column 0.
        writeGrid("i13.tmp", menu(11, 9, 1, 0, 9, 4));
        writeGrid("i14.tmp", menu(8, 8, 0, 1, 7, 3));

        // message (i15 short, i16 long): title, text with track, OK button; drawn at x = 8
        g = new byte[20][20];
        // 20 tiles make 160 pixels, so at x = 8 the popup leaves 8 pixels on each side of the
        // 176-pixel screen.
        box(g, 'A', 0, 0, 19, 1);
        box(g, 'A', 0, 2, 18, 17);
        track(g, 19, 2, 17);
        box(g, 'B', 7, 18, 12, 19); // below the text area the message screen clears; cursor goes below it
        writeGrid("i15.tmp", g);
        writeGrid("i16.tmp", g);

        // question: title, text, two choices
        g = new byte[20][20];
        box(g, 'A', 0, 0, 19, 1);
        box(g, 'A', 0, 2, 19, 14);
        // Two buttons, on columns 2..8 and 11..17 of rows 16 and 17.
        box(g, 'B', 2, 16, 8, 17);
        box(g, 'B', 11, 16, 17, 17);
        writeGrid("i18.tmp", g);

        // battle field: 11x12 open ground (16 px tiles)
        writeGrid("i17.tmp", filled(11, 12, TILE_IDS[MAP_TILES.indexOf(',')]));
    }

    // a popup of n menu items (B regions), 2 rows each
    static byte[][] menu(int w, int h, int x, int y, int x2, int n) {
        // The grid is w by h tiles; item k covers rows y + 2k and y + 2k + 1 between columns x and
        // x2.
        byte[][] g = new byte[w][h];
        for (int k = 0; k < n; k++) {
            box(g, 'B', x, y + 2 * k, x2, y + 1 + 2 * k);
        }
        return g;
    }

    // A region: its top-left, bottom-left and bottom-right key tiles make the scan find it
    // (A text, B menu item, C figure slot); the other cells are plain panel tiles.
    static void box(byte[][] g, char kind, int x, int y, int x2, int y2) {
        // Top and bottom rows win over the sides, so a two-row box has no LEFT or RIGHT tiles; the
        // corners are replaced afterwards.
        for (int i = x; i <= x2; i++) {
            for (int j = y; j <= y2; j++) {
                int t = FILL;
                if (j == y) {
                    t = TOP;
                } else if (j == y2) {
                    t = BOTTOM;
                } else if (i == x) {
                    t = LEFT;
                } else if (i == x2) {
                    t = RIGHT;
                }
                g[i][j] = (byte) t;
            }
        }
        // Kind A, B or C picks the corner set; any other letter gives index -1 and throws.
        // Example: box(g, 'B', 4, 8, 17, 9) puts 69 at (4, 8), 70 at (4, 9), 71 at (17, 9) and
        // TOP_RIGHT at (17, 8).
        int k = "ABC".indexOf(kind);
        g[x][y] = (byte) new int[] {6, 69, 78}[k];
        g[x][y2] = (byte) new int[] {12, 70, 79}[k];
        g[x2][y2] = (byte) new int[] {13, 71, 80}[k];
        g[x2][y] = TOP_RIGHT;
    }

    // a scroll track: its top and bottom markers with a line between
    static void track(byte[][] g, int x, int y, int y2) {
        for (int j = y; j <= y2; j++) {
            g[x][j] = TRACK;
        }
        // The end markers overwrite the plain line tiles set by the loop.
        g[x][y] = TRACK_TOP;
        g[x][y2] = TRACK_END;
    }

    static byte[][] filled(int w, int h, int tile) {
        // Column-major like every grid here: g[x] is one column of h tiles.
        byte[][] g = new byte[w][h];
        for (byte[] column : g) {
            java.util.Arrays.fill(column, (byte) tile);
        }
        return g;
    }

    // areas 12 and 13 (left/right neighbours): rock around, one road gap on the shared edge
    static void writeAreas() throws IOException {
        writeGrid("12.tmp", area(AREA_12));
        writeGrid("13.tmp", area(AREA_13));
    }

    static byte[][] area(String[] rows) {
        // The width comes from the first row, and every row must be as long. A character outside
        // MAP_TILES gives index -1 and throws.
        byte[][] g = new byte[rows[0].length()][rows.length];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                // Row strings are transposed into columns, so rows[y].charAt(x) becomes g[x][y].
                g[x][y] = (byte) TILE_IDS[MAP_TILES.indexOf(rows[y].charAt(x))];
            }
        }
        return g;
    }

    // width, height, then the columns (x outer, y inner)
    static void writeGrid(String name, byte[][] g) throws IOException {
        DataOutputStream out = open(name);
        // Width and height as shorts, then column after column. g must be non-empty with columns
        // of equal length, since the height is read from g[0].
        out.writeShort(g.length);
        out.writeShort(g[0].length);
        for (byte[] column : g) {
            out.write(column);
        }
        out.close();
    }

    // ---------------------------------------------------------------- 1, 12, 2, 9 .png: pictures

    static void writeSplashes() throws IOException {
        // A full-screen 176 by 208 picture.
        BufferedImage img = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The gradient runs from the top to y = 140 and keeps its end colour below that line.
        g.setPaint(new GradientPaint(0, 0, new Color(0x203070), 0, 140, new Color(0xe09050)));
        g.fillRect(0, 0, 176, 208);
        g.setColor(new Color(0xffe080));
        g.fillOval(68, 90, 40, 40);
        g.setColor(new Color(0x2a5a20));
        g.fillOval(-60, 120, 200, 160);
        g.fillOval(60, 130, 200, 160);
        png(img, "1.png");

        img = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
        g = img.createGraphics();
        g.setColor(new Color(0x101828));
        g.fillRect(0, 0, 176, 208);
        g.setColor(new Color(0x303848));
        g.fillRect(38, 100, 100, 70);
        for (int x = 38; x < 138; x += 20) {
            g.fillRect(x, 92, 10, 8);
        }
        g.fillRect(28, 70, 24, 100);
        g.fillRect(124, 70, 24, 100);
        g.setColor(new Color(0xffd060));
        g.fillRect(80, 140, 16, 30);
        g.setColor(new Color(0x2a3a20));
        g.fillRect(0, 170, 176, 38);
        png(img, "12.png");

        // logo: a framed shield with two crossed swords
        img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        g = img.createGraphics();
        g.setColor(new Color(0x601818));
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(0xe0b030));
        g.drawRect(1, 1, 117, 37);
        g.setStroke(new BasicStroke(3));
        g.drawLine(30, 8, 90, 32);
        g.drawLine(90, 8, 30, 32);
        g.setColor(new Color(0x3050c0));
        g.fillPolygon(new int[] {48, 72, 72, 60, 48}, new int[] {8, 8, 24, 34, 24}, 5);
        png(img, "2.png");

        // world overview: 4x4 areas of 32 px; areas 12 and 13 drawn at 2 px per map cell
        img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        g = img.createGraphics();
        g.setColor(new Color(0x406030));
        g.fillRect(0, 0, 128, 128);
        Color[] colors = {new Color(0x4a8a30), new Color(0xb09060), new Color(0x6a7a3a), new Color(0x707070),
            new Color(0x3060c0), new Color(0xb03020), new Color(0x1a4a18), new Color(0xa0a0a0)};
        String[][] maps = {AREA_12, AREA_13};
        for (int m = 0; m < 2; m++) {
            // Area a goes to cell (a % 4, a / 4) of 32 pixels: area 12 at (0, 96), area 13 at (32,
            // 96). Their 12 by 13 cells at 2 pixels fill 24 by 26 of the cell.
            int x0 = (12 + m) % 4 * 32;
            int y0 = (12 + m) / 4 * 32;
            for (int y = 0; y < maps[m].length; y++) {
                for (int x = 0; x < maps[m][y].length(); x++) {
                    // colors follows MAP_TILES order, so each character gets the base colour of
                    // its tile.
                    g.setColor(colors[MAP_TILES.indexOf(maps[m][y].charAt(x))]);
                    g.fillRect(x0 + x * 2, y0 + y * 2, 2, 2);
                }
            }
        }
        g.setColor(new Color(0x203018));
        for (int i = 0; i <= 4; i++) {
            g.drawLine(i * 32, 0, i * 32, 127);
            g.drawLine(0, i * 32, 127, i * 32);
        }
        png(img, "9.png");
    }

    // ---------------------------------------------------------------- 0..10.amr: sounds

    static void writeSounds() throws IOException {
        // Eleven clips, 0.amr to 10.amr.
        for (int i = 0; i <= 10; i++) {
            DataOutputStream out = open(i + ".amr");
            out.writeBytes("#!AMR\n");
            out.writeByte(0x7C); // one NO_DATA frame
            out.close();
        }
    }

    // ---------------------------------------------------------------- helpers

    static DataOutputStream open(String name) throws IOException {
        // Opens for writing, replacing any earlier file of that name.
        return new DataOutputStream(new FileOutputStream(OUT + name));
    }

    static void png(BufferedImage img, String name) throws IOException {
        ImageIO.write(img, "png", new File(OUT + name));
    }

    /**
     * Each value is cut to its low 8 bits, so -1 becomes 0xFF and 200 becomes -56.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
