/*
 * The MIDlet that starts the game: it creates the RacingCanvas on the first startApp, brings it
 * back on later ones, and ends the game when the canvas or the platform asks for it.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Entry point named by the JAD's MIDlet-1 line; RacingCanvas reaches it through instance.
 */
public final class RacingMIDlet extends MIDlet {
    /** The running MIDlet, set by the constructor so the canvas can reach the display. */
    static RacingMIDlet instance;
    /** The game canvas, created on the first startApp. */
    private RacingCanvas canvas;

    /** Records this MIDlet as the running one. */
    public RacingMIDlet() {
        instance = this;
    }

    /** Creates the canvas the first time and resumes it on every later start. */
    protected void startApp() {
        if(this.canvas == null) {
            this.canvas = new RacingCanvas();
        } else {
            this.canvas.resume();
        }
    }

    /** Nothing to do: the canvas pauses itself through hideNotify. */
    protected void pauseApp() {
    }

    /** Asks the canvas loop to stop and tells the platform that the MIDlet has ended. */
    protected void destroyApp(boolean unconditional) {
        if(this.canvas != null) {
            this.canvas.stopRequested = true;
        }

        this.notifyDestroyed();
    }
}
