package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The "ride" screen lists the role's mount item; riding it wears it in slot 10 and gives the
 * player its look on the map, getting off takes it off and puts it back in the bag.
 */
public class RideTest extends StandInTest {
    /** MountPanel's highlight of the picked row. */
    static final int PICKED_ROW = 0xFF8F16;
    static final int BACK = -7;


    @Test
    public void rideTheMountAndGetOff() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("rider", "骑手");
        assertEquals(-1, Game.player.mountLook);

        // the bag's mount is listed; down picks it and the panel paints the picked row
        Client.openScript("ride");
        Client.waitUntil(() -> Client.scriptObject("ride", MountPanel.class) != null, 5000);
        MountPanel panel = (MountPanel) Client.scriptObject("ride", MountPanel.class);
        assertEquals(null, panel.getSelectedRider());
        assertFalse(screenHas(PICKED_ROW));
        Client.key(Client.DOWN);
        Client.waitUntil(() -> panel.getSelectedRider() != null, 5000);
        assertEquals("红鬃马", panel.getSelectedRider().name);
        assertEquals(1, panel.getSelectedRider().kind); // one in the bag
        Client.waitUntil(() -> screenHas(PICKED_ROW), 5000);

        // OK opens its menu, whose first entry (骑乘) rides it
        Client.key(Client.LEFT_SOFT);
        Client.key(Client.FIRE);
        assertEquals("骑乘成功", Client.waitPopup(10000));
        EquipInfo worn = (EquipInfo) Game.player.triggers.get(new Byte((byte) 10));
        assertNotNull(worn);
        assertEquals("红鬃马", worn.name);
        assertEquals(80, worn.subKind); // its stamina, of 100, shows while riding
        assertEquals(100, worn.pad);
        assertEquals(1, Game.player.mountLook);
        assertFalse(hasMountInBag());
        Client.key(Client.FIRE);
        Client.waitUntil(Client::popupClosed, 5000);
        Client.key(BACK);
        Client.waitView("base", 5000);
        Client.waitUntil(() -> Game.player.sprite.avatar.color5 == 1, 5000);

        // on the screen again the ridden mount comes first, picked: 卸下 gets off it
        Client.openScript("ride");
        Client.waitUntil(() -> Client.scriptObject("ride", MountPanel.class) != panel
                && Client.scriptObject("ride", MountPanel.class) != null, 5000);
        MountPanel again = (MountPanel) Client.scriptObject("ride", MountPanel.class);
        assertEquals(worn.idHigh, again.getCurrentRiderId());
        assertEquals(worn.idHigh, again.getSelectedRiderId());
        Client.key(Client.LEFT_SOFT);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> Game.player.mountLook == -1 && hasMountInBag(), 10000);
        assertEquals(null, Game.player.triggers.get(new Byte((byte) 10)));
        // the answer brings a fresh panel; 21/21's own message goes by itself
        Client.waitUntil(() -> Client.scriptObject("ride", MountPanel.class) != again, 5000);
        Client.waitUntil(() -> UiManager.popup == null, 5000);
        Client.key(BACK);
        Client.waitView("base", 5000);
        Client.waitUntil(() -> Game.player.sprite.avatar.color5 == -1, 5000);
    }

    static boolean hasMountInBag() {
        for (int i = 0; i < Game.player.skillSlots.size(); i++) {
            if (((ItemInfo) Game.player.skillSlots.elementAt(i)).extraKind == 10) {
                return true;
            }
        }
        return false;
    }

    static boolean screenHas(int rgb) {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage screen = (BufferedImage) image.getImage();
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth() / 2; x++) {
                if ((screen.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }
}
