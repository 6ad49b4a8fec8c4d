/*
 * Runs a three-reel slot machine MIDlet. It builds menu, form, list and alert screens from packed
 * layout tables, and plays the game through a phase field that key presses, updateGame and the
 * paint path advance. showScreen calls leaveScreen for the old screen, then builds and sets up the
 * new one; a Vector stack serves back commands, and a packed per-screen map remembers list
 * selections. During play, handleKey starts a spin, drawArm lets the reels move, and each painted
 * frame runs moveReels and updateReels until evaluateStop pays out. Settings, the current game and
 * per-level best scores persist in three record stores.
 */
package unnamed;

import app.core.ScreenManager;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the MIDlet, as the command listener for every screen it builds, and as the listener
 * given to each loaded Sound. Nearly all game state lives in fields of this one object.
 */
public class SlotMachine extends MIDlet implements CommandListener, SoundListener {
    /**
     * Id of the shown screen, or -1 until ensureStarted shows the first one. Screen 2 is the
     * screen that is painted through the offscreen buffer and driven by updateGame and handleKey.
     */
    private int screenState;
    private List menuList;
    /**
     * Created on the first game-screen paint and reused for every later frame.
     */
    public Image offscreenImage;
    public Graphics offscreenGraphics;
    /**
     * Set on entering the game screen and cleared on leaving it; phase 4 also clears gameReady
     * while the splash is drawn.
     */
    public static boolean gameRunning = false;
    public static boolean gameReady = false;
    /**
     * While set, reel motion and the light and arm counters stop, and the pause overlay is drawn.
     * The next key press on the game screen clears it.
     */
    public static boolean paused = false;
    // milliseconds between game frames; the layout tables count time in 50 ms steps
    public static int frameDelay = 50;
    private Sound[] sounds;
    /**
     * Three strips of 12 symbol indices each, in 0..5. The indices select from symbolImages and
     * the payout tables, and all strips share the length cached in reelLength.
     */
    public byte[][] reelStrips;
    public static final String[] symbolPaths = {"/images/symb_01.png", "/images/symb_02.png", "/images/symb_03.png", "/images/symb_04.png", "/images/symb_05.png", "/images/symb_06.png"};
    /**
     * Symbol of the last paying line, used by drawSplash to pick its image. It is -1 until the
     * first win.
     */
    public byte lastSymbol;
    /**
     * Pair payouts indexed by symbol, for matches on reels 0 and 1, 0 and 2, and 1 and 2 in that
     * order. For example, a pair of symbol 4 adds 9 credits.
     */
    public static final int[] pairPayouts1 = {2, 2, 2, 6, 9, 15};
    public static final int[] pairPayouts2 = {2, 2, 2, 6, 9, 15};
    public static final int[] pairPayouts3 = {2, 2, 2, 6, 9, 15};
    /**
     * Paid when all three reels show the same symbol, indexed by that symbol.
     */
    public static final int[] tripleWinPayouts = {20, 20, 20, 40, 100, 200};
    /**
     * Credits needed to finish levels 1 to 5, read as levelTargets[level - 1] after each spin.
     */
    public static final int[] levelTargets = {20, 50, 100, 200, 500};
    /**
     * Best score per level, kept as 16-bit values in the HS record store.
     */
    public static int[] highScores = {0, 0, 0, 0, 0};
    public static boolean resetScores = false;
    public byte reelLength;
    /**
     * Strip index of the symbol drawn at reelOffsets on each reel. The symbols before and after it
     * are drawn 40 pixels above and below.
     */
    public byte[] reelPositions;
    /**
     * Strip index of the symbol resting on row 39 once a reel has stopped. updateReels sets it and
     * evaluateStop reads it.
     */
    public byte[] targetPositions;
    /**
     * Position each reel must reach while braking before it may settle. chooseStops sets it; -1
     * means no stop has been picked yet.
     */
    public byte[] stopPositions;
    /**
     * Per-reel state for updateReels: 0 stopped, 1 waiting for release, 2 accelerating, 3 at full
     * speed, 4 braking to its stop position, 5 settling onto a row.
     */
    public byte[] reelStates;
    /**
     * Game phase: 0 idle, 1 arm pulled, 2 reels moving, 3 counting down to the splash, 4 splash, 5
     * game over, 6 level target reached, 7 waiting before the next level.
     */
    public byte phase;
    public boolean bonusPending;
    /**
     * Pixels each reel moves per frame. Acceleration stops at 30, and braking brings it down to 1
     * and then 0.
     */
    public int[] reelSpeeds;
    /**
     * Unit of speed change: acceleration and the first braking stage use twice this value, and the
     * final settle uses it once.
     */
    public byte speedStep;
    /**
     * Full-speed counter. Only the entry for activeReel is read, and once it passes 375 braking
     * starts on its own.
     */
    public int[] reelSpinTicks;
    /**
     * Per-reel divider, so that speed changes apply every second visit, or every third visit in
     * the last slow-down step.
     */
    public byte[] speedCounters;
    /**
     * Hold lengths, in updateReels visits, that chooseStops picks from for the gaps between reel
     * releases.
     */
    public byte[] releaseDelays;
    public byte releaseDelayCount;
    /**
     * Remaining hold before the second reel and then the third reel are released.
     */
    public byte[] holdCounts;
    /**
     * Permutation of 0..2 that gives the order in which reels are released.
     */
    public byte[] stopOrder;
    public boolean secondReleased;
    /**
     * Last reel released. Its state decides when a key press may brake, and its tick counter
     * triggers automatic braking.
     */
    public byte activeReel;
    /**
     * Y pixel of the symbol at reelPositions. 39 is the rest row, and at 79 the strip steps by one
     * symbol.
     */
    public int[] reelOffsets;
    /**
     * Selects the blink pattern in drawLights: 0 idle, 1 none, 2 full speed, 3 game over, 4 level
     * done.
     */
    public byte spinState;
    public int credits;
    /**
     * Score of each level, computed in updateGame phase 6 and offered to saveHighScores.
     */
    public int[] roundWins;
    public byte level;
    /**
     * Spins taken in the current level. It divides the level bonus, so fewer spins give a higher
     * score.
     */
    public int spinCount;
    public Image[] symbolImages;
    public ReelSprite numberDisplay;
    public Image[] armImages;
    /**
     * Arm animation step for drawArm, 0 to 3. armTicks counts frames within a step, and armIdle is
     * set again when the arm returns to rest.
     */
    public byte armState;
    public byte armTicks;
    public boolean armIdle;
    /**
     * Frames spent in phase 3 before the splash.
     */
    public byte endCounter;
    /**
     * Frame counter within the current blink cycle of drawLights.
     */
    public byte lightCounter;
    /**
     * updateGame calls in phase 0 before keys are accepted again.
     */
    public byte idleCounter;
    public Random random;
    /**
     * Persisted options: [0] enables sound and [2] keeps the display lights on. saveSettings
     * always writes [1] as off.
     */
    public static boolean[] settings = new boolean[3];
    /**
     * Set when the menu's Continue item is chosen, so refreshScreen keeps the loaded game instead
     * of calling resetReels.
     */
    public static boolean continueChosen = false;
    /**
     * True while a saved game can be resumed. It decides which layout table the menu uses and is
     * stored in byte 0 of the GAME record.
     */
    public static boolean canContinue = false;
    public static int defaultTop = 80;
    /**
     * Set after each finished spin. updateGame saves the game on its next call in phase 0 or 5.
     */
    public boolean savePending;
    /**
     * Guards loadNumbers, so the digit sprite is created at most once.
     */
    public boolean numbersLoaded;
    public boolean spinSoundPlayed;
    /**
     * Counts updateGame calls in phase 7 before the next level begins.
     */
    public byte waitTicks;
    /**
     * Gates the spin sound in playSpinSound. A key press that ends a pause sets it again.
     */
    public boolean soundOn;
    /**
     * Key presses are ignored while this is false, except one that ends a pause and the -7 exit
     * key.
     */
    public boolean spinEnded;
    /**
     * Scratch copies of the reel fields, used only by simulateBraking, so that predicting the stop
     * time leaves the live reels untouched.
     */
    public int[] simOffsets;
    public int[] simSpeeds;
    public byte[] simPositions;
    public byte[] simStates;
    public int[] simTicks;
    public byte[] simCounters;
    /**
     * Ticks left until all reels stop, as predicted by simulateBraking. updateGame counts it down
     * and plays sound 3 near the end.
     */
    public int holdTimer;
    public boolean holdActive;
    /**
     * Receives every sound request from playSound. It is null until loadResources creates it.
     */
    public ReelSpinner spinner;
    /**
     * Last displayable handed to ScreenManager through refreshScreen. commandAction ignores
     * commands from any other screen.
     */
    private Displayable currentScreen;
    private Form form;
    /**
     * Images /images/0.png to 5.png. buildScreen uses them as item images, and the game screen
     * draws the backdrop, four lights and the pause overlay from them. They are freed on leaving
     * the game screen and reloaded before play.
     */
    private Image[] overlayImages;
    /**
     * Command id of each item in the current list, in item order, so a selection maps back to a
     * command.
     */
    private Vector listCommands;
    /**
     * Remembered list selection per screen, each entry packed as screenId << 8 | index.
     */
    private Vector commandMap;
    /**
     * Screen ids to return to. Forward navigation with flag 1024 pushes them, and back commands
     * pop them.
     */
    private Vector returnStack;
    /**
     * Element that built the most recent canvas, form or list. leaveScreen reads its kind and list
     * type to clean up.
     */
    private int lastElement;
    private int[] layoutWithContinue;
    private int[] layoutWithoutContinue;
    /**
     * Table that buildScreen scans. It is null while the game screen is shown.
     */
    private int[] activeLayout;
    /**
     * Language file without its 2-byte length header. Byte 0 selects the text encoding, a
     * little-endian offset table follows, then the text.
     */
    public static byte[] stringTable;
    /**
     * Makes ensureStarted run initialize only once.
     */
    private boolean initialized;

