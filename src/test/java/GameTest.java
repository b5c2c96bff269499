/*
 * Plays the game as a player would, through the canvas key callbacks and ArcadeSprite.updateGame
 * stepped on a test clock, and checks ArcadeSprite's public fields, the cell frames in
 * Game.cellStates, painted pixels and stored records. Before each test the data is loaded again
 * and the start events sent, after resetting statics an earlier test may have changed. The helpers
 * build on one another: step moves time and updates once, until steps 20 ms at a time with a
 * one-minute cap, play presses a key and waits until the player is idle, and board replaces the
 * placed items so results do not depend on random placement. Record tests delete every store
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays the game through its own start, keys and updates on MicroEmulator's headless device. The
 * test steps the clock and updateGame itself, so no game loop runs beside it.
 */
public class GameTest
{
    /**
     * Starts at the real time and only moves forward, so currentTime keeps rising across tests.
     */
    private static long now = System.currentTimeMillis();
    /**
     * Replaced in each start, so keys and paints go to the newest canvas.
     */
    private static ArcadeCanvas canvas;

    @BeforeClass
    public static void device()
    {
        // No MIDlet is named, so the device is set up and Game's loop is not started.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system"});
    }

    @Before
    public void start() throws Exception
    {
        // A new program starts with these cleared; an earlier test may leave them set.
        ArcadeSprite.subState = 0;
        ArcadeSprite.lastKey = 0;
        ArcadeSprite.trigger = ArcadeSprite.triggerHeld = ArcadeSprite.bouncerHit = ArcadeSprite.railStopped = false;

        // What Game.startApp does, less the loop thread.
        Game.load();
        // Building the canvas also makes it the one gameAction and refresh use.
        canvas = new ArcadeCanvas();
        Game.send(6);
        Game.send(1);
    }

    private static void step(int ms)
    {
        now += ms;
        ArcadeCanvas.currentTime = now;
        ArcadeSprite.updateGame();
    }

    private static void until(BooleanSupplier done)
    {
        for (int i = 0; !done.getAsBoolean(); i++)
        {
            // 3000 steps of 20 ms is one minute of game time.
            assertTrue("still waiting after a minute of game time", i < 3000);
            step(20);
        }
    }

    private static void key(int keyCode)
    {
        canvas.keyPressed(keyCode);
        // Press and release come with no step between them, so no held-key repeat can happen.
        canvas.keyReleased(keyCode);
    }

    // A key, then the game runs until the player is idle again.
    private static void play(int keyCode)
    {
        key(keyCode);
        until(() -> ArcadeSprite.subState == 0);
    }

    private static int arrow(int gameAction)
    {
        // getKeyCode maps a game action to this device's key code, so arrows work on any keypad.
        return canvas.getKeyCode(gameAction);
    }

    // The columns drop and a key starts the level, as a player sees it.
    private static void begin()
    {
        until(() -> ArcadeSprite.state == 5);
        key(Canvas.KEY_NUM0);
        // State 3 is the one in which the tests play the level.
        until(() -> ArcadeSprite.state == 3);
    }

    // The last column has stopped bouncing and the rail has pushed the columns aside.
    private static boolean settled()
    {
        return ArcadeSprite.railStopped && ArcadeSprite.columnRising[0];
    }

