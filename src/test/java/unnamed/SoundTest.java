/*
 * Tests that a sound is set playing on channel 0 only while soundSetting is 1, and that the clock
 * stops counting frames while the MIDlet is paused and runs again only once the app is started and
 * its screen shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
    @BeforeClass
    public static void start() {
        Phone.start(true);
    }

    @Test
    public void soundPlaysOnlyWhileTheSettingIsOn() {
        Context ctx = Phone.ctx;
        SoundBank sounds = ctx.sounds;
        synchronized (Game.host) {
            // Doing this under the host's lock keeps the running game from touching the channels
            // between the steps.
            GameScene.stopChannels(sounds);
            sounds.channels[0] = null;
            ctx.soundSetting = 0;
            Game.playSound(1, true, sounds);
            assertNull(sounds.channels[0]);
            assertNull(sounds.sounds[1].player);
            ctx.soundSetting = 1;
            Game.playSound(1, true, sounds);
            assertSame(sounds.sounds[1], sounds.channels[0]);
            assertNotNull(sounds.sounds[1].player);
        }
    }

    @Test
    public void theGamePausesWhileThePhoneHidesItAndGoesOnAfter() {
        Context ctx = Phone.ctx;
        GameMIDlet midlet = (GameMIDlet) Game.application;
        KeyTarget screen = (KeyTarget) Display.getDisplay(midlet).getCurrent();
        Phone.show(16);
        // a timer of the clock that counts the frames it runs in
        int[] frames = new int[1];
        Container counter = new Container(0) {
            public void update(int time, int delta) {
                frames[0]++;
            }
        };
        synchronized (Game.host) {
            ctx.clock.addElement(counter);
        }
        Phone.waitFor(() -> frames[0] > 0);
        midlet.pauseApp();
        Phone.waitFor(() -> ctx.paused);
        int paused = frames[0];
        Phone.sleep(300);
        assertEquals(paused, frames[0]);
        screen.hideNotify();
        // startApp alone does not resume while the screen is hidden; the clock also waits for
        // showNotify.
        midlet.startApp();
        Phone.sleep(300);
        assertTrue(ctx.paused);
        screen.showNotify();
        // More than three new frames after showNotify show that the clock runs again.
        Phone.waitFor(() -> !ctx.paused && frames[0] > paused + 3);
        assertFalse(midlet.k || midlet.e);
        synchronized (Game.host) {
            ctx.clock.removeElement(counter);
        }
    }
}
