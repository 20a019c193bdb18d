import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The window that holds the applet when the program runs on its own.
 */
public class AppFrame extends Frame {
    public AppFrame(String title, final Applet applet, int width, int height) {
        super(title);
        setSize(width, height);
        add("Center", applet);
        // Calls init and then start, the same order a browser would.
        applet.init();
        applet.start();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                // Closing the window stops the applet, frees the frame and ends the program.
                applet.stop();
                dispose();
                System.exit(0);
            }
        });
    }
}