    /**
     * Sets every field to its start value, then loads the language, resources and overlay images.
     */
    public void initialize() {
        this.sounds = new Sound[9];
        this.reelStrips = new byte[][]{new byte[]{4, 2, 1, 3, 2, 1, 5, 2, 0, 1, 3, 0}, new byte[]{2, 0, 4, 1, 2, 3, 0, 2, 0, 1, 5, 4}, new byte[]{2, 5, 0, 1, 0, 3, 1, 3, 4, 2, 1, 0}};
        this.lastSymbol = -1;
        this.reelLength = (byte)this.reelStrips[0].length;
        // Distinct start positions, replaced later by resetReels or loadGame.
        this.reelPositions = new byte[]{0, 1, 2};
        this.targetPositions = new byte[]{0, 0, 0};
        // Only a hint: chooseStops overwrites stopPositions before any braking reads it.
        this.stopPositions = new byte[]{-1, -1, -1};
        this.reelStates = new byte[]{1, 1, 1};
        this.phase = 0;
        this.bonusPending = false;
        this.reelSpeeds = new int[]{0, 0, 0};
        this.speedStep = 1;
        this.reelSpinTicks = new int[]{0, 0, 0};
        this.speedCounters = new byte[]{0, 0, 0};
        this.releaseDelays = new byte[]{4, 6, 8, 10};
        // Cached for the random index in chooseStops.
        this.releaseDelayCount = (byte)this.releaseDelays.length;
        this.holdCounts = new byte[]{0, 0};
        this.stopOrder = new byte[]{0, 1, 2};
        this.secondReleased = false;
        this.activeReel = 0;
        // 39 puts the symbol at reelPositions on the row that evaluateStop reads.
        this.reelOffsets = new int[]{39, 39, 39};
        this.spinState = 0;
        this.credits = 0;
        this.roundWins = new int[5];
        this.level = 0;
        this.spinCount = 0;
        this.symbolImages = new Image[6];
        this.armImages = new Image[2];
        this.armState = 0;
        this.armTicks = 0;
        this.armIdle = true;
        this.endCounter = 0;
        this.lightCounter = 0;
        this.idleCounter = 0;
        this.random = new Random();
        this.savePending = false;
        this.numbersLoaded = false;
        this.spinSoundPlayed = false;
        this.waitTicks = 0;
        this.soundOn = true;
        this.spinEnded = false;
        this.simOffsets = new int[]{0, 0, 0};
        this.simSpeeds = new int[]{0, 0, 0};
        this.simPositions = new byte[]{0, 0, 0};
        this.simStates = new byte[]{0, 0, 0};
        this.simTicks = new int[]{0, 0, 0};
        this.simCounters = new byte[]{0, 0, 0};
        this.holdTimer = 0;
        this.holdActive = false;
        this.spinner = null;
        // screen layout tables: pairs of (packed element, packed screen id and flags)
        this.layoutWithContinue = new int[]{310, 0, 16710, 1, 48, 4098, 353, 4, 16777251, 4, 369, 5, 278579, 1029, 50380835, 1029, 337, 17, -16777195, 17, 33620387, 17, 16859379, 17, 6162, 3, -16744219, 1027, -16744235, 1027, -16695115, 1027, -16596795, 1027, -16711515, 1027, -16777083, 2051, -16744299, 3, 6450, 11, 16777251, 11, -16580331, 1035, -16547579, 1035, 49152048, 1039, 32768240, 1040};
        // This table lacks only the menu's Continue item, the one pair that layoutWithContinue has
        // in addition. The menu index checks in leaveScreen depend on this difference.
        this.layoutWithoutContinue = new int[]{310, 0, 16710, 1, 48, 4098, 353, 4, 16777251, 4, 369, 5, 278579, 1029, 50380835, 1029, 337, 17, -16777195, 17, 33620387, 17, 16859379, 17, 6162, 3, -16744235, 1027, -16695115, 1027, -16596795, 1027, -16711515, 1027, -16777083, 2051, -16744299, 3, 6450, 11, 16777251, 11, -16580331, 1035, -16547579, 1035, 49152048, 1039, 32768240, 1040};
        this.activeLayout = null;
        System.out.println("Compiled on 09/16/03 11:12:06");
        // If the language file fails to load, destroyApp ends the MIDlet and initialization stops.
        if (stringTable == null) {
            loadLanguage("en");
            if (stringTable == null) {
                destroyApp(true);
                return;
            }
        }
        // -1 tells ensureStarted that no screen has been shown yet.
        this.screenState = -1;
        loadResources();
        this.returnStack = new Vector();
        this.commandMap = new Vector();
        this.overlayImages = new Image[6];
        // A missing image leaves a null slot, and the exception is swallowed.
        for (int i = 0; i < this.overlayImages.length; i++) try {
            this.overlayImages[i] = Image.createImage(new StringBuffer().append("/images/").append(i).append(".png").toString());
        } catch (Exception e) {
        }
    }

    /**
     * Reads settings, high scores and the saved game from record stores, picks the menu layout
     * from the restored canContinue flag, then loads images and sounds and creates the spinner.
     * level is set to 1 first, so a failed GAME read still leaves a valid level.
     */
    private void loadResources() {
        gameRunning = true;
        gameReady = true;
        this.level = 1;
        loadSettings();
        // With the lights option on, the display light is set to full at start-up. A failure here
        // is ignored.
        if (settings[2]) try {
            DeviceControl.setLights(0, 100);
        } catch (Exception e) {
        }
        loadHighScores();
        loadGame();
        // canContinue has just been read from the saved game.
        if (canContinue) this.activeLayout = this.layoutWithContinue; else this.activeLayout = this.layoutWithoutContinue;
        // One failed image ends the whole block and leaves the later slots null.
        try {
            this.symbolImages[0] = Image.createImage("/images/symb_01.png");
            this.symbolImages[1] = Image.createImage("/images/symb_02.png");
            this.symbolImages[2] = Image.createImage("/images/symb_03.png");
            this.symbolImages[3] = Image.createImage("/images/symb_04.png");
            this.symbolImages[4] = Image.createImage("/images/symb_05.png");
            this.symbolImages[5] = Image.createImage("/images/symb_06.png");
            this.armImages[0] = Image.createImage("/images/arm_0.png");
            this.armImages[1] = Image.createImage("/images/arm_1.png");
        } catch (Exception ex) {
        }
        loadSounds();
        // playSound dereferences spinner, so no sound can be requested before this line.
        this.spinner = new ReelSpinner(this);
    }

