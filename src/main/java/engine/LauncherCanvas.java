/*
 * Shows a blank full-screen canvas while a minimum-priority thread, after a short wait, hands the
 * stored URL to the engine's platformRequest. If that call throws, the engine is started again and
 * the display moves to the supplied next screen; otherwise the engine's notifyDestroyed is called.
 */
package engine;

import com.sellaza.Flatout3D.Flatout3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class LauncherCanvas extends Canvas implements Runnable
{
    private String platformUrl;
    private Flatout3D engine;
    private Thread thread;
    /**
     * Set after the single launch attempt, so the request is never sent a second time.
     */
    private boolean done;
    private int ticks;
    /**
     * Stays true only when platformRequest returned without throwing, and so chooses between
     * ending the engine and the fallback.
     */
    private boolean platformLaunched;

    private GameCanvas nextScreen;

    public LauncherCanvas(Flatout3D engine, String platformUrl, GameCanvas nextScreen)
    {
        setFullScreenMode(true);

        this.platformUrl = platformUrl;

        this.engine = engine;

        done = false;
        thread = null;

        ticks = 0;
        platformLaunched = false;

        this.nextScreen = nextScreen;
    }

    /**
     * Draws nothing; the canvas only holds the display while the thread does the work.
     */
    public void paint(Graphics g)
    {
    }

    public void startThread()
    {
        // The null check makes repeated calls start at most one thread.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public void run()
    {
        boolean loop = true;

        while (loop)
        {
            ticks++;

            // Wait a few frames before handing the URL to the platform
            if (ticks > 2 && !done)
            {
                // Because the test is ticks > 2, this first runs on the third pass through the
                // loop, after two 10 ms sleeps. The flag is assumed true until the request throws.
                platformLaunched = true;

                try
                {
                    engine.platformRequest(platformUrl);
                }
                catch(Exception e)
                {
                    platformLaunched = false;
                }

                done = true;

                if (platformLaunched)
                {
                    engine.notifyDestroyed();
                }
                else
                {
                    engine.startApp();

                    Display.getDisplay(GameEngine.midlet).setCurrent(nextScreen);
                }

                // Ends after the single attempt, but repaint and the sleep below still run
                // once more.
                loop = false;
            }

            repaint();
            serviceRepaints();

            GameEngine.sleep(10L);
        }
    }
}
