import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: loads the sprite bank and repaints animation 0 of it from its own loop.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static DirectGraphics directGraphics;
    public Sprite sprite;
    public int step;

    public final void startCanvas() {
        sprite = new Sprite();
        // Palette filter -1 builds the images of every palette.
        sprite.load(readResource("/sprites.bin"), 0, -1, 0);
        new Thread(this).start();
    }

    private byte[] readResource(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            for (int b = in.read(); b >= 0; b = in.read()) {
                out.write(b);
            }
            in.close();
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    /**
     * Repaints at a steady rate, one cell a step, until the host interrupts the MIDlet's threads
     * as it ends.
     */
    public final void run() {
        try {
            while (true) {
                repaint();
                Thread.sleep(250);
                // The step moves only after the sleep, so each cell stays up for about 250 ms.
                step++;
            }
        } catch (InterruptedException e) {
        }
    }

    protected final void paint(Graphics g) {
        // Sprite draws raw banks through this static, so it is taken from each paint's Graphics
        // before drawing.
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // getCellId(0) gives animation 0's cell count, so the step cycles through its cells, drawn
        // at the centre.
        sprite.drawCell(g, 0, step % sprite.getCellId(0), getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
    }

    public static void gc() {
        System.gc();
    }
}
