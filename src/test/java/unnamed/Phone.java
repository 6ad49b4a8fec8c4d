package unnamed;

import app.core.ScreenManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the phone does, and drives it through
 * its displayables.
 */
class Phone {
    interface Condition {
        boolean holds() throws Exception;
    }

    static SlotMachine start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "unnamed.SlotMachine"});
        return machine();
    }

    static SlotMachine machine() {
        return (SlotMachine) ScreenManager.midlet;
    }

    /** What the phone shows; null until the MIDlet has made its display, which only it may make. */
    static Displayable current() {
        if (MIDletBridge.getMIDletAccess(ScreenManager.midlet).getDisplayAccess() == null) return null;
        return Display.getDisplay(ScreenManager.midlet).getCurrent();
    }

    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    private static Displayable shown;

    /** Waits until the machine is on this screen and the display shows the new displayable it built for it. */
    static void awaitScreen(int screenState) throws Exception {
        Field built = SlotMachine.class.getDeclaredField("currentScreen");
        built.setAccessible(true);
        await("screen " + screenState, () -> machine().getScreenState() == screenState && current() != shown && current() == built.get(machine()));
        shown = current();
    }

    /** Chooses an item of the current list, as the select key does. */
    static void select(String item) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                machine().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Fires the command of the current screen with this label, as its soft key does. */
    static void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(current());
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getLabel().equals(label)) {
                machine().commandAction(command, current());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) items[i] = list.getString(i);
        return items;
    }

    static byte[] record(String store) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(store, false);
        byte[] data = recordStore.getRecord(1);
        recordStore.closeRecordStore();
        return data;
    }
}
