/*
 * Loads the packed game data and images, then serves ArcadeSprite with a big-endian reader over
 * that data, drawing of frame strips and tile layers, random numbers, tones, and byte records kept
 * in numbered record stores. startApp runs load before the canvas exists, because the events it
 * sends and every later paint or update read the static arrays that load fills. readPosition is a
 * cursor shared with ArcadeSprite: load places it at each sprite record before that sprite loads,
 * and tableIndex sets dataStart to a table's fields. Records hold ints as four big-endian bytes,
 * written and read by intToBytes and bytesToInt.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet. It holds the game data, the images, the records and the screens that ArcadeSprite
 * works on.
 */
public final class Game extends MIDlet
{
    public static int currentGame = 10;
    /**
     * originX and originY are added to every cell position that drawLayer draws.
     */
    public static int keyCode, screenState, originX, originY;
    public static Graphics graphics;
    /**
     * The whole of /game.dat; every reader takes bytes from readPosition and moves it forward.
     */
    private static byte[] data;
    public static int readPosition, dataStart;
    /**
     * Offset in data of each table's field bytes, filled by load and handed out through
     * tableIndex.
     */
    private static int[] tableStarts;
    public static short[] currentAnimationTable;
    public static short[][] animationRanges;
    public static byte[] animationFrames;
    private static Image[] images;
    /**
     * A width is one frame, the image width divided by its frame count; a height is the whole
     * image.
     */
    public static int[] imageWidths, imageHeights;
    public static short[][] layoutData;
    /**
     * One byte per cell, in row order, giving the frame drawLayer draws in that cell.
     */
    public static byte[][] cellStates;
    /**
     * Empty until openScreen runs, so paintScreen draws only the black background before then.
     */
    private static String[] screenText = new String[0];
    private static final Random RANDOM = new Random();

    protected void startApp() throws MIDletStateChangeException
    {
        try
        {
            load();
        } catch (Exception e)
        {
            // Any failure in load stops the start, so no canvas or loop ever runs on half-loaded
            // data.
            throw new MIDletStateChangeException(e.toString());
        }
        ArcadeCanvas canvas = new ArcadeCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        // Both events are handled before the loop thread starts, so the first updateGame sees
        // their results.
        send(6);
        send(1);
        new Thread(canvas).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    // handleEvent declares Exception, which the key and start callbacks may not throw.
    static void send(int event)
    {
        try
        {
            ArcadeSprite.handleEvent(event);
        } catch (Exception e)
        {
            // A failing event is printed and dropped, and the caller carries on.
            e.printStackTrace();
        }
    }

    /**
     * Reads /game.dat, big-endian, in this order:
     * short n, n bytes: animationFrames;
     * byte n, n bytes: the frame count of image i, stored as /i.png with its frames side by side;
     * byte n, n layers: 9 shorts of layoutData (image, 0, tile width and height, columns, rows,
     * 0, x, y), then columns * rows bytes of cellStates;
     * 8 shorts: ArcadeSprite.spriteLayout;
     * byte n, n tables: byte a, a pairs of shorts (animationRanges), byte f, f bytes of the
     * fields that load() reads at dataStart (the image, then, but for mode 1, the frame delay, and
     * for mode 3 the cycle length as an int and the step size);
     * short n, n sprite records of 6 bytes: header (mode << 8 | table), x, y.
     */
    static void load() throws Exception
    {
        // A missing resource gives a null stream, so the first read throws and startApp reports
        // it.
        InputStream in = Game.class.getResourceAsStream("/game.dat");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; )
        {
            out.write(b);
        }
        data = out.toByteArray();
        // Reset so that load can run again from the start, as each test does.
        readPosition = 0;

        animationFrames = new byte[readShort()];
        for (int i = 0; i < animationFrames.length; i++)
        {
            animationFrames[i] = readByte();
        }

        // Counts read with readByte are signed, so they must stay between 0 and 127 to build the
        // arrays.
        int n = readByte();
        images = new Image[n];
        imageWidths = new int[n];
        imageHeights = new int[n];
        for (int i = 0; i < n; i++)
        {
            images[i] = Image.createImage("/" + i + ".png");
            // For example, a 64-pixel-wide image with 4 frames gives frames 16 pixels wide.
            imageWidths[i] = images[i].getWidth() / readByte();
            imageHeights[i] = images[i].getHeight();
        }

        n = readByte();
        layoutData = new short[n][9];
        cellStates = new byte[n][];
        for (int i = 0; i < n; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                layoutData[i][j] = readShort();
            }
            // Columns times rows, so a layer of 8 columns and 8 rows reads 64 state bytes.
            cellStates[i] = new byte[layoutData[i][4] * layoutData[i][5]];
            for (int j = 0; j < cellStates[i].length; j++)
            {
                cellStates[i][j] = readByte();
            }
        }

        for (int i = 0; i < 8; i++)
        {
            ArcadeSprite.spriteLayout[i] = readShort();
        }

        n = readByte();
        animationRanges = new short[n][];
        tableStarts = new int[n];
        for (int i = 0; i < n; i++)
        {
            // The stored count is of pairs, so the array holds twice that many shorts.
            animationRanges[i] = new short[readByte() * 2];
            for (int j = 0; j < animationRanges[i].length; j++)
            {
                animationRanges[i][j] = readShort();
            }
            int fields = readByte();
            // Only the start of the fields is kept; the cursor skips past them here.
            tableStarts[i] = readPosition;
            readPosition += fields;
        }

