/*
 * Drives the game's life under the MIDlet host: startApp builds the canvas once, shows it and
 * starts its thread, pauseApp stops that thread, and destroyApp saves progress before telling the
 * host it is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. The one canvas is made on the first start and kept, so a resume
 * after pauseApp carries on where the game was.
 */
public final class HitmanA extends MIDlet {
    private HitmanCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new HitmanCanvas(this);
        }

        // Runs on every start, resumes included, so the canvas is shown again and its thread
        // restarted after each pauseApp.
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
        canvas.stopThread();
    }

    /**
     * Public and free of checked exceptions because the exit menu calls it. saveProgress returns
     * false while nothing is loaded, so an early exit writes no empty record.
     */
    public void destroyApp(boolean unconditional) {
        HitmanCanvas.saveProgress();
        notifyDestroyed();
    }
}
