import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** The host starts, pauses, resumes and closes the MIDlet. */
public class IMARACETest {

    @Test
    public void startShowsTheAnimatedCanvasResumeKeepsItAndExitEndsTheMIDlet() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "IMARACE"});
        GameCanvas screen = IMARACE.screen;
        // The loop keeps repainting: paint sets directGraphics again, and the step moves on.
        GameCanvas.directGraphics = null;
        int step = screen.step;
        // At 250 ms a step, 800 ms lets the loop repaint and step about three times.
        Thread.sleep(800);
        Display display = Display.getDisplay(IMARACE.instance);
        assertSame(screen, display.getCurrent());
        assertNotNull(GameCanvas.directGraphics);
        assertTrue(screen.step > step);

        // The placeholder bank's animation 0 draws two flat squares about the centre, swapped each step.
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        // One row through the centre, 24 pixels either side: rgb[0] lies in the left square,
        // rgb[47] in the right.
        int[] rgb = new int[48];
        for (int i = 0; i < 2; i++) {
            // Setting the step picks the cell: 0 and 1 are the bank's two cells, so the colours
            // swap.
            screen.step = i;
            // Painted onto an off-screen Image so its pixels can be read back.
            screen.paint(image.getGraphics());
            image.getRGB(rgb, 0, 48, screen.getWidth() / 2 - 24, screen.getHeight() / 2, 48, 1);
            assertEquals(i == 0 ? 0xFFFF8800 : 0xFF0088FF, rgb[0]);
            assertEquals(i == 0 ? 0xFF0088FF : 0xFFFF8800, rgb[47]);
        }

        MIDletAccess access = MIDletBridge.getMIDletAccess(IMARACE.instance);
        // A pause and resume must keep the same canvas and leave it shown.
        access.pauseApp();
        access.startApp();
        assertSame(screen, IMARACE.screen);
        assertSame(screen, display.getCurrent());

        // notifyDestroyed ends the MIDlet: the host goes back to its launcher.
        access.destroyApp(true);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
