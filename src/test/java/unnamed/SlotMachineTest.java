/*
 * Plays one run of the SlotMachine MIDlet from its splash screens through Exit and a restart, one
 * test after another in name order. The static m carries the machine between tests, and each test
 * starts on whatever the previous one left shown. Credits, level, spin count, reels and phase are
 * set straight into the machine's fields. The helpers then wait on those fields and on the shown
 * screen rather than on time. The GAME, HS and SETTINGS records are read back from the record
 * store to check what the MIDlet saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.await;
import static unnamed.Phone.awaitScreen;
import static unnamed.Phone.command;
import static unnamed.Phone.current;
import static unnamed.Phone.items;
import static unnamed.Phone.record;
import static unnamed.Phone.select;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

/**
 * What a player does in the game, in the order a player meets it, on one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotMachineTest {
    /**
     * a1 sets this from the started MIDlet, and b7 replaces it after the restart.
     */
    static SlotMachine m;

    /**
     * Valid only while a canvas is shown; on any other screen the cast throws.
     */
    private static GameCanvas game() {
        return (GameCanvas) current();
    }

    /**
     * The symbol that the reel's strip holds at the reel's target position.
     */
    private static int centre(int reel) {
        return m.reelStrips[reel][m.targetPositions[reel]];
    }

    /** Rests the reels on these centre symbols, as braking leaves them; the next frame pays the line. */
    private static void stopOn(int credits, int s0, int s1, int s2) throws Exception {
        int[] symbols = {s0, s1, s2};
        for (int reel = 0; reel < 3; reel++) {
            byte position = 0;
            while (m.reelStrips[reel][position] != symbols[reel]) position++;
            m.reelPositions[reel] = position;
            m.reelOffsets[reel] = 39;
            m.reelSpeeds[reel] = 1;
            m.reelStates[reel] = 0;
        }
        m.credits = credits;
        // Waits until the loop has left phase 2 and no save is pending, so the records are written
        // before the checks read them.
        m.phase = 2;
        await("the line to be paid", () -> m.phase != 2 && !m.savePending);
    }

    private static void spin(boolean brakeByKey) throws Exception {
        // Waits until spinEnded is set, so the press below is taken rather than sent too early.
        await("keys to be taken", () -> m.spinEnded);
        // 53 is Canvas.KEY_NUM5, and the first press starts the spin.
        game().keyPressed(53);
        if (brakeByKey) {
            // Once the active reel reaches state 3, a second press moves it at once to state 4.
            await("full speed", () -> m.reelStates[m.activeReel] == 3);
            game().keyPressed(53);
            assertEquals(4, m.reelStates[m.activeReel]);
        }
        // The spin is done when phase is back at 0, reel 0 is in state 1 and the save has
        // finished.
        await("the reels to stop", () -> m.phase == 0 && m.reelStates[0] == 1 && !m.savePending);
    }

    private static void newGame() throws Exception {
        select("New game");
        awaitScreen(2);
    }

    private static void leaveGame() throws Exception {
        // Key code -7 leaves the game and brings back screen 3.
        game().keyPressed(-7);
        awaitScreen(3);
    }

    @Test
    public void a1StartShowsBothSplashesThenTheMenu() throws Exception {
        m = Phone.start();
        // Screen 16 is the first splash, drawn on the game canvas.
        awaitScreen(16);
        assertTrue(current() instanceof GameCanvas);
        // the company splash times out into the game splash, which plays sound 0
        awaitScreen(15);
        await("sound 0", () -> Sound.lastPlayed == SlotMachine.getSounds(m)[0]);
        long released = System.currentTimeMillis();
        game().keyReleased(53);
        awaitScreen(3);
        // Releasing the key must reach the menu within 2000 ms.
        assertTrue(System.currentTimeMillis() - released < 2000);
        List menu = (List) current();
        assertEquals("Slot Machine", menu.getTitle());
        assertArrayEquals(new String[]{"New game", "High scores", "Settings", "Instructions", "About", "Exit"}, items(menu));
    }

    @Test
    public void a2NewGameDealsTenCreditsOnThreeDifferentSymbols() throws Exception {
        newGame();
        // Shortens the frame delay for every later test; a8 slows it and then sets it back to 5.
        SlotMachine.frameDelay = 5;
        assertEquals(10, m.credits);
        assertEquals(1, m.level);
        int s0 = m.reelStrips[0][m.reelPositions[0]], s1 = m.reelStrips[1][m.reelPositions[1]], s2 = m.reelStrips[2][m.reelPositions[2]];
        assertTrue(s0 != s1 && s0 != s2 && s1 != s2);
        // After the leading 1 come level 1 and spin count 0, then credits 10 low byte first in
        // bytes 4 and 5, and finally the three reel positions.
        assertArrayEquals(new byte[]{1, 1, 0, 0, 10, 0, m.reelPositions[0], m.reelPositions[1], m.reelPositions[2]}, record("GAME"));
    }

    @Test
    public void a3SpinTakesACreditAndPaysTheCentreLine() throws Exception {
        // level 5's target is out of reach of a few spins, so none ends the level
        m.level = 5;
        // braked by a key, then by the long timeout
        for (int i = 0; i < 2; i++) {
            int before = m.credits;
            spin(i == 0);
            int s0 = centre(0), s1 = centre(1), s2 = centre(2);
            // A triple pays tripleWinPayouts. A pair involving reel 0 pays pairPayouts1 of reel
            // 0's symbol, and a pair on reels 1 and 2 pays pairPayouts1 of reel 1's symbol.
            int paid = s0 == s1 && s1 == s2 ? SlotMachine.tripleWinPayouts[s0]
                    : s0 == s1 || s0 == s2 ? SlotMachine.pairPayouts1[s0] : s1 == s2 ? SlotMachine.pairPayouts1[s1] : 0;
            // Each spin takes one credit before the line is paid.
            assertEquals(before - 1 + paid, m.credits);
            assertEquals(i + 1, m.spinCount);
        }
    }

    @Test
    public void a4CentreLineRules() throws Exception {
        // stopOn goes straight to the payout with no spin credit taken, so each check is 5 plus
        // the payout: for example, a pair of 3s on reels 0 and 1 pays 6.
        stopOn(5, 3, 3, 1);
        assertEquals(5 + 6, m.credits);
        stopOn(5, 4, 1, 4);
        assertEquals(5 + 9, m.credits);
        stopOn(5, 1, 5, 5);
        assertEquals(5 + 15, m.credits);
        stopOn(5, 5, 5, 5);
        assertEquals(5 + 200, m.credits);
        assertEquals(5, m.lastSymbol);
        stopOn(5, 0, 1, 2);
        assertEquals(5, m.credits);
        // A losing line with credits left returns the game to phase 0 rather than ending it.
        assertEquals(0, m.phase);
    }

    @Test
    public void a5LevelTargetScoresTheRoundAndStartsTheNextLevel() throws Exception {
        m.level = 1;
        m.spinCount = 4;
        // 18 credits plus the pair of 0s make the 20 the comment below scores.
        stopOn(18, 0, 0, 1);
        // 20 credits in 4 spins on level 1 score 20 + 20 * 10 * 1 / 4
        await("level 2", () -> m.level == 2 && m.phase == 0);
        // The next level starts again from 10 credits and zero spins.
        assertEquals(10, m.credits);
        assertEquals(0, m.spinCount);
        // Five jackpots of two bytes each, low byte first; level 1 now holds 70.
        assertArrayEquals(new byte[]{70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, record("HS"));
        m.level = 5;
        m.spinCount = 1;
        stopOn(498, 0, 0, 1);
        // Reaching level 5's target starts a new game at level 1 with 10 credits.
        await("a new game", () -> m.level == 1 && m.phase == 0 && m.credits == 10);
        // 25500 = 500 + 500 * 10 * 5 / 1
        assertArrayEquals(new byte[]{70, 0, 0, 0, 0, 0, 0, 0, (byte) 0x9c, 0x63}, record("HS"));
    }

    @Test
    public void a6LosingWithNoCreditsEndsTheGame() throws Exception {
        // With no credits and a losing line the game enters phase 5, and byte 0 of GAME is saved
        // as 0.
        stopOn(0, 0, 1, 2);
        assertEquals(5, m.phase);
        assertEquals(0, record("GAME")[0]);
        // Pressing 5 in phase 5 deals a fresh game of 10 credits at phase 0.
        game().keyPressed(53);
        assertEquals(0, m.phase);
        assertEquals(10, m.credits);
        stopOn(0, 0, 1, 2);
        leaveGame();
        // After a finished game the menu opens on New game, without Continue.
        assertEquals("New game", ((List) current()).getString(0));
        // Brings the canvas back, which a7 needs.
        newGame();
    }

    /** A pixel of the game's frame inside the pause overlay, read twice alike so that no frame is half drawn. */
    private static int overlayPixel() throws Exception {
        int[] first = new int[1], second = new int[1];
        do {
            m.offscreenImage.getRGB(first, 0, 1, 64, 49, 1, 1);
            Thread.sleep(20);
            m.offscreenImage.getRGB(second, 0, 1, 64, 49, 1, 1);
        } while (first[0] != second[0]);
        return first[0];
    }

    @Test
    public void a7HidingTheGamePausesIt() throws Exception {
        GameCanvas canvas = game();
        await("a frame", () -> m.offscreenImage != null);
        int running = overlayPixel();
        // Showing another displayable hides the canvas, and hiding sets paused.
        Display.getDisplay(m).setCurrent(new Form("call"));
        await("the pause", () -> SlotMachine.paused);
        Display.getDisplay(m).setCurrent(canvas);
        // Back on the canvas, the overlay changes the sampled pixel from its running colour.
        await("the pause overlay", () -> overlayPixel() != running);
        // This press only lifts the pause: phase stays 0, so no spin starts.
        canvas.keyPressed(53);
        assertFalse(SlotMachine.paused);
        assertEquals(0, m.phase);
    }

    @Test
    public void a8ReelSpinnerPlaysEachGameEvent() throws Exception {
        SlotMachine.frameDelay = 50;
        // Lets any sounds already under way finish before listeners are added.
        await("earlier sounds", () -> m.spinner.idle);
        final Vector played = new Vector();
        final Sound[] sounds = SlotMachine.getSounds(m);
        // Records, in order, the index of each sound that reports event 0, which means playing.
        for (int i = 0; i < sounds.length; i++) sounds[i].setSoundListener((sound, event) -> {
            for (int j = 0; j < sounds.length; j++) if (event == 0 && sounds[j] == sound) played.addElement(new Integer(j));
        });
        // Level 5 with 5 credits keeps this spin from ending the level.
        m.credits = 5;
        m.level = 5;
        spin(true);
        await("the line's sound", () -> played.contains(new Integer(4)) || played.contains(new Integer(5)));
        // arm pulled, reels started, spinning, braking, then the line
        assertEquals(new Integer(8), played.elementAt(0));
        assertEquals(new Integer(1), played.elementAt(1));
        assertTrue(played.contains(new Integer(2)));
        assertTrue(played.contains(new Integer(3)));
        SlotMachine.frameDelay = 5;
    }

    @Test
    public void a9SettingsAreSavedAndFollowed() throws Exception {
        leaveGame();
        select("Settings");
        // Screen 11 is Settings, and both options start selected.
        awaitScreen(11);
        List settings = (List) current();
        assertEquals("Settings", settings.getTitle());
        assertArrayEquals(new String[]{"Sound", "Backlight"}, items(settings));
        assertTrue(settings.isSelected(0) && settings.isSelected(1));
        settings.setSelectedIndex(0, false);
        command("Back");
        awaitScreen(3);
        // Byte 0 follows Sound and byte 2 follows Backlight; byte 1 stays 0 in both saves.
        assertArrayEquals(new byte[]{0, 0, 1}, record("SETTINGS"));
        // Backlight on sets the light level to 100, and off sets it to 0.
        assertEquals(100, DeviceControl.lightLevel);
        // Continue is offered because leaving saved the fresh game from a6.
        select("Continue");
        awaitScreen(2);
        Sound.lastPlayed = null;
        spin(true);
        Thread.sleep(1000);
        // With sound off, a whole spin and a second's wait play nothing.
        assertNull(Sound.lastPlayed);
        leaveGame();
        select("Settings");
        awaitScreen(11);
        settings = (List) current();
        assertFalse(settings.isSelected(0));
        settings.setSelectedIndex(0, true);
        settings.setSelectedIndex(1, false);
        command("Back");
        awaitScreen(3);
        assertArrayEquals(new byte[]{1, 0, 0}, record("SETTINGS"));
        assertEquals(0, DeviceControl.lightLevel);
    }

    @Test
    public void b1LeavingSavesTheGameAndContinueResumesIt() throws Exception {
        select("Continue");
        awaitScreen(2);
        // Values set straight into the fields, which leaving must save.
        m.credits = 300;
        m.level = 3;
        m.spinCount = 7;
        leaveGame();
        // With a game saved, Continue heads the menu.
        assertArrayEquals(new String[]{"Continue", "New game", "High scores", "Settings", "Instructions", "About", "Exit"}, items((List) current()));
        // Credits 300 are stored low byte first as 44 and 1, since 300 is 256 plus 44; level 3 and
        // spin count 7 follow the leading 1.
        assertArrayEquals(new byte[]{1, 3, 7, 0, 44, 1, m.reelPositions[0], m.reelPositions[1], m.reelPositions[2]}, record("GAME"));
        select("Continue");
        awaitScreen(2);
        assertEquals(300, m.credits);
        assertEquals(3, m.level);
        leaveGame();
    }

    @Test
    public void b2HighScoresShowTheJackpotsPadded() throws Exception {
        select("High scores");
        awaitScreen(5);
        Form form = (Form) current();
        assertEquals("High scores", form.getTitle());
        // Scores are padded to five digits and a zero score shows as dashes; every line but the
        // last ends in a newline.
        assertEquals("Jackpot 1: 00070\n", ((StringItem) form.get(1)).getText());
        assertEquals("Jackpot 2: -----\n", ((StringItem) form.get(2)).getText());
        // Level 5 keeps the 25500 from a5.
        assertEquals("Jackpot 5: 25500", ((StringItem) form.get(5)).getText());
    }

    @Test
    public void b3ResetAsksThenZeroesTheHighScores() throws Exception {
        command("Reset");
        // Screen 17 asks for confirmation, and No returns to screen 5 with the scores kept.
        awaitScreen(17);
        assertEquals("Reset scores", current().getTitle());
        command("No");
        awaitScreen(5);
        assertEquals("Jackpot 1: 00070\n", ((StringItem) ((Form) current()).get(1)).getText());
        command("Reset");
        awaitScreen(17);
        command("Yes");
        awaitScreen(5);
        assertEquals("Jackpot 1: -----\n", ((StringItem) ((Form) current()).get(1)).getText());
        // Yes zeroes all ten bytes of HS.
        assertArrayEquals(new byte[10], record("HS"));
        command("Back");
        awaitScreen(3);
    }

    @Test
    public void b4InstructionsListTheLevelTargets() throws Exception {
        select("Instructions");
        awaitScreen(4);
        Form form = (Form) current();
        assertEquals("Instructions", form.getTitle());
        for (int level = 1; level <= 5; level++) {
            // Form items 1 to 5 each end with that level's target from levelTargets.
            assertTrue(((StringItem) form.get(level)).getText().endsWith("Level " + level + ": " + SlotMachine.levelTargets[level - 1]));
        }
        command("Back");
        awaitScreen(3);
    }

    @Test
    public void b5AboutShowsTheVersion() throws Exception {
        List menu = (List) current();
        select("About");
        await("the about alert", () -> current() instanceof Alert);
        assertEquals("About", current().getTitle());
        // The alert text ends with the version on a line of its own.
        assertTrue(((Alert) current()).getString().endsWith("\n1.3"));
        // Puts the menu back by hand instead of waiting for the alert to close.
        Display.getDisplay(m).setCurrent(menu);
    }

    @Test
    public void b6ExitEndsTheMidlet() throws Exception {
        await("the menu", () -> current() instanceof List);
        select("Exit");
        // Exit hands control back to the emulator's launcher.
        await("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void b7ContinueResumesTheSavedGameAfterARestart() throws Exception {
        // the emulator starts the MIDlet again, as at its own start
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The restart builds a new SlotMachine, and m is replaced once ScreenManager.midlet points
        // at it.
        await("a new MIDlet", () -> Phone.machine() != m);
        m = Phone.machine();
        awaitScreen(16);
        // The key release skips the splash straight to the menu.
        game().keyReleased(53);
        awaitScreen(3);
        select("Continue");
        awaitScreen(2);
        // These are the values b1 saved in GAME, loaded again by the new MIDlet.
        assertEquals(300, m.credits);
        assertEquals(3, m.level);
        assertEquals(7, m.spinCount);
    }
}
