import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the world, scaled evenly to fit, and turns the mouse into Shoals' commands in world units:
 * press 1, drag 5, release 4, move 3.
 */
public class SimCanvas extends Canvas {
    // The modifiers of the last mouse event: 16 left button, 4 right, 1 shift, 2 control.
    public static int toolMask;
    // Counts the drag events of a press; -1 when no press is going on, or Shoals has ended it.
    public static int dragIndex = -1;
    // 1 while the pointer is over the canvas, so that the node under it is ringed.
    public static int drawMode;
    /**
     * Static, so the frame pacing is shared by every canvas.
     */
    private static long lastFrame;

    public SimCanvas(Shoals applet) {
        setBackground(Color.black);
    }

    public static void clearHighlight() {
        drawMode = 0;
    }

    public void setup() {
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                // A new press always restarts the drag count, even if Shoals ended the last one.
                dragIndex = 0;
                queue(1, event);
            }

            public void mouseDragged(MouseEvent event) {
                // Drags after Shoals has ended the press are dropped.
                if (dragIndex >= 0) {
                    dragIndex++;
                    queue(5, event);
                }
            }

            public void mouseReleased(MouseEvent event) {
                // A release is queued even when the press was ended.
                dragIndex = -1;
                queue(4, event);
            }

            public void mouseMoved(MouseEvent event) {
                drawMode = 1;
                queue(3, event);
            }

            public void mouseExited(MouseEvent event) {
                drawMode = 0;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private void queue(int type, MouseEvent event) {
        toolMask = event.getModifiers();
        double scale = Engine.scale(getWidth(), getHeight());
        // Dividing by the scale turns pixels into world units; for example, pixel 10 at 1/256 is
        // 2560.
        Shoals.queueCommand(type, (int) (event.getX() / scale), (int) (event.getY() / scale));
    }

    // Waits out what is left of the frame's 1/60 s since the last, so that frames come at most
    // about 60 a second.
    public void repaint() {
        long wait = lastFrame + 1000 / 60 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                // Sleeps on the calling thread. An interrupt only cuts the wait short.
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
            }
        }
        lastFrame = System.currentTimeMillis();
        super.repaint();
    }

    // Shows the off-screen picture while double buffering, else draws the world straight on.
    public void paint(Graphics g) {
        // The image is null until render first runs, so the world is drawn directly until then.
        if (Engine.running && Engine.image != null) {
            g.drawImage(Engine.image, 0, 0, null);
        } else {
            Engine.draw(g, getWidth(), getHeight(), drawMode);
        }
    }

    /**
     * Canvas.update would clear to the background first; going straight to paint avoids the
     * flicker.
     */
    public void update(Graphics g) {
        paint(g);
    }
}