    /**
     * Starts a new game: 10 credits, level 1, canContinue set. The game is saved at once.
     */
    private void resetReels() {
        this.reelSpeeds[0] = 0;
        this.reelSpeeds[1] = 0;
        this.reelSpeeds[2] = 0;
        this.reelOffsets[0] = 39;
        this.reelOffsets[1] = 39;
        this.reelOffsets[2] = 39;
        this.bonusPending = false;
        this.reelStates[0] = 1;
        this.reelStates[1] = 1;
        this.reelStates[2] = 1;
        this.reelSpinTicks[0] = 0;
        this.reelSpinTicks[1] = 0;
        this.reelSpinTicks[2] = 0;
        this.speedCounters[0] = 0;
        this.speedCounters[1] = 0;
        this.speedCounters[2] = 0;
        this.endCounter = 0;
        this.lightCounter = 0;
        this.idleCounter = 0;
        resetScores = false;
        this.secondReleased = false;
        this.activeReel = 0;
        this.spinEnded = false;
        this.soundOn = true;
        this.waitTicks = 0;
        this.holdActive = false;
        this.armState = 0;
        this.armTicks = 0;
        this.armIdle = true;
        this.credits = 10;
        this.level = 1;
        this.spinState = 0;
        this.phase = 0;
        canContinue = true;
        this.roundWins[0] = 0;
        this.roundWins[1] = 0;
        this.roundWins[2] = 0;
        this.roundWins[3] = 0;
        this.roundWins[4] = 0;
        this.spinCount = 0;
        // Math.abs of the remainder keeps the index in 0..reelLength-1, because % can return a
        // negative value.
        this.reelPositions[0] = (byte)Math.abs(this.random.nextInt() % this.reelLength);
        this.reelPositions[1] = (byte)Math.abs(this.random.nextInt() % this.reelLength);
        // Redraws reel 1 until its symbol differs from reel 0, and reel 2 below until it differs
        // from both, so the first line shown pays nothing. Every strip holds all six symbols, so
        // each loop can succeed.
        while (this.reelStrips[0][this.reelPositions[0]] == this.reelStrips[1][this.reelPositions[1]]) {
            this.reelPositions[1] = (byte)Math.abs(this.random.nextInt() % this.reelLength);
        }
        this.reelPositions[2] = (byte)Math.abs(this.random.nextInt() % this.reelLength);
        while (this.reelStrips[0][this.reelPositions[0]] == this.reelStrips[2][this.reelPositions[2]] || this.reelStrips[1][this.reelPositions[1]] == this.reelStrips[2][this.reelPositions[2]]) {
            this.reelPositions[2] = (byte)Math.abs(this.random.nextInt() % this.reelLength);
        }
        System.gc();
        // Saving here stores canContinue as true for the fresh game.
        saveGame();
    }

    /**
     * Lazy start: initialize runs only on the first call. Screen 16 is shown only while
     * screenState is still -1, so later calls show nothing.
     */
    public void ensureStarted() {
        if (!this.initialized) {
            this.initialized = true;
            initialize();
        }
        if (this.screenState == -1) {
            showScreen(16);
        }
    }

    public void startApp() {
        // The constructor has already registered this MIDlet with ScreenManager before the
        // platform calls this.
        ScreenManager.instance.launch();
    }

    public void pauseApp() {
    }

    /**
     * Besides the platform, the exit command and a failed language load in initialize also call
     * this.
     */
    public void destroyApp(boolean unconditional) {
        ScreenManager.playEffectLooped(4);
        ScreenManager.playEffectLooped(4);
        notifyDestroyed();
    }

    public int getScreenState() {
        return this.screenState;
    }

    /**
     * The low 14 bits of a command id hold the target screen in bits 0-9 and the flags 1024 and
     * 2048 that handleCommand reads. List selections take their id from listCommands; other
     * commands take it from their priority, where buildScreen packed it.
     */
    public void commandAction(Command command, Displayable source) {
        if (source != this.currentScreen) return;
        if (command == List.SELECT_COMMAND) {
            handleCommand((Integer)this.listCommands.elementAt(this.menuList.getSelectedIndex()) & 16383, false);
        } else {
            handleCommand(command.getPriority() & 16383, command.getCommandType() == Command.BACK);
        }
    }

    /**
     * Linear search on the screen id kept in bits 8 and up. Returns -1 when the screen has no
     * entry.
     */
    private int findCommandIndex(int screenId) {
        for (int i = 0; i < this.commandMap.size(); i++) {
            if (((Integer)this.commandMap.elementAt(i)).intValue() >>> 8 == screenId) return i;
        }
        return -1;
    }

    /**
     * Stores or replaces the single entry for screenId. value must fit in 8 bits because it shares
     * the int with the id: screen 3 with index 2 is stored as 770.
     */
    private void setCommand(int screenId, int value) {
        int entry = value | screenId << 8;
        int index = findCommandIndex(screenId);
        if (index == -1) this.commandMap.addElement(new Integer(entry)); else this.commandMap.setElementAt(new Integer(entry), index);
    }

    /**
     * Returns 0 when nothing is stored, so a list first opens on its first item.
     */
    private int getCommandValue(int screenId) {
        int index = findCommandIndex(screenId);
        if (index == -1) return 0;
        return ((Integer)this.commandMap.elementAt(index)).intValue() & 255;
    }

    public void pushScreen(int screenId) {
        // Called before showScreen, so the stack holds the screen being left.
        this.returnStack.addElement(new Integer(screenId));
    }

    /**
     * Returns the most recently pushed id and drops it. The stack must not be empty, since
     * Vector.lastElement throws in that case.
     */
    private int popScreen() {
        int value = ((Integer)this.returnStack.lastElement()).intValue();
        this.returnStack.removeElement(this.returnStack.lastElement());
        return value;
    }

    /**
     * leaveScreen must run before screenState changes, because it saves state for the screen being
     * left and reads that screen's list selection.
     */
    public void showScreen(int screenId) {
        leaveScreen();
        this.screenState = screenId;
        refreshScreen();
    }

