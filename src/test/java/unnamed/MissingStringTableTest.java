package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.await;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * A first start, in a JVM of its own where no string table has been read yet.
 */
public class MissingStringTableTest {
    @Test
    public void aStartWithoutItsStringTableEndsTheMidlet() throws Exception {
        File table = new File(SlotMachine.class.getResource("en.lng").toURI());
        File hidden = new File(table.getPath() + ".hidden");
        assertTrue(table.renameTo(hidden));
        try {
            Phone.start();
            await("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        } finally {
            hidden.renameTo(table);
        }
    }
}
