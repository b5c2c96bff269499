/*
 * Connects the device screen to the game. The constructor stores the only instance and the screen
 * size in statics, so gameAction and refresh work only after one canvas exists. paint passes its
 * Graphics to Game before drawing, keys store Game.keyCode before sending an event, and run calls
 * updateGame about every 20 ms.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's only screen. It hands paints and keys to ArcadeSprite and runs the game loop.
 */
public final class ArcadeCanvas extends Canvas implements Runnable
{
    /**
     * Set just before each updateGame call, so every update in one pass sees the same time.
     */
    public static long currentTime;
    public static int screenWidth, screenHeight, viewWidth, viewHeight;
    private static ArcadeCanvas canvas;

    public ArcadeCanvas()
    {
        canvas = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public static int gameAction(int keyCode)
    {
        return canvas.getGameAction(keyCode);
    }

    public static void refresh()
    {
        canvas.repaint();
        // serviceRepaints blocks until the queued paint has run, so the frame is on screen when
        // refresh returns.
        canvas.serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        Game.graphics = g;
        ArcadeSprite.drawGame();
    }

    protected void keyPressed(int keyCode)
    {
        Game.keyCode = keyCode;
        // On the score screen a key returns to the game instead of playing.
        Game.send(Game.screenState == 8 ? 1 : 4);
    }

    protected void keyReleased(int keyCode)
    {
        Game.keyCode = keyCode;
        Game.send(5);
    }

    public void run()
    {
        while (true)
        {
            currentTime = System.currentTimeMillis();
            ArcadeSprite.updateGame();
            try
            {
                Thread.sleep(20);
            } catch (InterruptedException e)
            {
                // An interrupt ends the loop and so the thread.
                return;
            }
        }
    }
}
