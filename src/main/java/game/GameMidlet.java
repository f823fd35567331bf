/*
 * MIDlet entry point that builds and initialises the Game canvas once in the constructor, shows it
 * when the platform starts the app, and pauses a running session when the platform pauses the app.
 * It also offers helpers to exit and to open a URL through the platform. The static instance field
 * holds this MIDlet for the display lookup.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    private static GameMidlet instance;
    private Displayable    screen;
    public Game         canvas;

    public GameMidlet() {
        instance = this;
        canvas = new Game(instance);
        canvas.init();
        screen = canvas;
    }

    public void startApp() {
        // The canvas is made current only while no session exists; once a session is set, a
        // restart leaves the current screen as it is.
        if (canvas.session == null) {
            try {
                Display.getDisplay(instance).setCurrent(screen);
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("Exception: ").append(exception).toString());
                exception.printStackTrace();
            }
        }
    }


    public void pauseApp() {
        // Only a session in the running state is paused; any other state is left alone.
        if ((canvas.session != null) && (canvas.state == Game.STATE_RUNNING)) canvas.pause();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void quit() {
        try {
            // destroyApp does nothing here, so quitting comes down to telling the platform the
            // MIDlet is destroyed.
            destroyApp(true);
            notifyDestroyed();
        }
        catch(MIDletStateChangeException exception) {
            System.out.println(new StringBuffer().append("MIDletStateChangeException: ").append(exception).toString());
            exception.printStackTrace();
        }
    }

    public final boolean openUrl(String url) {
        boolean success;
        try {
            // Returns false when no handler exists for the URL; under MIDP a true result means the
            // MIDlet must exit before the request is carried out.
            success = platformRequest(url);
        } catch (ConnectionNotFoundException cnfe) {
            success = false;
            cnfe.printStackTrace();
        }
        return success;
    }

}