        // load() leaves readPosition in the table, so each record's position is set here.
        ArcadeSprite.sprites = new ArcadeSprite[readShort()];
        int records = readPosition;
        for (int i = 0; i < ArcadeSprite.sprites.length; i++)
        {
            // Each record is 6 bytes from where the list starts, so sprite 2 reads from records +
            // 12.
            readPosition = records + i * 6;
            ArcadeSprite.sprites[i] = new ArcadeSprite();
            ArcadeSprite.sprites[i].load();
        }
    }

    public static byte readByte()
    {
        return data[readPosition++];
    }

    public static short readShort()
    {
        // The low byte is masked so its sign does not clear the high bits; bytes FF and 80 give
        // -128.
        return (short) ((readByte() << 8) | (readByte() & 0xFF));
    }

    public static int readInt()
    {
        // The low half is masked for the same reason; shorts 0001 and 8000 give 98304.
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    public static int tableIndex(short header)
    {
        // The low byte of the header picks the table, so a header 0x0302 picks table 2 and sets
        // dataStart to its fields.
        dataStart = tableStarts[header & 0xFF];
        return header & 0xFF;
    }

    public static short imageIndex(byte b)
    {
        // Reads the byte as unsigned, so a stored -56 gives 200.
        return (short) (b & 0xFF);
    }

    public static void drawImage(int kind, int frame, int x, int y)
    {
        // The source x is frame times frame width; frame 2 of 16-pixel frames starts at x 32.
        graphics.drawRegion(images[kind], frame * imageWidths[kind], 0, imageWidths[kind], imageHeights[kind], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawLayer(int n)
    {
        short[] layer = layoutData[n];

        for (int i = 0; i < cellStates[n].length; i++)
        {
            // Cell i sits at column i % columns and row i / columns; with 8 columns, cell 10 is
            // drawn at originX + 2 tile widths, originY + 1 tile height.
            drawImage(layer[0], cellStates[n][i], originX + i % layer[4] * layer[2], originY + i / layer[4] * layer[3]);
        }
    }

    public static int random(int n)
    {
        // Gives 0 to n - 1; n must be positive.
        return RANDOM.nextInt(n);
    }

    public static void playSound(int n)
    {
        try
        {
            // Plays for 100 ms at volume 60, rising two semitones from note 60 with each step of
            // n.
            Manager.playTone(60 + n * 2, 100, 60);
        } catch (MediaException e)
        {
            // No sound on this machine; the game goes on without it.
        }
    }

    public static void readRecord(int store, int record, byte[] data, int offset)
    {
        // A record never written reads as zeros.
        for (int i = offset; i < data.length; i++)
        {
            // Zeros from offset to the end, so parts a shorter stored record does not cover are
            // zero too.
            data[i] = 0;
        }

        try
        {
            RecordStore rs = RecordStore.openRecordStore("store" + store, true);
            // Ids not handed out yet give null, and so does an empty record padded in by
            // writeRecord, so both leave the zeros.
            byte[] stored = record < rs.getNextRecordID() ? rs.getRecord(record) : null;
            rs.closeRecordStore();

            if (stored != null)
            {
                // The whole stored record is copied, so it must fit in data after offset.
                System.arraycopy(stored, 0, data, offset, stored.length);
            }
        } catch (RecordStoreException e)
        {
            // A store that fails to open or read leaves the zeros in place.
            e.printStackTrace();
        }
    }

    public static void writeRecord(int store, int record, byte[] data, int offset)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("store" + store, true);

            // Record ids are handed out in order, so empty records fill the ids below this one.
            while (rs.getNextRecordID() <= record)
            {
                // In a new store, writing record 24 first adds empty records 1 to 24, then sets
                // 24.
                rs.addRecord(null, 0, 0);
            }
            // Writes from offset to the end of data.
            rs.setRecord(record, data, offset, data.length - offset);
            rs.closeRecordStore();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    public static int bytesToInt(byte[] b, int offset)
    {
        // The top byte is not masked, so its sign gives the sign of the int.
        return (b[offset] << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    public static void intToBytes(int value, byte[] b, int offset)
    {
        for (int i = 3; i >= 0; i--)
        {
            // Writes the lowest byte last; 42 becomes 0, 0, 0, 42, which bytesToInt reads back as
            // 42.
            b[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Screen 101, the only one, shows the final score kept in its own store and the five best
     * scores kept in store 2.
     */
    public static void openScreen(int screen)
    {
        // Only the first four bytes are read as the score; 15 bytes let records of up to that
        // length fit.
        byte[] record = new byte[15];

        screenText = new String[6];
        // The store is named by the screen number, so screen 101 reads record 30 of store101.
        readRecord(screen, 30, record, 0);
        screenText[0] = "SCORE " + bytesToInt(record, 0);

        for (int i = 0; i < 5; i++)
        {
            // Places are records 20 to 24 of store 2; a place never written shows 0.
            readRecord(2, 20 + i, record, 0);
            screenText[i + 1] = (i + 1) + ". " + bytesToInt(record, 0);
        }
    }

    public static void paintScreen()
    {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, ArcadeCanvas.screenWidth, ArcadeCanvas.screenHeight);
        graphics.setColor(0xFFFFFF);

        for (int i = 0; i < screenText.length; i++)
        {
            // Lines are centred and 20 pixels apart, starting at y 20.
            graphics.drawString(screenText[i], ArcadeCanvas.screenWidth / 2, 20 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // A key closes the open message; true returns to the game.
    public static void dismissMessage(boolean toGame)
    {
        if (toGame)
        {
            // With false, the screen state stays as it is.
            screenState = 3;
        }
    }
}
