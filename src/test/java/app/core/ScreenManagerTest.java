/*
 * Launches the SlotMachine MIDlet headless once and checks ScreenManager against the live display:
 * the push-and-pop screen stack, the id registry, the error alert, the byte-stream and base64
 * helpers, and effect volume read from the data store. All tests share the one Display and the
 * MIDlet's own screens, so each one waits on what is shown rather than on a fixed time.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.SlotMachine;

/**
 * app.core as a caller uses it, beside the running MIDlet, once it rests on its menu. The error
 * alert stays up, so its case runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenManagerTest {
    /**
     * Fetched in start only after state 3, so the MIDlet has made its display before any test
     * reads it.
     */
    static Display display;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "unnamed.SlotMachine"});
        SlotMachine machine = (SlotMachine) ScreenManager.midlet;
        while (machine.getScreenState() != 3) Thread.sleep(10);
        display = Display.getDisplay(ScreenManager.midlet);
    }

    /**
     * Compares by identity every 5 ms and fails after 2000 tries, which is roughly ten seconds.
     */
    private static void await(Displayable shown) throws Exception {
        for (int i = 0; display.getCurrent() != shown; i++) {
            if (i == 2000) fail("not shown: " + shown);
            Thread.sleep(5);
        }
    }

    @Test
    public void screenStackQueuesWhilePushedAndShowsAnAlertOverTheScreenBeneath() throws Exception {
        Form a = new Form("a"), b = new Form("b"), c = new Form("c");
        ScreenManager.setScreen(display, a);
        await(a);
        ScreenManager.pushScreen(b);
        await(b);
        // With b pushed, setScreen only queues c, and the 100 ms pause gives a wrong switch time
        // to show before b is checked.
        ScreenManager.setScreen(display, c);
        Thread.sleep(100);
        assertSame(b, display.getCurrent());
        // Popping shows the queued c, not the a that lay beneath b.
        ScreenManager.popScreen();
        await(c);
        // c is shown again and an alert set over it waits on the stack until the pop
        ScreenManager.pushScreen(b);
        await(b);
        Alert alert = new Alert("note");
        // The 300 ms timeout lets the alert close by itself, so the display can come back to c.
        alert.setTimeout(300);
        ScreenManager.setScreen(display, alert);
        ScreenManager.popScreen();
        await(alert);
        await(c);
    }

    @Test
    public void registeredScreensAreFoundById() {
        Form form = new Form("x");
        ScreenManager.registerScreen(7, form);
        assertSame(form, ScreenManager.getScreen(7));
        assertNull(ScreenManager.getScreen(8));
    }

    @Test
    public void showErrorShowsAnAlertUntilDismissed() throws Exception {
        ScreenManager.showError("boom", new RuntimeException());
        // Waits up to 2000 polls of 5 ms for any Alert to become current.
        for (int i = 0; !(display.getCurrent() instanceof Alert); i++) {
            if (i == 2000) fail("no alert");
            Thread.sleep(5);
        }
        Alert alert = (Alert) display.getCurrent();
        assertEquals("boom", alert.getString());
        assertSame(AlertType.ERROR, alert.getType());
        assertEquals(Alert.FOREVER, alert.getTimeout());
    }

    @Test
    public void dataHelpersReadSkipAndDecode() throws Exception {
        byte[] bytes = new byte[100];
        // Each byte equals its index, so a value that is read names its position in the array.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        // Offset 10 with length 80 covers bytes 10 to 89. Skipping 70 lands on byte 80, and after
        // reading it only 9 bytes remain, so skipping 10 more reaches the end.
        DataInputStream in = ScreenManager.newDataStream(bytes, 10, 80);
        ScreenManager.skipBytes(in, 70);
        assertEquals(80, in.readByte());
        try {
            ScreenManager.skipBytes(in, 10);
            fail("skipped past the end");
        } catch (EOFException expected) {
        }
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", new String(ScreenManager.BASE64_CHARS));
        for (int i = 0; i < 64; i++) assertEquals(i, ScreenManager.BASE64_DECODE[ScreenManager.BASE64_CHARS[i]]);
        // A character outside the alphabet decodes to -1.
        assertEquals(-1, ScreenManager.BASE64_DECODE['*']);
    }

    @Test
    public void effectsPlayAtTheVolumeTheStoreHolds() {
        // Volume 55 is stored under set 1, tag 200, which is the record playEffect is expected to
        // read.
        ScreenManager.dataStore.writeBytes((short) 1, 200, 55, new byte[0]);
        ScreenManager.playEffect(4);
        assertEquals(55, Sound.lastPlayed.gain);
        // loops 1 is a single play and 0 a loop, matching Sound2's play call.
        assertEquals(1, Sound.lastPlayed.loops);
        // nothing stored for the looped effect: the default volume
        ScreenManager.playEffectLooped(5);
        assertEquals(2, Sound.lastPlayed.gain);
        assertEquals(0, Sound.lastPlayed.loops);
        Sound last = Sound.lastPlayed;
        // Effect 99 plays nothing and throws nothing, so lastPlayed stays the looped sound.
        ScreenManager.playEffect(99);
        assertSame(last, Sound.lastPlayed);
    }
}