    private static void deleteStores() throws Exception
    {
        // listRecordStores gives null when there are no stores, hence the null check.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
        {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    // An empty board with the given items, each as col, row, item.
    private static void board(int... items)
    {
        // Item 0 is an empty cell; 1, 2 and 3 are pellet, bonus and power, and board(4, 4, 1) puts
        // a pellet at column 4, row 4.
        for (short[] column : ArcadeSprite.cellGrid)
        {
            Arrays.fill(column, (short) 0);
        }
        for (int i = 0; i < items.length; i += 3)
        {
            ArcadeSprite.cellGrid[items[i]][items[i + 1]] = (short) items[i + 2];
        }
    }

    private static int cell(int col, int row)
    {
        // Layer 1 is the board in row order, so cell(5, 4) reads index 37 when there are 8
        // columns.
        return Game.cellStates[1][col + row * ArcadeSprite.colCount];
    }

    private static Image paint()
    {
        Image image = Image.createImage(ArcadeCanvas.screenWidth, ArcadeCanvas.screenHeight);
        // Paints into an off-screen image the size of the screen, as a real repaint would.
        canvas.paint(image.getGraphics());
        return image;
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    // Wins the round by finding the last pellet and waits for the next level's columns.
    private static void winRound()
    {
        // One pellet under the player and pelletsLeft at 1 make the next select end the round.
        board(ArcadeSprite.cellCol, ArcadeSprite.cellRow, 1);
        ArcadeSprite.pelletsLeft = 1;
        play(Canvas.KEY_NUM5);
        until(() -> ArcadeSprite.state == 5);
    }

    /**
     * The player starts on cell (4, 4), and the level-1 score of 200 is the base the later tests
     * add to.
     */
    @Test
    public void startDropsTheColumnsAndAKeyStartsLevelOne()
    {
        step(20);
        assertEquals(5, ArcadeSprite.state);
        assertEquals(1, ArcadeSprite.level);
        assertEquals(3, Game.screenState);

        until(GameTest::settled);
        paint();
        // A full second with no key still leaves the settled columns waiting.
        step(1000);
        assertEquals("settled columns wait for a key", 5, ArcadeSprite.state);

        key(Canvas.KEY_NUM0);
        until(() -> ArcadeSprite.state == 3);
        assertEquals(1, ArcadeSprite.level);
        assertEquals(20, ArcadeSprite.energy);
        assertEquals(3, ArcadeSprite.pelletsLeft);
        assertEquals(200, ArcadeSprite.score);
        assertEquals(3, ArcadeSprite.lives);
    }

    @Test
    public void arrowsAndDigitsMoveOneCellAndTheEdgeHolds()
    {
        begin();
        key(arrow(Canvas.RIGHT));
        assertEquals(4, ArcadeSprite.subState);
        assertEquals(5, ArcadeSprite.cellCol);
        until(() -> ArcadeSprite.subState == 0);
        assertEquals("the glide ends on the cell", 5 * 16, ArcadeSprite.playerX);

        play(arrow(Canvas.DOWN));
        assertEquals(5, ArcadeSprite.cellRow);
        // Digits move like a keypad: from (4, 5), 7 goes down-left to (4, 6); then 3 goes up-right
        // to (5, 5) and 9 down-right to (6, 6).
        play(Canvas.KEY_NUM7);
        assertEquals(4, ArcadeSprite.cellCol);
        assertEquals(6, ArcadeSprite.cellRow);
        play(Canvas.KEY_NUM3);
        play(Canvas.KEY_NUM9);
        assertEquals(6, ArcadeSprite.cellCol);
        assertEquals(6, ArcadeSprite.cellRow);
        assertEquals(6 * 16, ArcadeSprite.playerY);

        // Six presses of 1 reach (0, 0) from (6, 6); the last two are held at the edge.
        for (int i = 0; i < 8; i++)
        {
            play(Canvas.KEY_NUM1);
        }
        assertEquals(0, ArcadeSprite.cellCol);
        assertEquals(0, ArcadeSprite.cellRow);
        assertEquals(0, ArcadeSprite.playerX);
    }

    @Test
    public void fiveRevealsPelletsBonusPowerAndMisses()
    {
        begin();
        // Pellets at (4,4), (5,4) and (0,0), a bonus at (6,4) and a power cell at (7,4).
        board(4, 4, 1, 5, 4, 1, 0, 0, 1, 6, 4, 2, 7, 4, 3);

        // A pellet under the player scores 100, lowers pelletsLeft from 3 to 2 and costs one
        // energy, and its cell shows frame 1.
        play(Canvas.KEY_NUM5);
        assertEquals(1, cell(4, 4));
        assertEquals(200 + 100, ArcadeSprite.score);
        assertEquals(2, ArcadeSprite.pelletsLeft);
        assertEquals(19, ArcadeSprite.energy);

        play(Canvas.KEY_NUM6);
        play(Canvas.KEY_NUM5);
        assertEquals("the second pellet in a row counts double", 200 + 100 + 200, ArcadeSprite.score);

        play(Canvas.KEY_NUM6);
        play(Canvas.KEY_NUM5);
        assertEquals(2, cell(6, 4));
        // The bonus cell shows frame 2 and lifts energy to 27.
        assertEquals(18 + 9, ArcadeSprite.energy);

        play(Canvas.KEY_NUM6);
        play(Canvas.KEY_NUM5);
        assertEquals(3, cell(7, 4));
        // The power cell adds a life, so 3 becomes 4.
        assertEquals(4, ArcadeSprite.lives);

        // (4,5) sees the pellets at (4,4) on its column and (5,4) on a diagonal.
        play(Canvas.KEY_NUM7);
        play(Canvas.KEY_NUM4);
        play(Canvas.KEY_NUM4);
        assertEquals(4, ArcadeSprite.cellCol);
        assertEquals(5, ArcadeSprite.cellRow);
        // A miss costs 10, so 500 becomes 490, and the cell shows 5 plus the pellets on its lines,
        // found ones included.
        play(Canvas.KEY_NUM5);
        assertEquals(5 + 2, cell(4, 5));
        assertEquals(500 - 10, ArcadeSprite.score);
        assertEquals(1, ArcadeSprite.pelletsLeft);

        ArcadeSprite.score = 5;
        play(Canvas.KEY_NUM8);
        play(Canvas.KEY_NUM5);
        assertEquals("a miss never takes the score below 0", 0, ArcadeSprite.score);
        // From (4, 6) only the pellet at (4, 4) lies on its lines, so the cell shows 6.
        assertEquals(5 + 1, cell(4, 6));

        // On a board of 8 columns and 6 rows the column walk ends at the last row.
        Game.layoutData[1][5] = 6;
        Game.send(6);
        Game.send(1);
        begin();
        board(4, 0, 1, 4, 5, 1, 0, 3, 1);
        play(Canvas.KEY_NUM5);
        // 8 counts (4, 0) and (4, 5) on the column and (0, 3) on the row, so row 5, the last of
        // six, is still searched.
        assertEquals(5 + 3, cell(4, 3));
    }

    @Test
    public void fiveOverTheBouncerHitsItInsteadOfTheCell()
    {
        begin();
        board(4, 4, 1);
        // The player's centre is at 97, 93 on the screen.
        ArcadeSprite.bouncer.posX = 87;
        ArcadeSprite.bouncer.posY = 85;

        // The select costs one energy, and the hit adds 30 to 60 points to the 200.
        key(Canvas.KEY_NUM5);
        assertEquals(19, ArcadeSprite.energy);
        assertTrue(ArcadeSprite.score >= 230 && ArcadeSprite.score <= 260);
        step(40);
        // Two steps later the bouncer is 4 pixels above its start of 85.
        assertEquals("the fall starts upward", 81, ArcadeSprite.bouncer.posY);

        until(() -> ArcadeSprite.subState == 0);
        assertEquals("the cell under the bouncer is not eaten", 0, cell(4, 4));
        until(() -> !ArcadeSprite.bouncerHit);
        assertFalse(ArcadeSprite.bouncer.active);
    }

    @Test
    public void starFlagsAndFloodsTheLinesOfAFinishedNumber()
    {
        begin();
        board(5, 4, 1);
        // A star on a hidden cell flags it as frame 4, and a second star takes the flag off.
        key(Canvas.KEY_STAR);
        assertEquals(4, cell(4, 4));
        key(Canvas.KEY_STAR);
        assertEquals(0, cell(4, 4));

        play(Canvas.KEY_NUM5);
        assertEquals(5 + 1, cell(4, 4));
        byte[] before = Game.cellStates[1].clone();
        key(Canvas.KEY_STAR);
        assertTrue("the pellet on its row is still hidden", Arrays.equals(before, Game.cellStates[1]));

        // Revealing the pellet at (5, 4) and going back to (4, 4) leaves no hidden pellet on that
        // cell's lines.
        play(Canvas.KEY_NUM6);
        play(Canvas.KEY_NUM5);
        play(Canvas.KEY_NUM4);
        key(Canvas.KEY_STAR);
        for (int col = 0; col < 8; col++)
        {
            for (int row = 0; row < 8; row++)
            {
                boolean line = col == 4 || row == 4 || col == row || col + row == 8;
                // The cell stays 6, the found pellet stays 1, and every other cell on the row,
                // column or either diagonal through (4, 4) gets a flag.
                int expected = col == 4 && row == 4 ? 6 : col == 5 && row == 4 ? 1 : line ? 4 : 0;
                assertEquals(col + "," + row, expected, cell(col, row));
            }
        }
    }

    @Test
    public void poundTakesOneLayerOffEveryFlag()
    {
        begin();
        // The first star flags (4, 4); the star on (5, 4) gives (4, 4) a second layer, so one
        // pound leaves it shown and clears (5, 4), which had one.
        key(Canvas.KEY_STAR);
        play(Canvas.KEY_NUM6);
        key(Canvas.KEY_STAR);
        assertEquals(2, ArcadeSprite.flagLayers[4][4]);

        key(Canvas.KEY_POUND);
        assertEquals(4, cell(4, 4));
        assertEquals("its last layer gone, the flag is hidden again", 0, cell(5, 4));
        key(Canvas.KEY_POUND);
        assertEquals(0, cell(4, 4));
    }

    @Test
    public void theLastPelletWinsTheRoundAndBanksTheScore()
    {
        begin();
        board(4, 4, 1);
        ArcadeSprite.pelletsLeft = 1;
        play(Canvas.KEY_NUM5);
        // One step after the last pellet, state 6 is the round-won state.
        step(20);
        assertEquals(6, ArcadeSprite.state);
        paint();

        until(() -> ArcadeSprite.state == 5);
        step(20);
        assertEquals(2, ArcadeSprite.level);
        // The round's 300 points move into bankedScore and score starts again at 0.
        assertEquals(200 + 100, ArcadeSprite.bankedScore);
        assertEquals(0, ArcadeSprite.score);
    }

    @Test
    public void energyRunningOutShowsTheMissedPelletsAndCostsALife()
    {
        begin();
        board(0, 0, 1, 7, 7, 1);
        ArcadeSprite.energy = 1;
        play(Canvas.KEY_NUM5);
        step(20);
        // Energy at 0 moves to state 1, and the next step shows the missed pellets at (0, 0) and
        // (7, 7).
        assertEquals(1, ArcadeSprite.state);
        step(20);
        assertEquals(1, cell(0, 0));
        assertEquals(1, cell(7, 7));
        paint();

        until(() -> ArcadeSprite.state == 5);
        assertEquals(2, ArcadeSprite.lives);
        // A life is lost and the level stays 1.
        assertEquals(1, ArcadeSprite.level);
    }

    @Test
    public void gameOverKeepsTheTopFiveAndAKeyStartsANewGame() throws Exception
    {
        deleteStores();
        byte[] data = new byte[15];
        int[] best = {500, 300, 200, 100, 50};
        for (int i = 0; i < 5; i++)
        {
            Game.intToBytes(best[i], data, 0);
            Game.writeRecord(2, 20 + i, data, 0);
        }

        begin();
        board(0, 0, 1);
        ArcadeSprite.lives = 1;
        ArcadeSprite.energy = 1;
        ArcadeSprite.bankedScore = 200;
        play(Canvas.KEY_NUM5);
        until(() -> Game.screenState == 8);

        // A final score of 200 ties third place, goes in below it and pushes 50 out.
        int[] expected = {500, 300, 200, 200, 100};
        for (int i = 0; i < 5; i++)
        {
            Game.readRecord(2, 20 + i, data, 0);
            assertEquals("place " + (i + 1), expected[i], Game.bytesToInt(data, 0));
        }
        Game.readRecord(101, 30, data, 0);
        assertEquals(200, Game.bytesToInt(data, 0));
        Image screen = paint();
        boolean text = false;
        for (int x = 0; x < ArcadeCanvas.screenWidth; x++)
        {
            // Row 28 lies inside the first line of text, drawn from y 20.
            text |= pixel(screen, x, 28) != 0;
        }
        assertTrue("the score screen shows text", text);

        // A key on the score screen sends event 1 instead of 4, so screenState is already 3 before
        // the release.
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(3, Game.screenState);
        canvas.keyReleased(Canvas.KEY_NUM0);
        begin();
        assertEquals(1, ArcadeSprite.level);
        assertEquals(3, ArcadeSprite.lives);
        // A new game gives back the level-1 total of 200.
        assertEquals(200, ArcadeSprite.score + ArcadeSprite.bankedScore);
    }

    @Test
    public void theBoardLivesOnAndTheHudDraws()
    {
        begin();
        boolean rightIn = false, rightOut = false, leftIn = false, leftOut = false, bouncerLeft = false, spawnerShown = false, spawnerHidden = false;
        // 1500 steps is 30 seconds of game time; painting every 100 steps draws the board while
        // the sprites move.
        for (int i = 0; i < 1500; i++)
        {
            step(20);
            rightIn |= ArcadeSprite.rightSlider.active && ArcadeSprite.rightSlider.posX < ArcadeCanvas.screenWidth;
            rightOut |= rightIn && ArcadeSprite.rightSlider.posX > ArcadeCanvas.screenWidth;
            leftIn |= ArcadeSprite.leftSlider.active && ArcadeSprite.leftSlider.posX == 0;
            leftOut |= leftIn && ArcadeSprite.leftSlider.posX < -Game.imageWidths[ArcadeSprite.leftSlider.kind];
            bouncerLeft |= ArcadeSprite.bouncer.posX < -Game.imageWidths[ArcadeSprite.bouncer.kind];
            spawnerShown |= ArcadeSprite.spawner.active;
            spawnerHidden |= spawnerShown && !ArcadeSprite.spawner.active;
            if (i % 100 == 0)
            {
                paint();
            }
        }
        assertTrue(rightIn && rightOut && leftIn && leftOut);
        assertTrue("the bouncer crossed the screen", bouncerLeft);
        assertTrue(spawnerShown && spawnerHidden);

        // Row 7 lies below the bouncer's flight; 89, 133 is a corner of cell (4,7) that the player leaves free.
        play(Canvas.KEY_NUM8);
        play(Canvas.KEY_NUM8);
        play(Canvas.KEY_NUM8);
        int hidden = pixel(paint(), 89, 133);
        play(Canvas.KEY_NUM5);
        assertTrue("a revealed cell shows another frame", pixel(paint(), 89, 133) != hidden);
    }

    @Test
    public void aHeldKeyRepeatsAfterADelayButFiveDoesNot()
    {
        begin();
        // The first move comes at once; a hold of under 200 ms brings no repeat, while holding
        // longer moves once more.
        canvas.keyPressed(arrow(Canvas.RIGHT));
        until(() -> ArcadeSprite.subState == 0);
        step(20);
        assertEquals("no repeat within 200 ms", 5, ArcadeSprite.cellCol);
        until(() -> ArcadeSprite.cellCol == 6);
        canvas.keyReleased(arrow(Canvas.RIGHT));
        until(() -> ArcadeSprite.subState == 0);
        // After the release, a second passes with no further move.
        step(1000);
        assertEquals(6, ArcadeSprite.cellCol);

        canvas.keyPressed(Canvas.KEY_NUM5);
        until(() -> ArcadeSprite.subState == 0);
        int selects = 0;
        // A held 5 is sampled for one second; subState 2 marks a select.
        for (int i = 0; i < 50; i++)
        {
            step(20);
            selects += ArcadeSprite.subState == 2 ? 1 : 0;
        }
        assertTrue("a held 5 selects the cell once more at most", selects <= 1);
        assertEquals(0, ArcadeSprite.subState);
    }

    @Test
    public void eachLevelPlacesItsItemsOneToACell()
    {
        begin();
        for (int level = 1; level <= 12; level++)
        {
            // Setting state 5, the level and trigger starts that level at once, as a key would.
            ArcadeSprite.state = 5;
            ArcadeSprite.level = level;
            ArcadeSprite.trigger = true;
            until(() -> ArcadeSprite.state == 3);

            int[] found = new int[4];
            for (short[] column : ArcadeSprite.cellGrid)
            {
                for (short item : column)
                {
                    // found[0] counts the empty cells; indexes 1 to 3 count pellets, bonuses and
                    // power cells.
                    found[item]++;
                }
            }
            int[] placed = {ArcadeSprite.pelletCount, ArcadeSprite.bonusCount, ArcadeSprite.powerCount};
            assertEquals("level " + level, Arrays.toString(placed), Arrays.toString(Arrays.copyOfRange(found, 1, 4)));
            assertEquals(ArcadeSprite.pelletCount, ArcadeSprite.pelletsLeft);
            if (level == 3)
            {
                assertEquals("[5, 6, 5]", Arrays.toString(placed));
            }
            if (level > 10)
            {
                assertEquals("the default set", "[5, 2, 1]", Arrays.toString(placed));
                assertEquals(10, ArcadeSprite.energy);
                assertEquals(100, ArcadeSprite.score);
            }
        }

        // Winning at level 99 keeps the level at 99.
        ArcadeSprite.level = 99;
        winRound();
        assertEquals("the level stops at 99", 99, ArcadeSprite.level);
    }

    @Test
    public void theColumnsSettleAndTheRailPushesThemAside()
    {
        step(20);
        // One step in the columns have begun; their start values are copied so the final shift can
        // be compared.
        short[][] start = new short[ArcadeSprite.columnCount][];
        for (int i = 0; i < start.length; i++)
        {
            start[i] = ArcadeSprite.columns[i].clone();
        }
        until(GameTest::settled);
        ArcadeSprite rail = ArcadeSprite.sprites[ArcadeSprite.railSpriteIndex];
        assertEquals(ArcadeSprite.railStopX + ArcadeSprite.railPlaqueWidth / 2, rail.posX);
        for (int i = 0; i < start.length; i++)
        {
            assertEquals(ArcadeSprite.columnRestY, ArcadeSprite.columns[i][0]);
            // Each column's index 3 has moved left by half the plaque width, and index 0 rests at
            // columnRestY.
            assertEquals("column " + i, start[i][3] - ArcadeSprite.railPlaqueWidth / 2, ArcadeSprite.columns[i][3]);
        }

        // From level 10 on the rail pushes a whole rail width.
        begin();
        ArcadeSprite.level = 9;
        // Winning level 9 starts level 10.
        winRound();
        until(GameTest::settled);
        for (int i = 0; i < start.length; i++)
        {
            assertEquals("column " + i, start[i][3] - ArcadeSprite.railPlaqueWidth, ArcadeSprite.columns[i][3]);
        }
    }

    @Test
    public void recordsNeverWrittenReadAsZeros() throws Exception
    {
        deleteStores();
        byte[] data = new byte[15];
        Arrays.fill(data, (byte) 7);
        // Record 22 in an empty store reads as all zeros, although the buffer held 7s.
        Game.readRecord(2, 22, data, 0);
        assertTrue(Arrays.equals(new byte[15], data));

        Game.intToBytes(42, data, 0);
        // Writing record 24 pads ids 1 to 23 with empty records, so 21 exists but still reads as
        // zeros.
        Game.writeRecord(2, 24, data, 0);
        Arrays.fill(data, (byte) 7);
        Game.readRecord(2, 21, data, 0);
        assertTrue("an id below a written one", Arrays.equals(new byte[15], data));
        Game.readRecord(2, 24, data, 0);
        assertEquals(42, Game.bytesToInt(data, 0));
    }
}