    /**
     * Builds the displayable for screenId from every layout pair whose metadata low 10 bits equal
     * the id, in table order. A canvas, form, list or alert entry must come before the commands
     * and items of its screen, since those attach to result, form or menuList. Returns null when
     * no pair matches.
     */
    private Displayable buildScreen(int screenId) {
        Displayable result = null;
        // Entering the game screen sets the run flags before anything is built.
        if (screenId == 2) {
            gameRunning = true;
            gameReady = true;
        }
        for (int i = 0; i < this.activeLayout.length; i += 2) {
            int element = this.activeLayout[i];
            int metadata = this.activeLayout[i + 1];
            if (screenId != (metadata & 1023)) continue;
            // low 4 bits select the element kind: canvas, form, list, command, item, alert
            switch (element & 15) {
                case 0:
                    // The canvas gets the top bits of the element as one argument, and metadata
                    // bits 10-13 merged with a 10-bit element field as the other.
                    result = new GameCanvas(this, element >>> 14, metadata & 15360 | element >> 4 & 1023);
                    this.lastElement = element;
                    break;
                case 1:
                    this.form = new Form(getString(element >> 4 & 1023));
                    result = this.form;
                    result.setCommandListener(this);
                    this.lastElement = element;
                    break;
                case 2:
                    int listType;
                    // Bits 4-7 choose the list type. The value 1 gives an implicit list, whose
                    // selection buildScreen restores and leaveScreen records.
                    switch (element >> 4 & 15) {
                        case 0:
                        default:
                            listType = 0;
                            break;
                        case 1:
                            listType = List.IMPLICIT;
                            break;
                        case 2:
                            listType = List.EXCLUSIVE;
                            break;
                        case 3:
                            listType = List.MULTIPLE;
                            break;
                    }
                    // The title string index comes from bits 8-17.
                    this.menuList = new List(getString(element >> 8 & 1023), listType);
                    this.listCommands = new Vector();
                    result = this.menuList;
                    result.setCommandListener(this);
                    this.lastElement = element;
                    break;
                case 3:
                    // Bit 24 makes a Back command. The priority packs the element's top bits, the
                    // metadata flags 10-13 and a 10-bit target, so handleCommand recovers all of
                    // them from getPriority.
                    result.addCommand(new Command(getString(element >> 4 & 1023), (element >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN, element >>> 25 << 13 | metadata & 15360 | element >> 14 & 1023));
                    break;
                case 5:
                    Image image = null;
                    // A top byte of 255 means a text item; any other value indexes overlayImages.
                    // On a form, a null image falls back to text.
                    if (element >>> 24 != 255) image = this.overlayImages[element >>> 24];
                    if (this.form != null) {
                        if (image != null) this.form.append(image); else this.form.append(getString(element >> 4 & 1023));
                    } else if (this.menuList != null) {
                        this.menuList.append(getString(element >> 4 & 1023), image);
                        // The item's command id is its target from bits 14-23 plus metadata bits
                        // 10-13, stored at the item's position.
                        this.listCommands.addElement(new Integer(element >> 14 & 1023 | metadata & 15360));
                    }
                    break;
                // The timeout is the top byte times 50 ms, so 40 gives 2000 ms, and 0 gives
                // Alert.FOREVER.
                case 6:
                    Alert alert = new Alert(getString(element >> 4 & 1023));
                    // Screen 0's alert gets an extra line holding the literal text 1.3.
                    if (screenId == 0) alert.setString(new StringBuffer().append(getString(element >> 14 & 1023)).append("\n").append("1.3").toString()); else alert.setString(getString(element >> 14 & 1023));
                    int alertTimeout = (element >>> 24) * 50;
                    alert.setTimeout((alertTimeout == 0) ? Alert.FOREVER : alertTimeout);
                    result = alert;
                    break;
            }
        }
        // Only implicit lists restore a remembered selection, clamped to the last item. On an
        // empty list the index becomes -1, and the resulting exception is ignored.
        if (result instanceof List && (this.lastElement >> 4 & 15) == 1) {
            int highlight = getCommandValue(screenId);
            if (highlight >= this.menuList.size()) highlight = this.menuList.size() - 1;
            try {
                this.menuList.setSelectedIndex(highlight, true);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Shows a freshly built screen without changing screenState, currentScreen or the return
     * stack. As a result, commandAction's source check ignores commands from that screen.
     */
    private void setDisplay(int screenId) {
        ScreenManager.setScreen(Display.getDisplay(this), buildScreen(screenId));
    }

    /**
     * Builds the new screen, applies its setup, then hands it to ScreenManager. Form setup runs
     * after buildScreen because it appends to the form that buildScreen created.
     */
    private void refreshScreen() {
        Displayable screen = buildScreen(this.screenState);
        System.gc();
        switch (this.screenState) {
            case 2:
                // activeLayout stays null during play; leaveScreen restores a table when the game
                // screen is left.
                this.activeLayout = null;
                canContinue = true;
                loadSettings();
                // With continueChosen set, the state from loadGame is kept instead of starting a
                // new game.
                if (!continueChosen) resetReels();
                break;
            case 4:
                // Lists the five level targets; the numbers are literals that match levelTargets.
                String suffix = getString(5);
                System.gc();
                this.form.append(getString(6));
                this.form.append(new StringBuffer().append("\n\n").append(suffix).append(" 1:").append(" 20").toString());
                this.form.append(new StringBuffer().append("\n").append(suffix).append(" 2:").append(" 50").toString());
                this.form.append(new StringBuffer().append("\n").append(suffix).append(" 3:").append(" 100").toString());
                this.form.append(new StringBuffer().append("\n").append(suffix).append(" 4:").append(" 200").toString());
                this.form.append(new StringBuffer().append("\n").append(suffix).append(" 5:").append(" 500").toString());
                break;
            case 5:
                // Reloads the scores so the list shows the latest saved values.
                loadHighScores();
                this.form.append(new StringBuffer().append(getString(7)).append("\n").toString());
                this.form.append(new StringBuffer().append("Jackpot 1: ").append(formatScore(highScores[0])).append("\n").toString());
                this.form.append(new StringBuffer().append("Jackpot 2: ").append(formatScore(highScores[1])).append("\n").toString());
                this.form.append(new StringBuffer().append("Jackpot 3: ").append(formatScore(highScores[2])).append("\n").toString());
                this.form.append(new StringBuffer().append("Jackpot 4: ").append(formatScore(highScores[3])).append("\n").toString());
                this.form.append(new StringBuffer().append("Jackpot 5: ").append(formatScore(highScores[4])).toString());
                break;
            case 11:
                restoreMenuSelection();
                break;
            case 15:
                // Screen 15 starts sound 0 as it opens, if sound is enabled.
                playSound(0);
                break;
        }
        // When buildScreen returns null, the old screen stays on the display and in currentScreen.
        if (screen != null) {
            this.currentScreen = screen;
            ScreenManager.setScreen(Display.getDisplay(this), this.currentScreen);
        }
    }

    /**
     * Left-pads to five digits. For 42 the first loop leaves tmp 4 and digits 3, so three zeros
     * are added, giving 00042. Values of 100000 or more get no padding, and zero or negative
     * values show as five dashes.
     */
    private String formatScore(int value) {
        if (value <= 0) return "-----";
        int tmp = value;
        int digits = 4;
        String prefix = "";
        while (tmp > 9) {
            tmp /= 10;
            digits--;
        }
        while (digits-- > 0) prefix = new StringBuffer().append(prefix).append("0").toString();
        return new StringBuffer().append(prefix).append(value).toString();
    }

    /**
     * Runs for the screen being left, before screenState changes. Leaving the game screen clears
     * the run flags, frees overlayImages and picks the layout from canContinue, which a game over
     * may have cleared.
     */
    private void leaveScreen() {
        switch (this.screenState) {
            case 2:
                gameRunning = false;
                gameReady = false;
                this.overlayImages = null;
                if (canContinue) this.activeLayout = this.layoutWithContinue; else this.activeLayout = this.layoutWithoutContinue;
                break;
            case 3:
                // The list index that starts play depends on the layout: index 0, or also index 1
                // while canContinue is set. The number sprite is loaded only once.
                if (this.menuList.getSelectedIndex() < 1 || this.menuList.getSelectedIndex() <= 1 && canContinue) {
                    if (!this.numbersLoaded) loadNumbers();
                }
                // In the Continue layout, index 0 is Continue, and refreshScreen then keeps the
                // loaded game.
                continueChosen = false;
                if (this.menuList.getSelectedIndex() == 0 && canContinue) continueChosen = true;
                // overlayImages are reloaded only when play is chosen and they were freed on
                // leaving the game screen.
                if (this.menuList.getSelectedIndex() >= 1 && (this.menuList.getSelectedIndex() > 1 || !canContinue) || this.overlayImages != null) break;
                this.overlayImages = new Image[6];
                for (int i = 0; i < this.overlayImages.length; i++) try {
                    this.overlayImages[i] = Image.createImage(new StringBuffer().append("/images/").append(i).append(".png").toString());
                } catch (Exception e) {
                }
                break;
            case 11:
                // The settings list's checked items are written when it is left.
                saveSettings();
                break;
        }
        // Then cleans up by the kind of the left screen's container: a form reference is dropped,
        // and an implicit list first records its selection in commandMap.
        switch (this.lastElement & 15) {
            case 1:
                this.form = null;
                break;
            case 2:
                if ((this.lastElement >> 4 & 15) == 1) setCommand(this.screenState, this.menuList.getSelectedIndex());
                this.menuList = null;
                this.listCommands = null;
                break;
        }
    }

    /**
     * Dispatches a 14-bit command id. Flag 1024 pushes the current screen and shows the target:
     * 1029 opens screen 5. Flag 2048 shows the target through setDisplay. Back or id 0 pops.
     * Otherwise 1 shows screen 1 the same way, 2 exits, and 4 clears the high scores.
     */
    public void handleCommand(int commandId, boolean isBack) {
        if ((commandId & 1024) != 0) {
            pushScreen(this.screenState);
            showScreen(commandId & 1023);
        } else {
            if ((commandId & 2048) != 0) {
                setDisplay(commandId & 1023);
                return;
            }
            if (isBack || commandId == 0) {
                // Going back forgets this screen's remembered selection. Clearing the list type
                // bits below stops leaveScreen from storing the current index over it.
                setCommand(this.screenState, 0);
                // -241 is ~0xF0 and clears the list type bits of lastElement.
                this.lastElement &= -241;
                showScreen(popScreen());
            } else {
                switch (commandId & 1023) {
                    case 1:
                        setDisplay(1);
                        break;
                    case 2:
                        destroyApp(true);
                        break;
                    case 4:
                        // saveHighScores records the current level's win first and then applies
                        // the reset, so all five scores end at zero.
                        resetScores = true;
                        saveHighScores();
                        showScreen(5);
                        break;
                }
            }
        }
    }

    /**
     * Advances game logic one step per call, on the game screen only. Phase 0 re-enables keys
     * after a short idle and, like phase 5, saves a flagged game. Phase 2 updates the lights and
     * the near-stop sound. Phases 6 and 7 score the level and start the next one.
     */
    public void updateGame() {
        switch (this.screenState) {
            case 2:
                switch (this.phase) {
                    case 0:
                        // Post-increment: the fourth call sees 3 > 2 and re-enables keys.
                        if (!this.spinEnded && this.idleCounter++ > 2) {
                            this.spinEnded = true;
                            this.idleCounter = 0;
                        }
                        break;
                    case 2:
                        // spinState 2 switches the lights once the active reel reaches full speed.
                        if (this.spinState != 2 && this.reelStates[this.activeReel] == 3) this.spinState = 2;
                        // The comparison uses the value before decrementing. From a prediction of
                        // 100 ticks, the 70th call sees 31 and plays sound 3, about 31 ticks
                        // before the reels stop.
                        if (this.holdActive && this.holdTimer-- <= 31) {
                            playSound(3);
                            this.holdActive = false;
                        }
                        return;
                    case 5:
                        break;
                    case 6:
                        // The score is credits plus a bonus that falls as spins rise: 50 credits,
                        // level 2 and 25 spins give 50 + 1000 / 25 = 90. spinCount is at least 1
                        // here, because phase 6 only follows a spin, and each spin increments it.
                        this.roundWins[this.level - 1] = this.credits + this.credits * 10 * this.level / this.spinCount;
                        saveHighScores();
                        this.phase = 7;
                        this.spinState = 4;
                        return;
                    case 7:
                        // On the 22nd call the next level starts with 10 credits and a fresh spin
                        // count. Leaving level 5 starts a new game through resetReels.
                        if (this.waitTicks++ > 20) {
                            this.spinCount = 0;
                            this.lightCounter = 0;
                            this.spinState = 0;
                            this.credits = 10;
                            this.phase = 0;
                            if (++this.level == 6) {
                                resetReels();
                            }
                            if (this.bonusPending) {
                                this.phase = 3;
                                this.bonusPending = false;
                            }
                            this.waitTicks = 0;
                        }
                        return;
                    default:
                        return;
                }
                // The flagged save runs here, outside drawing, and only in phases 0 and 5.
                if (this.savePending) {
                    System.gc();
                    saveGame();
                    this.savePending = false;
                }
                break;
            case 15:
                break;
        }
    }

    /**
     * Order matters. A key that ends a pause is used up. Key -7 in phase 0 or 5 saves and opens
     * screen 3. Every other key waits for spinEnded.
     */
    public void handleKey(int keyCode) {
        if (paused && this.screenState == 2) {
            paused = false;
            this.soundOn = true;
            return;
        }
        if (keyCode == -7 && (this.phase == 0 || this.phase == 5)) {
            saveGame();
            showScreen(3);
            return;
        }
        if (!this.spinEnded) return;
        switch (this.screenState) {
            case 2:
                System.gc();
                switch (this.phase) {
                    case 0:
                        // A press in phase 0 starts a spin: it counts the spin, picks stops,
                        // charges one credit without going below zero and starts the arm. The
                        // reels begin moving when drawArm moves phase 1 to 2.
                        this.spinCount++;
                        chooseStops();
                        this.spinState = 1;
                        if (this.credits < 1) this.credits = 0; else this.credits--;
                        playSound(8);
                        this.phase = 1;
                        this.armIdle = false;
                        break;
                    case 2:
                        break;
                    case 4:
                        // A press on the splash returns to idle.
                        gameReady = true;
                        this.phase = 0;
                        this.spinState = 0;
                        return;
                    case 5:
                        // A press after game over starts a new game.
                        resetReels();
                        return;
                    default:
                        return;
                }
                // In phase 2, a press while the active reel is at full speed starts braking early,
                // with the same steps updateReels case 3 runs at its timeout. Clearing spinEnded
                // blocks further presses until the next idle.
                if (this.reelStates[this.activeReel] == 3) {
                    this.reelStates[0] = 4;
                    this.reelStates[1] = 4;
                    this.reelStates[2] = 4;
                    this.holdTimer = simulateBraking();
                    this.holdActive = true;
                    this.spinEnded = false;
                    this.reelSpinTicks[this.activeReel] = 0;
                    this.spinState = 1;
                    this.armIdle = false;
                }
                break;
        }
    }

    public void handleKeyRelease(int keyCode) {
        switch (this.screenState) {
            case 2:
                break;
        }
    }

    /**
     * The game screen is composed in a 128x128 offscreen image and drawn at the top left. Splash
     * screens draw directly.
     */
    public void paint(Graphics g) {
        switch (this.screenState) {
            case 2:
                // The 128x128 buffer is created once and reused every frame.
                if (this.offscreenImage == null) {
                    this.offscreenImage = Image.createImage(128, 128);
                    this.offscreenGraphics = this.offscreenImage.getGraphics();
                }
                paintScreen(this.offscreenGraphics);
                g.drawImage(this.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 15:
            case 16:
                paintScreen(g);
                break;
        }
    }

    /**
     * Clears the 128x128 area to white, then draws the current screen. On the game screen drawing
     * also advances the game: drawReels moves the reels, drawLights and drawArm step their
     * counters, the arm can start the reels, and phase 3 counts frames toward the splash.
     */
    public void paintScreen(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0);
        switch (this.screenState) {
            case 2:
                if (this.phase != 4) {
                    // Reels are drawn before the backdrop, so the backdrop image lies over them.
                    drawReels(g);
                    drawBackdrop(g);
                    drawLights(g);
                    drawCredits(g);
                    if (paused) {
                        drawOverlay(g);
                    }
                    drawArm(g);
                    // endCounter++ == 10 holds on the eleventh frame of phase 3, which then
                    // switches to the splash in phase 4 and re-enables keys.
                    if (this.phase == 3 && this.endCounter++ == 10) {
                        this.spinEnded = true;
                        this.phase = 4;
                        this.endCounter = 0;
                    }
                    break;
                } else {
                    gameReady = false;
                    drawSplash(g);
                    break;
                }
            case 15:
                try {
                    // Splash images are created on every paint and not kept.
                    g.drawImage(Image.createImage("/images/slot_splash.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
                break;
            case 16:
                try {
                    g.drawImage(Image.createImage("/images/hg_splash.png"), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Reads code.lng relative to this class's package. The first two bytes give the file length
     * little-endian, header included: bytes 16 and 1 give 272, so 270 bytes follow. (b + 256) %
     * 256 turns a signed byte into 0..255.
     */
    private void loadLanguage(String code) {
        try {
            InputStream is = getClass().getResourceAsStream(new StringBuffer().append(code).append(".lng").toString());
            byte[] header = new byte[2];
            is.read(header, 0, 2);
            int dataLength = (((header[1] + 256) % 256) << 8 | (header[0] + 256) % 256) - 2;
            byte[] table = new byte[dataLength];
            // The table is kept only if a single read returns every byte. Any failure, including a
            // missing resource, leaves stringTable unchanged.
            if (is.read(table) == dataLength) stringTable = table;
            is.close();
        } catch (Exception ex) {
        }
    }

    /**
     * After the increment, entry 0 reads its start from bytes 3-4 and its end from bytes 5-6, so
     * each entry ends where the next begins. Byte 0 picks the decoding: 0 uses the platform
     * default charset, 1 reads UTF-16 pairs, 2 uses readUTF. Any other value, or a readUTF
     * failure, returns null.
     */
    public static String getString(int index) {
        index++;
        int offset = index * 2;
        // little-endian offset table: this entry is the start, the next one the end
        int end = (stringTable[offset + 4] + 256) % 256 << 8 | (stringTable[offset + 3] + 256) % 256;
        int start = (stringTable[offset + 2] + 256) % 256 << 8 | (stringTable[offset + 1] + 256) % 256;
        byte[] buffer = new byte[end - start];
        System.arraycopy(stringTable, start, buffer, 0, buffer.length);
        switch (stringTable[0]) {
            case 0:
                return new String(buffer, 0, buffer.length);
            case 1:
                StringBuffer builder = new StringBuffer(buffer.length / 2);
                // Pairs are low byte first, and an odd final byte is dropped.
                for (int i = 0; i < buffer.length - 1; i += 2) {
                    builder.append((char)(((buffer[i + 1] + 256) % 256 << 8) | (buffer[i] + 256) % 256));
                }
                return builder.toString();
            case 2:
                // readUTF expects a 2-byte big-endian length before the bytes, so one is built
                // from the slice length.
                byte[] encoded = new byte[buffer.length + 2];
                encoded[0] = (byte)(buffer.length >>> 8);
                encoded[1] = (byte)buffer.length;
                System.arraycopy(buffer, 0, encoded, 2, buffer.length);
                try {
                    return new DataInputStream(new ByteArrayInputStream(encoded)).readUTF();
                } catch (Exception ex) {
                    break;
                }
        }
        return null;
    }

    /**
     * Reads the three option flags from record 1 of SETTINGS; any byte above zero means on. Record
     * store errors are swallowed and leave settings unchanged.
     */
    private void loadSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SETTINGS", true);
            byte[] savedSettings = new byte[3];
            if (recordStore.getNumRecords() < 1) {
                // On first use this adds record 1 to the empty store, then overwrites it with all
                // three options on.
                recordStore.addRecord(savedSettings, 0, 1);
                for (int i = 0; i < settings.length; i++) {
                    settings[i] = true;
                    savedSettings[i] = 1;
                }
                recordStore.setRecord(1, savedSettings, 0, savedSettings.length);
            } else {
                savedSettings = recordStore.getRecord(1);
                for (int i = 0; i < settings.length; i++) {
                    settings[i] = savedSettings[i] > 0;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Checks the settings list items from the stored record: item 0 shows sound and item 1 the
     * lights option. Record 1 must exist, as loadSettings creates it on first use.
     */
    private void restoreMenuSelection() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SETTINGS", true);
            byte[] savedSettings = recordStore.getRecord(1);
            for (int i = 0; i < settings.length; i++) settings[i] = savedSettings[i] > 0;
            recordStore.closeRecordStore();
            this.menuList.setSelectedIndex(0, settings[0]);
            this.menuList.setSelectedIndex(1, settings[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the two checked list items to settings slots 0 and 2 and writes all three bytes. Only
     * the record is written: the static settings array changes on the next loadSettings, which
     * refreshScreen runs on entering the game screen.
     */
    private void saveSettings() {
        try {
            boolean[] newSettings = new boolean[3];
            boolean[] selection = new boolean[3];
            this.menuList.getSelectedFlags(selection);
            newSettings[0] = selection[0];
            newSettings[2] = selection[1];
            RecordStore recordStore = RecordStore.openRecordStore("SETTINGS", true);
            byte[] savedSettings = new byte[3];
            for (int i = 0; i < newSettings.length; i++) {
                if (newSettings[i]) savedSettings[i] = 1;
            }
            recordStore.setRecord(1, savedSettings, 0, savedSettings.length);
            recordStore.closeRecordStore();
            // The lights follow the new choice at once.
            if (newSettings[2]) try {
                DeviceControl.setLights(0, 100);
            } catch (Exception e) {
            } else try {
                DeviceControl.setLights(0, 0);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens GAME without creating it, so on a first run the open throws, the exception is
     * swallowed and the defaults stay. A store that exists but is empty gets a zeroed 9-byte
     * record.
     */
    private void loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("GAME", false);
            byte[] gameData = new byte[9];
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(gameData, 0, 1);
                recordStore.setRecord(1, gameData, 0, gameData.length);
            } else {
                gameData = recordStore.getRecord(1);
                canContinue = gameData[0] > 0;
                this.level = gameData[1];
                // 16-bit little-endian: bytes 44 and 1 give 300.
                this.spinCount = (gameData[3] + 256) % 256 << 8 | (gameData[2] + 256) % 256;
                this.credits = (gameData[5] + 256) % 256 << 8 | (gameData[4] + 256) % 256;
                this.reelPositions[0] = gameData[6];
                this.reelPositions[1] = gameData[7];
                this.reelPositions[2] = gameData[8];
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * GAME record layout, 9 bytes: [0] canContinue, [1] level, [2-3] spinCount and [4-5] credits as
     * little-endian 16-bit values, [6-8] reel positions. Counts above 65535 keep only their low 16
     * bits.
     */
    private void saveGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("GAME", true);
            byte[] gameData = new byte[9];
            gameData[0] = (byte) (canContinue ? 1 : 0);
            gameData[1] = this.level;
            gameData[2] = (byte)(this.spinCount & 255);
            gameData[3] = (byte)(this.spinCount >>> 8 & 255);
            gameData[4] = (byte)(this.credits & 255);
            gameData[5] = (byte)(this.credits >>> 8 & 255);
            gameData[6] = this.reelPositions[0];
            gameData[7] = this.reelPositions[1];
            gameData[8] = this.reelPositions[2];
            // Record 1 is overwritten when present; otherwise it is added as the first record.
            if (recordStore.getNumRecords() >= 1) {
                recordStore.setRecord(1, gameData, 0, gameData.length);
            } else {
                recordStore.addRecord(gameData, 0, gameData.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads five little-endian 16-bit scores from HS record 1. The store is opened without
     * creating it, so until saveHighScores first creates it, the open fails and highScores keeps
     * its current values.
     */
    private void loadHighScores() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("HS", false);
            byte[] scoreData = new byte[10];
            if (recordStore.getNumRecords() >= 1) {
                scoreData = recordStore.getRecord(1);
                for (byte i = 0; i < 10; i += 2) {
                    highScores[i / 2] = (scoreData[i + 1] + 256) % 256 << 8 | (scoreData[i] + 256) % 256;
                }
            } else {
                recordStore.addRecord(scoreData, 0, 1);
                recordStore.setRecord(1, scoreData, 0, scoreData.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void saveHighScores() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("HS", true);
            byte[] scoreData = new byte[10];
            // Raises the best score for the current level only when this level's score beats it.
            // level must be 1..5, since it indexes level - 1.
            if (this.roundWins[this.level - 1] > highScores[this.level - 1]) highScores[this.level - 1] = this.roundWins[this.level - 1];
            if (resetScores) {
                highScores[4] = 0;
                highScores[3] = 0;
                highScores[2] = 0;
                highScores[1] = 0;
                highScores[0] = 0;
                resetScores = false;
            }
            // Each score is written as two bytes, low first, so values above 65535 keep only their
            // low 16 bits.
            for (byte i = 0; i < scoreData.length; i += 2) {
                scoreData[i] = (byte)(highScores[i / 2] & 255);
                scoreData[i + 1] = (byte)(highScores[i / 2] >>> 8 & 255);
            }
            if (recordStore.getNumRecords() >= 1) {
                recordStore.setRecord(1, scoreData, 0, scoreData.length);
            } else {
                recordStore.addRecord(scoreData, 0, scoreData.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void drawBackdrop(Graphics g) {
        g.drawImage(this.overlayImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws four symbols per reel in columns 37 pixels apart, at reelOffsets minus 80, minus 40,
     * plus 0 and plus 40, using strip positions pos - 2 to pos + 1. Adding reelLength before %
     * keeps the index non-negative: with pos 0 and 12 symbols, pos - 2 maps to 10.
     */
    private void drawReels(Graphics g) {
        for (int i = 0; i < 3; i++) {
            g.drawImage(this.symbolImages[this.reelStrips[i][(this.reelPositions[i] - 2 + this.reelLength) % this.reelLength]], 4 + 37 * i, this.reelOffsets[i] - 80, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.symbolImages[this.reelStrips[i][(this.reelPositions[i] - 1 + this.reelLength) % this.reelLength]], 4 + 37 * i, this.reelOffsets[i] - 40, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.symbolImages[this.reelStrips[i][this.reelPositions[i]]], 4 + 37 * i, this.reelOffsets[i], Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.symbolImages[this.reelStrips[i][(this.reelPositions[i] + 1) % this.reelLength]], 4 + 37 * i, this.reelOffsets[i] + 40, Graphics.TOP | Graphics.LEFT);
        }
        // Reel motion runs after drawing, outside phase 0 and while not paused, so it advances
        // once per painted frame.
        if (this.phase != 0 && !paused) {
            moveReels();
            updateReels();
        }
    }

    /**
     * Blinks one light image per spinState. Counter values 0 to 3 draw, 4 to 7 stay dark and 8
     * resets, giving 4 lit frames in every 9; the game-over pattern gives 5 in every 12. While
     * paused the counter freezes, so a lit image stays lit.
     */
    private void drawLights(Graphics g) {
        switch (this.spinState) {
            case 0:
                if (this.lightCounter < 4) {
                    g.drawImage(this.overlayImages[1], 0, 94, Graphics.TOP | Graphics.LEFT);
                    if (!paused) this.lightCounter++;
                } else if (this.lightCounter < 8) {
                    if (!paused) this.lightCounter++;
                } else if (!paused) {
                    this.lightCounter = 0;
                }
                break;
            // No light shows during a spin. Once phase returns to 0, the lights go back to the
            // idle pattern from its start.
            case 1:
                if (this.phase == 0 && !this.bonusPending) {
                    this.lightCounter = 0;
                    this.spinState = 0;
                }
                break;
            case 2:
                if (this.lightCounter < 4) {
                    g.drawImage(this.overlayImages[2], 31, 94, Graphics.TOP | Graphics.LEFT);
                    if (!paused) this.lightCounter++;
                } else if (this.lightCounter < 8) {
                    if (!paused) this.lightCounter++;
                } else if (!paused) {
                    this.lightCounter = 0;
                }
                break;
            case 3:
                if (this.lightCounter < 5) {
                    g.drawImage(this.overlayImages[3], 64, 94, Graphics.TOP | Graphics.LEFT);
                    if (!paused) this.lightCounter++;
                } else if (this.lightCounter < 11) {
                    if (!paused) this.lightCounter++;
                } else if (!paused) {
                    this.lightCounter = 0;
                }
                break;
            case 4:
                if (this.lightCounter < 4) {
                    g.drawImage(this.overlayImages[4], 5, 50, Graphics.TOP | Graphics.LEFT);
                    if (!paused) this.lightCounter++;
                } else if (this.lightCounter < 8) {
                    if (!paused) this.lightCounter++;
                } else if (!paused) {
                    this.lightCounter = 0;
                }
                break;
        }
    }

    /**
     * Arm animation: after two frames the first image shows for five frames, the second for seven,
     * then the first again for five. The first frame of the last step moves phase 1 to 2 and plays
     * sound 1, which starts reel motion; that change does not wait on paused.
     */
    private void drawArm(Graphics g) {
        switch (this.armState) {
            case 0:
                if (!paused && !this.armIdle && this.armTicks++ == 1) {
                    this.armState = 1;
                    this.armTicks = 0;
                }
                break;
            case 1:
                g.drawImage(this.armImages[0], 114, 14, Graphics.TOP | Graphics.LEFT);
                if (!paused && this.armTicks++ == 4) {
                    this.armState = 2;
                    this.armTicks = 0;
                }
                break;
            case 2:
                g.drawImage(this.armImages[1], 114, 14, Graphics.TOP | Graphics.LEFT);
                if (!paused && this.armTicks++ == 6) {
                    this.armState = 3;
                    this.armTicks = 0;
                }
                break;
            case 3:
                g.drawImage(this.armImages[0], 114, 14, Graphics.TOP | Graphics.LEFT);
                if (this.phase == 1) {
                    this.phase = 2;
                    playSound(1);
                }
                if (!paused && this.armTicks++ == 4) {
                    this.armState = 0;
                    this.armIdle = true;
                    this.armTicks = 0;
                }
                break;
        }
    }

    /**
     * Shows the last winning symbol centred. With lastSymbol at -1 the array access throws, and
     * the catch draws nothing.
     */
    private void drawSplash(Graphics g) {
        try {
            g.drawImage(Image.createImage(symbolPaths[this.lastSymbol]), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the five lowest decimal digits right to left at x = 100, 87, 74, 61 and 48: 123 gives
     * frames 3, 2, 1, 0, 0. numberDisplay comes from loadNumbers, which runs when play is chosen
     * from the menu.
     */
    private void drawCredits(Graphics g) {
        int tmp = this.credits;
        g.setColor(0);
        for (byte i = 0; i < 5; i++) {
            this.numberDisplay.setPosition(100 - 13 * i, 15);
            this.numberDisplay.setFrame(tmp % 10);
            tmp /= 10;
            this.numberDisplay.paint(g);
        }
    }

    private void drawOverlay(Graphics g) {
        g.drawImage(this.overlayImages[5], 47, 39, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * When an offset reaches 79, one 40-pixel symbol step below the rest row, the strip moves back
     * one position and the offset drops by 40, so the picture does not jump. Offset 85 becomes 45,
     * and the symbol drawn there is now addressed as the current position. Speed is added after
     * the wrap.
     */
    private void moveReels() {
        for (byte i = 0; i < 3; i++) {
            if (this.reelOffsets[i] >= 79) {
                this.reelPositions[i]--;
                // Stepping back from 0 wraps to reelLength - 1.
                if (this.reelPositions[i] < 0) this.reelPositions[i] = (byte)(this.reelLength - 1);
                if (this.reelPositions[i] > this.reelLength - 1) this.reelPositions[i] = 0;
                this.reelOffsets[i] = this.reelOffsets[i] - 79 + 39;
            }
            this.reelOffsets[i] += this.reelSpeeds[i];
        }
        System.gc();
    }

    /**
     * Steps each reel's state once per painted frame in phase 2. Acceleration adds 2 every second
     * visit up to 30, so 30 frames from rest. Braking removes 2 every second visit down to 15,
     * waits for the stop position, then settles and stops on offset 39 or 79.
     */
    private void updateReels() {
        switch (this.phase) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                for (byte i = 0; i < 3; i++) {
                    switch (this.reelStates[i]) {
                        case 0:
                            // Snaps a stopped reel to a row. Within 20 pixels of 79 it snaps to
                            // 79, where the symbol before pos sits on row 39, so the target is pos
                            // - 1. Otherwise it snaps to 39 and the target is pos. Offset 65 gives
                            // 79 and pos - 1.
                            if (79 - this.reelOffsets[i] < 20) {
                                this.reelOffsets[i] = 79;
                                this.reelSpeeds[i] = 0;
                                this.targetPositions[i] = (byte)((this.reelPositions[i] - 1 + this.reelLength) % this.reelLength);
                            } else {
                                this.reelOffsets[i] = 39;
                                this.reelSpeeds[i] = 0;
                                this.targetPositions[i] = this.reelPositions[i];
                            }
                            // The spin is evaluated only when all three reels are stopped with
                            // zero speed. States then return to 1 for the next spin.
                            if (this.reelStates[0] != 0 || this.reelStates[1] != 0 || this.reelStates[2] != 0 || this.reelSpeeds[0] != 0 || this.reelSpeeds[1] != 0 || this.reelSpeeds[2] != 0) break;
                            this.reelStates[0] = 1;
                            this.reelStates[1] = 1;
                            this.reelStates[2] = 1;
                            this.phase = evaluateStop();
                            // Reaching the level target overrides the spin result: at level 1, 20
                            // or more credits lead to phase 6.
                            if (this.credits >= levelTargets[this.level - 1]) {
                                if (this.phase == 3) this.bonusPending = true;
                                this.phase = 6;
                                playSound(7);
                            }
                            if (this.phase == 5) {
                                playSound(6);
                                this.spinEnded = true;
                                // canContinue is saved by the savePending save below. After a game
                                // over, the menu is built from layoutWithoutContinue.
                                canContinue = false;
                            }
                            this.savePending = true;
                            return;
                        case 1:
                            // Releases the first reel in stopOrder at once. Each visit by a reel
                            // still in state 1 counts a hold down. When holdCounts[0] reaches zero
                            // the second reel goes, and after holdCounts[1] the third goes and
                            // becomes activeReel.
                            this.reelStates[this.stopOrder[0]] = 2;
                            if (this.holdCounts[0] != 0) {
                                this.holdCounts[0]--;
                                continue;
                            }
                            this.reelStates[this.stopOrder[1]] = 2;
                            this.secondReleased = true;
                            if (this.secondReleased) {
                                if (this.holdCounts[1] != 0) {
                                    this.holdCounts[1]--;
                                    continue;
                                }
                                this.activeReel = this.stopOrder[2];
                                this.reelStates[this.stopOrder[2]] = 2;
                            }
                            // all reels released: accelerate like state 2
                        case 2:
                            if (this.speedCounters[i]++ == 1) {
                                this.reelSpeeds[i] += this.speedStep * 2;
                                this.speedCounters[i] = 0;
                            }
                            if (this.reelSpeeds[i] < 30) continue;
                            this.reelStates[i] = 3;
                            break;
                        case 3:
                            // Braking starts on its own once the active reel's counter passes 375;
                            // every visit by a reel in state 3 adds one. Until then the spin sound
                            // is requested.
                            if (this.reelSpinTicks[this.activeReel]++ > 375) {
                                this.reelStates[0] = 4;
                                this.reelStates[1] = 4;
                                this.reelStates[2] = 4;
                                this.holdTimer = simulateBraking();
                                this.holdActive = true;
                                this.reelSpinTicks[this.activeReel] = 0;
                                this.spinEnded = false;
                                this.spinState = 1;
                                this.armIdle = false;
                                break;
                            } else {
                                playSpinSound();
                            }
                            break;
                        case 4:
                            // Fast braking to 15. The reel then turns at that speed until its
                            // strip position equals its chosen stop.
                            if (this.reelSpeeds[i] > 15) {
                                if (this.speedCounters[i]++ == 1) {
                                    this.reelSpeeds[i] -= this.speedStep * 2;
                                    this.speedCounters[i] = 0;
                                }
                            } else if (this.reelPositions[i] == this.stopPositions[i]) {
                                this.reelStates[i] = 5;
                            }
                            break;
                        case 5:
                            // Final settle: speed drops by 1 every second visit down to 2, then
                            // every third visit to 1. At speed 1 the offset climbs one pixel per
                            // frame, and the reel stops on the first frame its offset equals 79 or
                            // 39.
                            if (this.reelSpeeds[i] > 2) {
                                if (this.speedCounters[i]++ == 1) {
                                    this.reelSpeeds[i] -= this.speedStep;
                                    this.speedCounters[i] = 0;
                                }
                            } else if (this.reelSpeeds[i] > 1) {
                                if (this.speedCounters[i]++ == 2) {
                                    this.reelSpeeds[i] -= this.speedStep;
                                    this.speedCounters[i] = 0;
                                }
                            } else if (this.reelOffsets[i] == 79 || this.reelOffsets[i] == 39) {
                                this.reelStates[i] = 0;
                            }
                            System.gc();
                            break;
                    }
                }
                break;
            case 3:
                break;
            case 4:
                break;
        }
    }

    // Runs the slow-down on copies of the reel state and returns the ticks until all reels stop.
    private int simulateBraking() {
        this.simPositions[0] = this.reelPositions[0];
        this.simPositions[1] = this.reelPositions[1];
        this.simPositions[2] = this.reelPositions[2];
        this.simOffsets[0] = this.reelOffsets[0];
        this.simOffsets[1] = this.reelOffsets[1];
        this.simOffsets[2] = this.reelOffsets[2];
        this.simSpeeds[0] = this.reelSpeeds[0];
        this.simSpeeds[1] = this.reelSpeeds[1];
        this.simSpeeds[2] = this.reelSpeeds[2];
        this.simStates[0] = 4;
        this.simStates[1] = 4;
        this.simStates[2] = 4;
        this.simTicks[0] = 0;
        this.simTicks[1] = 0;
        this.simTicks[2] = 0;
        this.simCounters[0] = 0;
        this.simCounters[1] = 0;
        this.simCounters[2] = 0;
        // Repeats moveReels followed by the state 4 and 5 steps of updateReels for each reel,
        // counting one tick per reel per pass. The loop ends when all three reach state 0 with
        // zero speed and returns the slowest reel's count. Each stopPositions entry is a strip
        // position from chooseStops, so every reel passes it.
        while (true) {
            for (byte i = 0; i < 3; i++) {
                if (this.simOffsets[i] >= 79) {
                    this.simPositions[i]--;
                    if (this.simPositions[i] < 0) this.simPositions[i] = (byte)(this.reelLength - 1);
                    if (this.simPositions[i] > this.reelLength - 1) this.simPositions[i] = 0;
                    this.simOffsets[i] = this.simOffsets[i] - 79 + 39;
                }
                this.simOffsets[i] += this.simSpeeds[i];
                switch (this.simStates[i]) {
                    case 0:
                        if (79 - this.simOffsets[i] < 20) {
                            this.simSpeeds[i] = 0;
                        } else {
                            this.simSpeeds[i] = 0;
                        }
                        if (this.simStates[0] != 0 || this.simStates[1] != 0 || this.simStates[2] != 0 || this.simSpeeds[0] != 0 || this.simSpeeds[1] != 0 || this.simSpeeds[2] != 0) break;
                        int maxTicks = this.simTicks[0];
                        if (this.simTicks[1] > maxTicks) maxTicks = this.simTicks[1];
                        if (this.simTicks[2] > maxTicks) maxTicks = this.simTicks[2];
                        return maxTicks;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                    case 4:
                        if (this.simSpeeds[i] > 15) {
                            if (this.simCounters[i]++ == 1) {
                                this.simSpeeds[i] -= this.speedStep * 2;
                                this.simCounters[i] = 0;
                            }
                        } else if (this.simPositions[i] == this.stopPositions[i]) {
                            this.simStates[i] = 5;
                        }
                        this.simTicks[i]++;
                        break;
                    case 5:
                        if (this.simSpeeds[i] > 2) {
                            if (this.simCounters[i]++ == 1) {
                                this.simSpeeds[i] -= this.speedStep;
                                this.simCounters[i] = 0;
                            }
                        } else if (this.simSpeeds[i] > 1) {
                            if (this.simCounters[i]++ == 2) {
                                this.simSpeeds[i] -= this.speedStep;
                                this.simCounters[i] = 0;
                            }
                        } else if (this.simOffsets[i] == 79 || this.simOffsets[i] == 39) {
                            this.simStates[i] = 0;
                        }
                        this.simTicks[i]++;
                        break;
                }
            }
        }
    }

    /**
     * Picks a stop position per reel in 0..reelLength-1 and two of the releaseDelays.
     */
    private void chooseStops() {
        for (byte i = 0; i < 3; i++) {
            // Math.abs on the remainder keeps each stop in 0..reelLength-1.
            this.stopPositions[i] = (byte)Math.abs(this.random.nextInt() % this.reelLength);
        }
        for (byte i = 0; i < 2; i++) {
            // Each hold is 4, 6, 8 or 10 visits.
            this.holdCounts[i] = this.releaseDelays[Math.abs(this.random.nextInt() % this.releaseDelayCount)];
        }
        // The second reel is one or two places after the first, modulo 3, so it always differs
        // from the first. The third is the remaining one, since 0 + 1 + 2 = 3. With a first reel
        // of 2 and a random 0, the second is (2 + 1 + 0) % 3 = 0 and the third is 3 - 2 = 1.
        this.stopOrder[0] = (byte)Math.abs(this.random.nextInt() % 3);
        this.stopOrder[1] = (byte)((this.stopOrder[0] + 1 + Math.abs(this.random.nextInt() % 2)) % 3);
        this.stopOrder[2] = (byte)(3 - (this.stopOrder[0] + this.stopOrder[1]));
        this.secondReleased = false;
    }

    /**
     * Pays for the symbols at targetPositions. Each pair check requires the third reel to differ,
     * so a triple falls through to the triple check. A win, or a loss with credits left, returns
     * phase 0. Reels showing 3, 3, 1 add pairPayouts1[3] = 6.
     */
    private byte evaluateStop() {
        if (this.reelStrips[0][this.targetPositions[0]] == this.reelStrips[1][this.targetPositions[1]] && this.reelStrips[0][this.targetPositions[0]] != this.reelStrips[2][this.targetPositions[2]]) {
            this.credits += pairPayouts1[this.reelStrips[0][this.targetPositions[0]]];
            this.lastSymbol = this.reelStrips[0][this.targetPositions[0]];
            playSound(5);
            return 0;
        }
        if (this.reelStrips[0][this.targetPositions[0]] == this.reelStrips[2][this.targetPositions[2]] && this.reelStrips[0][this.targetPositions[0]] != this.reelStrips[1][this.targetPositions[1]]) {
            this.credits += pairPayouts2[this.reelStrips[0][this.targetPositions[0]]];
            this.lastSymbol = this.reelStrips[0][this.targetPositions[0]];
            playSound(5);
            return 0;
        }
        if (this.reelStrips[1][this.targetPositions[1]] == this.reelStrips[2][this.targetPositions[2]] && this.reelStrips[0][this.targetPositions[0]] != this.reelStrips[1][this.targetPositions[1]]) {
            this.credits += pairPayouts3[this.reelStrips[1][this.targetPositions[1]]];
            this.lastSymbol = this.reelStrips[1][this.targetPositions[1]];
            playSound(5);
            return 0;
        }
        if (this.reelStrips[0][this.targetPositions[0]] == this.reelStrips[1][this.targetPositions[1]] && this.reelStrips[0][this.targetPositions[0]] == this.reelStrips[2][this.targetPositions[2]]) {
            this.credits += tripleWinPayouts[this.reelStrips[0][this.targetPositions[0]]];
            this.lastSymbol = this.reelStrips[0][this.targetPositions[0]];
            playSound(5);
            return 0;
        }
        // The credit for this spin was already charged, so a loss at zero credits sets the
        // game-over lights and returns phase 5.
        if (this.credits <= 0) {
            this.spinState = 3;
            return 5;
        }
        playSound(4);
        return 0;
    }

    /**
     * numbersLoaded is set even if the image fails, so the load is tried only once. drawCredits
     * uses the sprite's 10 frames as digits.
     */
    private void loadNumbers() {
        try {
            this.numberDisplay = new ReelSprite(Image.createImage("/images/numbers.png"), 10);
            this.numberDisplay.setVisible(true);
        } catch (Exception e) {
        }
        this.numbersLoaded = true;
    }

    /**
     * Every sound goes through spinner.setState with its index unchanged, and only while
     * settings[0] is on.
     */
    private void playSound(int soundIndex) {
        if (settings[0]) this.spinner.setState(soundIndex);
    }

    /**
     * Plays once until ReelSpinner plays another sound, which clears spinSoundPlayed.
     */
    private void playSpinSound() {
        // spinSoundPlayed is set even when soundOn blocks the sound.
        if (settings[0] && !this.spinSoundPlayed) {
            this.spinSoundPlayed = true;
            if (this.soundOn) playSound(2);
        }
    }

    public void soundStateChanged(Sound sound, int newState) {
    }

    /**
     * Loads /sounds/0.ott to 8.ott into fixed buffers: 150 bytes for index 0 and 100 for the rest.
     * Longer files are cut, and unread bytes stay zero. Indices 1 to 3 get gain 30 and the others
     * 90. A failure leaves that slot null.
     */
    private void loadSounds() {
        for (int i = 0; i < this.sounds.length; i++) {
            try {
                InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/sounds/").append(i).append(".ott").toString());
                byte[] data;
                if (i == 0) data = new byte[150]; else data = new byte[100];
                // Math.max turns an end-of-stream -1 into 0, so the second read starts filling at
                // index 0.
                int length = Math.max(is.read(data), 0);
                is.read(data, length, data.length - length);
                is.close();
                this.sounds[i] = new Sound(data, 1);
                if (i >= 1 && i <= 3) this.sounds[i].setGain(30); else this.sounds[i].setGain(90);
                this.sounds[i].setSoundListener(this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Gives access to the loaded Sound array; entries are null where loading failed.
     */
    public static Sound[] getSounds(SlotMachine instance) {
        return instance.sounds;
    }

    /**
     * Registers this instance as ScreenManager.midlet before the platform calls startApp.
     */
    public SlotMachine() {
        ScreenManager.midlet = this;
    }
}
