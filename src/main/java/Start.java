/*
 * Creates one MainCanvas the first time the MIDlet starts and shows it, reusing that canvas after
 * a resume; pausing clears the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet {
    public MainCanvas canvas;

    public final void startApp() {
        // startApp runs again after each pause, so this guard keeps the same canvas and its state.
        if( canvas == null )
            canvas = new MainCanvas( this );

        Display.getDisplay( this ).setCurrent( canvas );
    }

    public final void pauseApp() {
        Display.getDisplay( this ).setCurrent( null );
    }

    public final void destroyApp( boolean unconditional ) {
        // The sound worker would otherwise outlive the MIDlet.
        if( canvas != null )
            canvas.logger.stop();
    }
}
