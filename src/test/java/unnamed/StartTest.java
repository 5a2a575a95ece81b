package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the MIDlet in MicroEmulator: the assembled "logo" script paints, and a key goes on to the login. */
public class StartTest {
    static final int LOGO_BACKGROUND = 0x102040;

    @Test
    public void logoScriptPaintsAndAKeyStartsTheSession() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "loopback.jad",
                "com.melmelix.crown.CrownMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (pixel() != LOGO_BACKGROUND && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("the logo script painted its background", LOGO_BACKGROUND, pixel());
        assertEquals(null, Game.getValue("PLAYERLOGIN"));

        // the logo goes on by itself only after about three seconds; a key goes on at once
        long pressed = System.currentTimeMillis();
        GameScreen.instance.keyPressed(-5);
        while (Game.getValue("PLAYERLOGIN") == null && System.currentTimeMillis() - pressed < 5000) {
            Thread.sleep(10);
        }
        assertEquals("false", Game.getValue("PLAYERLOGIN"));
        assertTrue("the key, not the timeout, went on", System.currentTimeMillis() - pressed < 1000);
    }

    static int pixel() {
        // getData keeps its first snapshot, so the screen's own image is read
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // a pixel at the left edge, a quarter down, clear of the text
        return image == null ? -1 : ((BufferedImage) image.getImage()).getRGB(2, image.getHeight() / 4) & 0xffffff;
    }
}
