/*
 * Runs the game as a state machine on static fields. update() and render() are driven by the base
 * class and key events. When state differs from previousState, update() first releases what the
 * old state built and evicts its resource cache group, then builds the new state: 0 one-time
 * setup, 1 intro slides, 2 menu, 3 or 4 battle, 5 story script, 6 level results, 7 a single text
 * screen, 8 quit. Otherwise it feeds the latest key mask to the logic of that state. render()
 * draws the same previousState, then any open dialog and the two corner icons. Progress is kept in
 * record 1 of the "game" record store by saveGame() and loadGame().
 */
package com.fendara.rambo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends GameBase {

    public static Rambo midlet;
    /**
     * keyState is the OR of the masks of all keys currently held, set in onKeyPressed and cleared
     * per key in onKeyReleased. pressedKeys is a copy of lastKey taken at the start of each update
     * that is not a state change.
     */
    public static int screenWidth, screenHeight, keyState, pressedKeys;
    /**
     * Mask of the most recent press only. A later press overwrites it, so two presses between
     * updates leave just the second. update() clears it after use unless a new press arrived
     * meanwhile.
     */
    private static int lastKey;
    /**
     * Set by onHide(). While true, render() draws only pauseText, and update() returns early for
     * every key mask except 2048 (KEY_NUM5 or code 103).
     */
    private static boolean paused = false;
    private static String[] pauseText;
    private static MenuState menu;
    public static GameScreen battle;
    public static BitmapFont font, smallFont;
    /**
     * Shown code never changes this from 1. As a result the constructor starts in the intro (state
     * 1), and state 0 always moves on to the menu (state 2).
     */
    private static int startState = 1;
    /**
     * Menu screen that MenuState opens on when state 2 is entered. It is set by the code that
     * leaves for the menu: state 0, the story script, results and state 7.
     */
    public static int level = 0, menuScreen = 2;
    /**
     * State whose resources are currently built; update() compares it with state to detect a
     * change. -1 forces the entry branch on the next update without running any exit case, because
     * the first switch has no case for -1.
     */
    private static int previousState = -1;
    /**
     * savedState and savedLevel are the resume point persisted by saveGame(). savedState -1 means
     * no game in progress, which menu screen 10 checks before starting a new game.
     */
    public static int state, savedState = -1, savedLevel = 0;
    public static int lives, health = 100, score, soldierTotal, soldiersDestroyed, vehicleTotal, vehiclesDestroyed, shield, gas, power;
    private static Animation statsIcon;
    /**
     * Set when state 6 is entered, so that render() can say whether the extra life was actually
     * granted or lives were already at the cap of 4.
     */
    private static boolean lifeGranted;
    /**
     * textOffset is the first wrapped story line on screen, linesPerPage how many fit below the
     * portrait, and actionIndex the offset of the current six-int entry in this level's script
     * row, always a multiple of 6.
     */
    private static int textOffset, linesPerPage, actionIndex;
    private static Image portrait = null;
    private static Animation speaker;
    /**
     * Ids of the currently loaded portrait and speaker sprite, kept so loadScriptEntry() reloads
     * only when an entry names a different one. They are reset to -1 when the story state is left.
     */
    private static int lastImageId = -1, lastSpriteId = -1;
    private static String[] storyLines;
    // Each story entry is six ints: text id, portrait image id, two sprite resource ids,
    // next state and its argument (-1 continues with the following entry).
    private static final int[][] script = new int[][] {
        { 35, 92, 93, 88, -1, -1, 36, 92, 93, 88, -1, -1, 37, 92, 94, 89, -1, -1, 38, 92, 94, 89, -1, -1, 39, 92, 93, 88, -1, -1, 31, 92, -1, -1, -1, -1, 40, 92, 93, 88, -1, -1, 41, 92, 93, 88, -1, -1, 42, 92, 93, 88, -1, -1, 43, 92, 94, 89, 4, 0 },
        { 31, 92, -1, -1, -1, -1, 44, 92, 93, 88, -1, -1, 45, 92, 94, 89, 4, 1 },
        { 31, 92, -1, -1, -1, -1, 46, 92, 93, 88, -1, -1, 47, 92, 93, 88, -1, -1, 48, 92, 93, 88, -1, -1, 49, 92, 94, 89, 4, 2 },
        { 31, 91, -1, -1, -1, -1, 50, 91, 93, 88, -1, -1, 51, 91, 93, 88, -1, -1, 52, 91, 94, 89, 4, 3 },
        { 31, 91, -1, -1, -1, -1, 53, 91, 93, 88, -1, -1, 54, 91, 94, 89, 4, 4 },
        { 31, 91, -1, -1, 4, 5 },
        { 31, 90, -1, -1, -1, -1, 55, 90, 93, 88, -1, -1, 56, 90, 94, 89, 4, 6 },
        { 31, 90, -1, -1, -1, -1, 57, 90, 93, 88, -1, -1, 58, 90, 94, 89, 4, 7 },
        { 31, 90, -1, -1, -1, -1, 59, 90, 93, 88, -1, -1, 60, 90, 94, 89, 4, 8 },
        { 61, 90, 93, 88, -1, -1, 62, 90, 94, 89, -1, -1, 63, 90, 93, 88, -1, -1, 64, 90, 94, 89, -1, -1, 65, 90, 94, 89, -1, -1,
            23, 90, -1, -1, 2, 4 },
    };
    /**
     * Read position in introFrames. Each entry into state 1 consumes one triple, so it advances by
     * 3 and is never rewound.
     */
    private int sequenceIndex = 0;
    private Image introImage = null;
    private long nextFrameTime = 0L;
    private int frameDelay = 0, frameColor = 0;
    /**
     * Triples of image id, background colour passed to setColor, and delay in ms. Delay -1 means
     * the slide waits for key mask 2048 instead of a timer, and only the last triple has it.
     */
    private int[] introFrames = new int[] { 80, 16777215, 1500, 81, 16777215, 1500, 82, 16777215, 1500, 83, 16777215, 1500, 84, 0, 5000, 85, 0, -1 };
    /**
     * Toggled on each drawn frame of a waiting slide, so the pauseText prompt blinks.
     */
    private boolean blinkOn = true;
    /**
     * Cleared on every state change, so a dialog never survives into the next state.
     */
    public static boolean dialogOpen;
    /**
     * Border tiles loaded when state 0 is entered. The dialog frame, story separators and results
     * separators all draw with them, so those screens need state 0 to have run first.
     */
    private static Image borderTileV;
    public static Image borderTileH;
    /**
     * dialogWidth and dialogHeight are in pixels. visibleLines is how many wrapped lines fit
     * inside the frame, and scrollLine is the first one shown.
     */
    private static int dialogWidth, dialogHeight, visibleLines, scrollLine;
    private static String[] dialogText;
    public static boolean musicOn = false;
    /**
     * Handle from MediaTrack for the current music, -1 until loadMusic() first runs.
     */
    private static int soundHandle = -1;
    // Key sequence that sets cheatUnlocked when typed on menu screen 8
    private static final int[] cheatCode = new int[] { Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9 };
    /**
     * Count of cheatCode keys matched so far in order; a wrong key resets it to 0.
     */
    private static int cheatProgress;
    public static boolean cheatUnlocked;
    private static Random random;
    /**
     * Cache group that the current state loads into. It is 1 for setup, 2 intro, 3 menu, 4 story
     * and 5 battle. Leaving a state evicts its group, so anything loaded through loadImage() or
     * openGroupStream() lasts only as long as that state.
     */
    private static int resourceGroup = 0;
    /**
     * -1 until a language is chosen on menu screen 2. setLanguage() treats -1 as 0, and state 0
     * opens the menu on the language screen while it is -1.
     */
    public static int language = -1;
    private static Animation arrowIcon;
    /**
     * Part indices of arrowIcon drawn in the bottom-left and bottom-right corners by render(); -1
     * hides that corner.
     */
    public static int leftIcon = -1, rightIcon = -1;

    /**
     * Starts a new game. State 5 makes the next update enter the story at level 0 with four lives,
     * full health and shield 4. savedState is left as is.
     */
    public static void resetProgress() {
        state = 5;
        level = 0;
        vehiclesDestroyed = vehicleTotal = 0;
        soldiersDestroyed = soldierTotal = 0;
        lives = 4;
        health = 100;
        shield = 4;
        gas = 0;
        score = 0;
        power = 0;
    }

    /**
     * At zero lives nothing changes, including health.
     */
    public static void loseLife() {
        if (lives > 0) {
            lives--;
            health = 100;
        }
    }

    public static void resetHealth() {
        health = 100;
    }

    /**
     * Clamps at 0, so repeated damage never drives health negative.
     */
    public static void damageHealth(int i) {
        health -= i;
        if (health < 0) {
            health = 0;
        }
    }

    /**
     * index is the offset of one six-int entry in this level's script row. Example: level 5's row
     * has one entry, { 31, 91, -1, -1, 4, 5 }, at index 0. Text 31 gets " 06 -" appended, portrait
     * 91 is loaded if not already shown, the speaker is cleared, and continuing from it enters
     * battle at level 5.
     */
    private static void loadScriptEntry(int index) {
        // The sprite is rebuilt only when the id changes. Id -1 clears it, so the following text
        // is laid out across the full width.
        if (script[level][index + 2] != lastSpriteId) {
            lastSpriteId = script[level][index + 2];
            if (lastSpriteId == -1) {
                speaker = null;
            } else {
                speaker = new Animation(lastSpriteId, script[level][index + 3]);
                speaker.setSequence(0);
            }
        }
        // Portrait id -1 keeps whatever portrait is already loaded instead of clearing it.
        if (script[level][index + 1] != -1 && script[level][index + 1] != lastImageId) {
            lastImageId = script[level][index + 1];
            portrait = ResourceLoader.loadResource(lastImageId, resourceGroup);
        }
        String text = loadText(script[level][index]);
        if (script[level][index] == 31) {
            text = text + " 0" + (level + 1) + " -";
        } else if (script[level][index] == 23) {
            text = "\n- " + text + " -";
        }
        // The wrap width leaves 20 pixels of margin, plus the speaker frame and a 2-pixel gap when
        // a speaker is shown.
        int width = screenWidth - 2 - 18;
        if (speaker != null) {
            width -= speaker.frameWidth + 2;
        }
        storyLines = font.wrap(text, width);
        textOffset = 0;
        int top = 2;
        // Lines go below the portrait and its two border rows. Example: screen height 208, border
        // height 8, portrait height 60 and lineHeight 13 give top = 2 + 16 + 60 = 78 and (208 -
        // 78) / 13 = 10 lines per page.
        if (portrait != null) {
            top += (borderTileH.getHeight() << 1) + portrait.getHeight();
        }
        linesPerPage = (screenHeight - top) / font.lineHeight;
    }

    /**
     * Opens a centred framed text box that drawDialog() paints on every frame and update()
     * scrolls. It stays open until the next state change. Example: height 120, border height 8 and
     * lineHeight 12 give (120 - 16) / 13 - 2 = 6 visible lines.
     */
    public static void showDialog(String text, int width, int height, boolean isPause) {
        dialogWidth = width;
        dialogHeight = height;
        visibleLines = (height - (borderTileH.getHeight() << 1)) / (font.lineHeight + 1) - 2;
        // The wrap width excludes both vertical border tiles, so text never runs under the frame.
        dialogText = font.wrap(text, dialogWidth - (borderTileV.getWidth() << 1));
        scrollLine = 0;
        dialogOpen = true;
    }

    /**
     * The box is centred on the screen. left and top are reused as loop cursors, so borderTop
     * keeps the original top for the horizontal rows.
     */
    private static void drawDialog(Graphics graphics) {
        int left = screenWidth - dialogWidth >> 1;
        int top = screenHeight - dialogHeight >> 1;
        int borderTop = top;
        int right = left + dialogWidth;
        int bottom = top + dialogHeight;
        // Clipping to the box cuts off the last partial border tile on each edge, so the frame
        // never spills outside the dialog size.
        graphics.setClip(left, top, dialogWidth, dialogHeight);
        graphics.setColor(0);
        graphics.fillRect(left, top, dialogWidth, dialogHeight);
        if (borderTileV != null) {
            for (; top < bottom; top += borderTileV.getHeight()) {
                graphics.drawImage(borderTileV, left, top, 0);
                graphics.drawImage(borderTileV, right - borderTileV.getWidth(), top, 0);
            }
        }
        if (borderTileH != null) {
            for (; left < right; left += borderTileH.getWidth()) {
                graphics.drawImage(borderTileH, left, borderTop, 0);
                graphics.drawImage(borderTileH, left, bottom - borderTileH.getHeight(), 0);
            }
        }
        // The clip is reset to the full screen so the arrows and later corner icons are not cut.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        // Arrows appear only when the text overflows. Part 3 marks that scrolling up is possible
        // and part 2 down. When both apply, they are pushed 9 pixels either side of centre so they
        // do not overlap.
        if (dialogText.length > visibleLines) {
            int arrowY = (screenHeight + dialogHeight >> 1) - borderTileH.getHeight() - 1;
            int arrowX = screenWidth - arrowIcon.frameWidth >> 1;
            boolean canScrollUp = scrollLine > 0;
            boolean canScrollDown = scrollLine < dialogText.length - visibleLines;
            int arrowGap = 0;
            if (canScrollUp && canScrollDown) {
                arrowGap = 9;
            }
            if (canScrollUp) {
                arrowIcon.selectPart(3);
                arrowIcon.draw(graphics, arrowX - arrowGap, arrowY - arrowIcon.frameHeight + 1);
            }
            if (canScrollDown) {
                arrowIcon.selectPart(2);
                arrowIcon.draw(graphics, arrowX + arrowGap, arrowY - arrowIcon.frameHeight + 1);
            }
            // The text is always centred on the screen centre, which is also the box centre,
            // showing at most visibleLines lines from scrollLine.
            font.drawLines(graphics, dialogText, scrollLine, scrollLine + visibleLines, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            font.drawLines(graphics, dialogText, scrollLine, scrollLine + dialogText.length, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Creates the store if needed and adds an empty first record. saveGame() can then use
     * setRecord(1, ...), and hasSaveData() can read the size of record 1, which is the first id
     * RMS assigns. Failures are ignored.
     */
    private static synchronized void ensureSaveRecord() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("game", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(null, 0, 0);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * True only when record 1 exists and is not empty. A missing store or any other failure yields
     * false.
     */
    private static synchronized boolean hasSaveData() {
        boolean hasData = false;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("game", false);
            if (recordStore.getRecordSize(1) != 0) {
                hasData = true;
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        return hasData;
    }

    /**
     * Writes ten ints, 40 bytes, into record 1. loadGame() reads them back in exactly this order,
     * so both must change together. The store is opened without create, so nothing is written
     * before ensureSaveRecord() has run.
     */
    public static synchronized void saveGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("game", false);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(language);
            dataOutputStream.writeInt(musicOn ? 1 : 0);
            dataOutputStream.writeInt(savedState);
            dataOutputStream.writeInt(savedLevel);
            dataOutputStream.writeInt(lives);
            dataOutputStream.writeInt(health);
            dataOutputStream.writeInt(score);
            dataOutputStream.writeInt(shield);
            dataOutputStream.writeInt(gas);
            dataOutputStream.writeInt(power);
            dataOutputStream.flush();
            byte[] saveBytes = byteArrayOutputStream.toByteArray();
            recordStore.setRecord(1, saveBytes, 0, saveBytes.length);
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * With an empty record, all fields keep their current values. After a load, lives are raised
     * to at least 2 and health is reset to 100, so a resumed game never starts on its last life or
     * with partial health. It returns true whatever happens.
     */
    public static synchronized boolean loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("game", false);
            if (hasSaveData()) {
                byte[] saveBytes = recordStore.getRecord(1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(saveBytes);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                language = dataInputStream.readInt();
                musicOn = dataInputStream.readInt() == 1;
                savedState = dataInputStream.readInt();
                savedLevel = dataInputStream.readInt();
                lives = dataInputStream.readInt();
                health = dataInputStream.readInt();
                score = dataInputStream.readInt();
                shield = dataInputStream.readInt();
                gas = dataInputStream.readInt();
                power = dataInputStream.readInt();
                if (lives < 2) {
                    lives = 2;
                }
                health = 100;
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        return true;
    }

    public static void loadMusic(int id) {
        // Replaces soundHandle with a new MIDI track built from resource id in the current cache
        // group. The previous handle is not released here, so callers pair it with releaseMusic().
        soundHandle = MediaTrack.createMidiTrack(ResourceLoader.loadFile(id, resourceGroup));
    }

    public static void releaseMusic() {
        if (soundHandle != -1) {
            MediaTrack.releaseTrack(soundHandle);
        }
    }

    public static void startLoop(boolean unused) {
        // The true argument to playTrack makes the music loop.
        MediaTrack.playTrack(soundHandle, true);
    }

    public static void pauseSound() {
        MediaTrack.stopTrack(soundHandle);
    }

    /**
     * Disabling stops the current track at once. Enabling does not start playback; the menu starts
     * it on screen 4 or later, and resuming from pause restarts it.
     */
    public static void setMusic(boolean enabled) {
        if (!enabled) {
            MediaTrack.stopTrack(soundHandle);
        }
        MediaTrack.setEnabled(enabled);
        musicOn = enabled;
    }

    /**
     * The startup order matters. The fonts must exist before setLanguage() wraps pauseText, and the
     * save record must be ensured before load and save. The immediate saveGame() writes the record
     * in the current format.
     */
    public GameCanvas(Rambo midlet) {
        super(midlet);
        canvas.setFullScreenMode(true);
        // The resource group is reset to 0 alongside this call, so the fonts and stats icon below
        // are created before any state-specific group is chosen.
        ResourceLoader.enableCache(0);
        GameCanvas.midlet = midlet;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // -1 makes the first update run the entry branch for whichever state is chosen below.
        previousState = -1;
        random = new Random(System.currentTimeMillis());
        resourceGroup = 0;
        font = new BitmapFont(73, 70);
        smallFont = new BitmapFont(74, 71);
        statsIcon = new Animation(75, 72);
        ensureSaveRecord();
        // On the first launch the record is empty, so loadGame() keeps the defaults and saveGame()
        // writes them. From then on the record is never empty, and savedState -1, not an empty
        // record, marks "no game".
        loadGame();
        saveGame();
        setLanguage(language);
        cheatUnlocked = false;
        cheatProgress = 0;
        if (startState == 1) {
            state = 1;
        } else {
            state = 0;
        }
    }

    /**
     * Ignores unused and returns a value in 0..max. Math.abs(Integer.MIN_VALUE) stays negative,
     * which can make the result negative in that one case.
     */
    public static int randomInt(int unused, int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }

    /**
     * Each state change costs one call: the entry branch runs and returns without reading keys.
     * Input for the new state is handled from the next call on.
     */
    public final void update() {
        if (state != previousState) {
            // Each exit case drops the references its entry case created and evicts the matching
            // cache group. System.gc() then runs before new resources load.
            switch (previousState) {
                case 1:
                    introImage = null;
                    ResourceLoader.evictCache(2);
                    break;
                case 2:
                    if (menu != null) {
                        menu.title = null;
                        menu.image = null;
                        menu.items = null;
                        MediaTrack.stopTrack(soundHandle);
                        releaseMusic();
                    }
                    menu = null;
                    ResourceLoader.evictCache(3);
                    break;
                case 3:
                case 4:
                    if (battle != null) {
                        battle.release();
                        battle = null;
                    }
                    // Going from battle state 4 to state 3 (reload the level) keeps group 5
                    // cached, so the same level's resources are reused. Any other exit evicts
                    // them.
                    if (state != 3) {
                        ResourceLoader.evictCache(5);
                    }
                    break;
                // Clears the wrapped lines and both id caches, so the next story entry reloads its
                // portrait and sprite.
                case 5:
                    for (int i = 0; i < storyLines.length; i++) {
                        storyLines[i] = null;
                    }
                    storyLines = null;
                    portrait = null;
                    speaker = null;
                    lastSpriteId = -1;
                    lastImageId = -1;
                    ResourceLoader.evictCache(4);
                    break;
            }
            System.gc();
            dialogOpen = false;
            previousState = state;
            switch (state) {
                // One-time setup: the music and volume limits, plus the arrow icons and border
                // tiles that later states and dialogs draw with. The next update moves straight on
                // to the menu.
                case 0:
                    MediaTrack.limitTracks(1);
                    MediaTrack.setVolume(50);
                    resourceGroup = 1;
                    arrowIcon = new Animation(77, 76);
                    borderTileV = ResourceLoader.loadResource(78, resourceGroup);
                    borderTileH = ResourceLoader.loadResource(79, resourceGroup);
                    break;
                case 1:
                    resourceGroup = 2;
                    // Example: the first entry reads image 80, its colour and a 1500 ms delay,
                    // leaving sequenceIndex at 3. A delay of -1 records the current time instead,
                    // which render() uses to pace the blinking prompt.
                    introImage = ResourceLoader.loadResource(introFrames[sequenceIndex++], resourceGroup);
                    frameColor = introFrames[sequenceIndex++];
                    frameDelay = introFrames[sequenceIndex++];
                    if (frameDelay == -1) {
                        nextFrameTime = System.currentTimeMillis();
                    } else {
                        nextFrameTime = System.currentTimeMillis() + frameDelay;
                    }
                    break;
                case 2:
                    resourceGroup = 3;
                    menu = new MenuState();
                    // Eight items are created up front; MenuState.setScreen fills as many as the
                    // screen needs and sets itemCount.
                    menu.items = new TextItem[8];
                    for (int i = 0; i < 8; i++) {
                        menu.items[i] = new TextItem(menu);
                    }
                    // Music is loaded here but started only in the menu loop once screen 4 or
                    // later is reached with musicOn set.
                    loadMusic(86);
                    menu.musicStarted = false;
                    menu.image = ResourceLoader.loadResource(87, resourceGroup);
                    // With no WAP-LINK property, the more-games entry is hidden. The value "NO"
                    // shows the entry without a link, and any other value is used as the address
                    // on screen 12.
                    String wapLink = midlet.getAppProperty("WAP-LINK");
                    if (wapLink == null) {
                        menu.showMoreGames = false;
                    } else {
                        menu.showMoreGames = true;
                        if (!wapLink.equals("NO")) {
                            menu.wapLinked = true;
                        } else {
                            menu.wapLinked = false;
                        }
                    }
                    menu.setScreen(menuScreen);
                    break;
                case 3:
                    // State 3 is renamed 4 in both fields and falls through, so a level reload
                    // builds a new GameScreen without causing a second transition on the next
                    // update.
                    state = 4;
                    previousState = 4;
                case 4:
                    leftIcon = 2;
                    rightIcon = -1;
                    resourceGroup = 5;
                    battle = new GameScreen();
                    battle.loadLevel(level);
                    break;
                case 5:
                    resourceGroup = 4;
                    actionIndex = 0;
                    loadScriptEntry(0);
                    leftIcon = -1;
                    rightIcon = 5;
                    break;
                case 6:
                    // A completed level grants an extra life on levels 2, 5 and 8, capped at 4,
                    // and otherwise sets gas to 3. render() case 6 uses level - 1 to show the
                    // matching message because level is incremented below.
                    if (soldiersDestroyed == soldierTotal && vehiclesDestroyed == vehicleTotal) {
                        switch (level) {
                            case 2:
                            case 5:
                            case 8:
                                lifeGranted = lives < 4;
                                if (lifeGranted) {
                                    lives++;
                                }
                                break;
                            default:
                                gas = 3;
                                break;
                        }
                    }
                    // level is incremented here, so the next story and results text use the
                    // following level. While level stays below 9 the resume point becomes that
                    // level's story; at 9 the saved resume point is left unchanged.
                    if (++level < 9) {
                        savedState = 5;
                        savedLevel = level;
                    }
                    saveGame();
                    leftIcon = 0;
                    rightIcon = 1;
                    break;
                case 7:
                    leftIcon = 0;
                    rightIcon = -1;
                    break;
            }
            // Clears keys so the press that caused the transition is not read again by the new
            // state.
            clearKeys();
            System.gc();
        } else {
            pressedKeys = lastKey;
            // Only mask 2048 resumes. Music restarts only if the menu had started it, or if battle
            // is not inside its own menu.
            if (paused) {
                if (pressedKeys != 2048) {
                    return;
                }
                clearKeys();
                if ((previousState == 2 && menu != null && menu.musicStarted) || (previousState == 4 && !battle.inMenu)) {
                    startLoop(true);
                }
                paused = false;
            }
            // Dialog scrolling runs before the state logic on every update. Mask 1 moves up and
            // mask 8 moves down, within 0 to dialogText.length - visibleLines.
            if (dialogOpen && dialogText.length > visibleLines) {
                if (pressedKeys == 1 && scrollLine > 0) {
                    scrollLine--;
                }
                if (pressedKeys == 8 && scrollLine < dialogText.length - visibleLines) {
                    scrollLine++;
                }
            }
            switch (previousState) {
                case 0:
                    if (startState == 1) {
                        state = 2;
                    } else {
                        state = startState;
                    }
                    if (state == 2) {
                        if (language == -1) {
                            menuScreen = 2;
                        } else {
                            menuScreen = 3;
                        }
                    }
                    break;
                case 1:
                    // A waiting slide advances on mask 2048 and a timed one once its delay passes.
                    // Setting previousState to -1 re-enters state 1 for the next triple without
                    // the exit case, so intro images replace each other without evicting group 2
                    // until the last slide leads to state 0.
                    if (frameDelay == -1) {
                        if (pressedKeys == 2048) {
                            if (sequenceIndex < introFrames.length) {
                                previousState = -1;
                                state = 1;
                            } else {
                                state = 0;
                            }
                        }
                    } else {
                        if (System.currentTimeMillis() >= nextFrameTime) {
                            if (sequenceIndex < introFrames.length) {
                                previousState = -1;
                                state = 1;
                            } else {
                                state = 0;
                            }
                        }
                    }
                    break;
                case 2:
                    if (menu != null) {
                        if (!menu.musicStarted && MenuState.screen >= 4 && musicOn) {
                            startLoop(true);
                            menu.musicStarted = true;
                        }
                        // Selection wraps around. Example: with 3 items, down from 2 gives 0 and
                        // up from 0 gives 2. lastSelection keeps the value from before the move.
                        if (menu.itemCount > 0) {
                            menu.lastSelection = menu.selection;
                            if (pressedKeys == 8) {
                                if (++menu.selection == menu.itemCount) {
                                    menu.selection = 0;
                                }
                            } else if (pressedKeys == 1) {
                                if (--menu.selection == -1) {
                                    menu.selection = menu.itemCount - 1;
                                }
                            }
                        }
                        // Mask 2096 combines 2048, 32 and 16: key 5 or code 103, key code -6, and
                        // fire. Mask 64 is key code -7 and acts as back on most screens.
                        switch (MenuState.screen) {
                            case 2:
                                // Back from the language list is allowed only when it was opened
                                // from screen 6. On first launch there is no way back.
                                if (pressedKeys == 64 && MenuState.previousScreen == 6) {
                                    menu.setScreen(6);
                                } else if ((pressedKeys & 2096) != 0) {
                                    // The chosen list index is used directly as the language index
                                    // and persisted as language.
                                    language = menu.selection;
                                    setLanguage(menu.selection);
                                    saveGame();
                                    if (MenuState.previousScreen == 6) {
                                        menu.setScreen(6);
                                    } else {
                                        menu.setScreen(3);
                                    }
                                }
                                break;
                            case 3:
                                // Back to screen 6 is taken only while rightIcon is 1.
                                if (rightIcon == 1 && (pressedKeys & 64) != 0) {
                                    menu.setScreen(6);
                                }
                                if ((pressedKeys & 2096) != 0) {
                                    // Text id 20 is the entry that turns music on; any other entry
                                    // turns it off and clears musicStarted, so re-enabling later
                                    // restarts the loop.
                                    if (menu.items[menu.selection].textId == 20) {
                                        setMusic(true);
                                    } else {
                                        setMusic(false);
                                        menu.musicStarted = false;
                                    }
                                    saveGame();
                                    if (MenuState.previousScreen == 6) {
                                        menu.setScreen(6);
                                    } else {
                                        menu.setScreen(4);
                                    }
                                }
                                break;
                            case 4:
                                if ((pressedKeys & 2096) != 0) {
                                    // Dispatches on the text id of the selected item, so item
                                    // order on screen does not matter. Ids not listed do nothing.
                                    switch (menu.items[menu.selection].textId) {
                                        case 7:
                                            menu.setScreen(12);
                                            break;
                                        case 14:
                                            menu.setScreen(5);
                                            break;
                                        case 21:
                                            menu.setScreen(6);
                                            break;
                                        case 22:
                                            menu.setScreen(10);
                                            break;
                                        case 25:
                                            menu.setScreen(9);
                                            break;
                                    }
                                }
                                break;
                            case 5:
                                if ((pressedKeys & 64) != 0) {
                                    menu.setScreen(4);
                                }
                                if ((pressedKeys & 2096) != 0) {
                                    switch (menu.items[menu.selection].textId) {
                                        case 5:
                                            menu.setScreen(8);
                                            break;
                                        case 8:
                                            menu.setScreen(13);
                                            break;
                                        case 10:
                                            menu.setScreen(7);
                                            break;
                                    }
                                }
                                break;
                            case 6:
                                if ((pressedKeys & 64) != 0) {
                                    menu.setScreen(4);
                                }
                                if ((pressedKeys & 2096) != 0) {
                                    switch (menu.items[menu.selection].textId) {
                                        case 16:
                                            menu.setScreen(2);
                                            break;
                                        case 28:
                                            menu.setScreen(3);
                                            break;
                                    }
                                }
                                break;
                            case 7:
                            case 8:
                            case 13:
                                // These screens only return to screen 5.
                                if ((pressedKeys & 2096) != 0) {
                                    menu.setScreen(5);
                                }
                                break;
                            case 9:
                                if ((pressedKeys & 64) != 0) {
                                    menu.setScreen(4);
                                }
                                if ((pressedKeys & 2096) != 0) {
                                    // State 8 quits the application on the next update.
                                    state = 8;
                                }
                                break;
                            case 10:
                                if ((pressedKeys & 64) != 0) {
                                    menu.setScreen(4);
                                }
                                if ((pressedKeys & 2096) != 0) {
                                    // Text id 27 resumes the saved state and level. Otherwise a
                                    // new game starts at once if there is no save, and if there is
                                    // one, screen 11 confirms overwriting it.
                                    if (menu.items[menu.selection].textId == 27) {
                                        // loadGame() refreshes savedState and savedLevel from the
                                        // record before they are used.
                                        loadGame();
                                        state = savedState;
                                        level = savedLevel;
                                    } else if (savedState == -1) {
                                        resetProgress();
                                    } else {
                                        menu.setScreen(11);
                                    }
                                }
                                break;
                            case 11:
                                if ((pressedKeys & 64) != 0) {
                                    menu.setScreen(10);
                                }
                                if ((pressedKeys & 2096) != 0) {
                                    resetProgress();
                                }
                                break;
                            case 12:
                                if ((pressedKeys & 64) != 0) {
                                    // The menu image is reloaded on the way back from screen 12.
                                    // Confirming with mask 32 while leftIcon is 0 opens the
                                    // WAP-LINK address and quits, even if the platform request
                                    // fails.
                                    menu.image = ResourceLoader.loadResource(87, resourceGroup);
                                    menu.setScreen(4);
                                }
                                if (leftIcon == 0 && (pressedKeys & 32) != 0) {
                                    MediaTrack.stopTrack(soundHandle);
                                    try {
                                        midlet.platformRequest("http://" + midlet.getAppProperty("WAP-LINK"));
                                    } catch (Exception exception) {
                                    }
                                    midlet.quit();
                                }
                                break;
                        }
                    }
                    break;
                case 4:
                    if (battle != null) {
                        battle.update();
                    }
                    break;
                case 5:
                    if (speaker != null) {
                        // After sequence 1 completes, reported by advance() returning true, the
                        // speaker returns to sequence 0.
                        boolean advanced = speaker.advance();
                        if (speaker.currentSequence == 1) {
                            if (advanced) {
                                speaker.setSequence(0);
                            }
                        }
                    }
                    // Mask 2128 combines 2048, 64 and 16. Each press shows the next page, or on
                    // the last page moves to the next script entry. Example: 25 lines with 10 per
                    // page show offsets 0, 10 and 20, and at 20 the check 20 + 10 >= 25 is true.
                    if ((pressedKeys & 2128) != 0) {
                        if (storyLines.length <= linesPerPage || textOffset + linesPerPage >= storyLines.length) {
                            MediaTrack.stopTrack(soundHandle);
                            releaseMusic();
                            // Column 4 is the next state and column 5 its argument. For battle (4)
                            // the argument is the level. For any other state the game is marked
                            // finished, saved, and the argument becomes the menu screen, as in the
                            // final row's 2, 4.
                            int nextAction = script[level][actionIndex + 4];
                            if (nextAction != -1) {
                                state = nextAction;
                                if (state == 4) {
                                    level = script[level][actionIndex + 5];
                                } else {
                                    savedState = -1;
                                    saveGame();
                                    menuScreen = script[level][actionIndex + 5];
                                }
                            } else {
                                actionIndex += 6;
                                loadScriptEntry(actionIndex);
                            }
                        } else {
                            textOffset += linesPerPage;
                        }
                    }
                    break;
                case 6:
                    // Continuing goes to the story of the already incremented level. After the
                    // ninth level that is script row 9, the ending story.
                    if ((pressedKeys & 2096) != 0) {
                        state = 5;
                    } else if ((pressedKeys & 64) != 0) {
                        state = 2;
                        menuScreen = 4;
                    }
                    break;
                case 7:
                    if ((pressedKeys & 32) != 0) {
                        state = 2;
                        menuScreen = 4;
                    }
                    break;
                case 8:
                    MediaTrack.stopTrack(soundHandle);
                    midlet.quit();
                    break;
            }
            // lastKey is cleared only if no new press replaced it during this update, so a press
            // arriving mid-update is handled on the next one.
            if (pressedKeys == lastKey) {
                lastKey = 0;
            }
        }
    }

    public final void render(Graphics graphics) {
        // Any exception ends drawing for this frame silently, skipping the dialog and corner icons
        // too.
        try {
            if (paused) {
                graphics.setColor(0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                font.drawLines(graphics, pauseText, 0, pauseText.length, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            switch (previousState) {
                case 1:
                    // On a waiting slide, nothing is drawn for 500 ms after nextFrameTime. Each
                    // drawn frame resets nextFrameTime and flips blinkOn, so the prompt changes
                    // state about twice per second.
                    if (frameDelay == -1 && System.currentTimeMillis() - nextFrameTime <= 500L) {
                        break;
                    }
                    graphics.setColor(frameColor);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    int centerY = screenHeight >> 1;
                    if (introImage != null) {
                        graphics.drawImage(introImage, screenWidth >> 1, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        centerY += introImage.getHeight();
                    }
                    if (frameDelay == -1) {
                        if (blinkOn) {
                            font.drawLines(graphics, pauseText, 0, pauseText.length, screenWidth >> 1, screenHeight - 15, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        blinkOn = !blinkOn;
                        nextFrameTime = System.currentTimeMillis();
                    }
                    break;
                case 2:
                    if (menu != null) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (menu.image != null) {
                            graphics.drawImage(menu.image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (menu.itemCount > 0) {
                            graphics.setColor(255, 255, 255);
                            // The title is placed 144 pixels above the bottom edge.
                            font.drawText(graphics, menu.title, screenWidth - font.measureWidth(menu.title) >> 1, screenHeight - 144);
                            for (int index = 0; index < menu.itemCount; index++) {
                                int left = menu.items[index].x;
                                int top = menu.items[index].y;
                                if (index == menu.selection) {
                                    graphics.setColor(16711680);
                                    // The selected row gets a full-width bar starting font.padLeft
                                    // above the item's y and font.padTotal tall.
                                    graphics.fillRect(0, top - font.padLeft, screenWidth, font.padTotal);
                                    graphics.setColor(255, 255, 255);
                                }
                                font.drawText(graphics, menu.items[index].text, left, top);
                            }
                        }
                    }
                    break;
                case 4:
                    if (battle != null) {
                        battle.render(graphics);
                    }
                    break;
                case 5:
                    int textTop = 2;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // The portrait sits between two border rows centred on its top and bottom
                    // edges. Without a portrait, text that fits on one page is centred vertically.
                    // Example: 4 lines of height 13 on a 208-pixel screen start at (208 - 52) / 2
                    // = 78.
                    if (portrait != null) {
                        textTop += borderTileH.getHeight();
                        graphics.drawImage(portrait, screenWidth >> 1, textTop, Graphics.TOP | Graphics.HCENTER);
                        for (int i = 0; i < screenWidth; i += borderTileH.getWidth()) {
                            graphics.drawImage(borderTileH, i, textTop, Graphics.VCENTER | Graphics.LEFT);
                        }
                        textTop += portrait.getHeight();
                        for (int i = 0; i < screenWidth; i += borderTileH.getWidth()) {
                            graphics.drawImage(borderTileH, i, textTop, Graphics.VCENTER | Graphics.LEFT);
                        }
                        textTop += borderTileH.getHeight() >> 1;
                    } else if (linesPerPage > storyLines.length) {
                        textTop = screenHeight - storyLines.length * font.lineHeight >> 1;
                    }
                    if (speaker != null) {
                        // The speaker is drawn at the left, so the text starts speaker.frameWidth
                        // + 4 pixels from the left edge. This matches the width reserved by
                        // loadScriptEntry().
                        font.drawLines(graphics, storyLines, textOffset, textOffset + linesPerPage, speaker.frameWidth + 4, textTop, Graphics.TOP | Graphics.LEFT);
                        if (portrait == null) {
                            textTop = screenHeight - speaker.frameHeight >> 1;
                        } else {
                            textTop += 2;
                        }
                        speaker.advance();
                        speaker.drawParts(graphics, 2, textTop);
                    } else {
                        font.drawLines(graphics, storyLines, textOffset, textOffset + linesPerPage, screenWidth >> 1, textTop, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 6:
                    String extra = "";
                    String scoreText = loadText(66) + " " + score;
                    String[] stats = new String[] {
                        " " + soldiersDestroyed + " / " + soldierTotal,
                        " " + vehiclesDestroyed + " / " + vehicleTotal
                    };
                    if (soldiersDestroyed == soldierTotal && vehiclesDestroyed == vehicleTotal) {
                        extra = loadText(67) + "\n";
                        // level was already incremented on entering state 6, so level - 1 is the
                        // level just completed, matching the extra-life levels 2, 5 and 8.
                        switch (level - 1) {
                            case 2:
                            case 5:
                            case 8:
                                if (lifeGranted) {
                                    extra += loadText(69);
                                }
                                break;
                            default:
                                extra += loadText(68);
                                break;
                        }
                        extra += "\n\n";
                    }
                    // The continue prompt appears only while further levels remain.
                    if (level < 9) {
                        extra += loadText(11);
                    }
                    String[] messageLines = font.wrap(extra, screenWidth);
                    int headerHeight = font.padRight + (borderTileH.getHeight() >> 1);
                    statsIcon.setSequence(0);
                    int statsHeight = (borderTileH.getHeight() + statsIcon.frameHeight) << 1;
                    // The block is centred vertically as a whole: the score header, a border, two
                    // icon rows, a border and the wrapped messages.
                    int totalHeight = headerHeight + statsHeight + messageLines.length * font.lineHeight;
                    int startY = screenHeight - totalHeight >> 1;
                    int statsY = startY + headerHeight;
                    int containerY = statsY + statsHeight;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    font.drawText(graphics, scoreText, screenWidth - font.measureWidth(scoreText) >> 1, startY);
                    for (int i = 0; i < screenWidth; i += borderTileH.getWidth()) {
                        graphics.drawImage(borderTileH, i, statsY, Graphics.TOP | Graphics.LEFT);
                    }
                    int statsX = screenWidth >> 1;
                    int rowY = statsY + borderTileH.getHeight();
                    // Each stat row uses icon sequence i and moves down one frame height before
                    // drawing, so rowY ends at the bottom of the last row, where the second border
                    // goes.
                    for (int i = 0; i < stats.length; i++) {
                        statsIcon.setSequence(i);
                        rowY += statsIcon.frameHeight;
                        statsIcon.drawParts(graphics, statsX, rowY);
                        font.drawText(graphics, stats[i], statsX, rowY - font.padRight);
                    }
                    for (int i = 0; i < screenWidth; i += borderTileH.getWidth()) {
                        graphics.drawImage(borderTileH, i, rowY, Graphics.TOP | Graphics.LEFT);
                    }
                    font.drawLines(graphics, messageLines, 0, messageLines.length, screenWidth >> 1, containerY, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 7:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    String introText = loadText(23);
                    font.drawText(graphics, introText, screenWidth - font.measureWidth(introText) >> 1, screenHeight >> 1);
                    break;
            }
            // The dialog is drawn over any state, and the corner icons over everything.
            if (dialogOpen) {
                drawDialog(graphics);
            }
            if (leftIcon != -1) {
                arrowIcon.selectPart(leftIcon);
                arrowIcon.draw(graphics, 1, screenHeight - 1 - arrowIcon.frameHeight);
            }
            if (rightIcon != -1) {
                arrowIcon.selectPart(rightIcon);
                arrowIcon.draw(graphics, screenWidth - 1 - arrowIcon.frameWidth, screenHeight - 1 - arrowIcon.frameHeight);
            }
        } catch (Exception exception) {
        }
    }

    public static void startTimer() {
        canvas.startTimer(70, 1);
    }

    public static void stopTimer() {
        canvas.stopTimer();
    }

    /**
     * Direction bits are 1 up, 2 left, 4 right and 8 down. The corner keys combine two of them,
     * for example KEY_NUM1 gives 3 (up and left) and KEY_NUM9 gives 12 (right and down). Listed
     * letter codes mirror the number keys.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7: return 64;
            case -6: return 32;
            case -12: return 4096;
            case Canvas.KEY_STAR: return 128;
            case Canvas.KEY_POUND: return 256;
            case Canvas.KEY_NUM0: case 32: return 1024;
            case Canvas.KEY_NUM1: case 114: return 3;
            case Canvas.KEY_NUM2: case 116: return 1;
            case Canvas.KEY_NUM3: case 121: return 5;
            case Canvas.KEY_NUM4: case 102: return 2;
            case Canvas.KEY_NUM5: case 103: return 2048;
            case Canvas.KEY_NUM6: case 104: return 4;
            case Canvas.KEY_NUM7: case 118: return 10;
            case Canvas.KEY_NUM8: case 98: return 8;
            case Canvas.KEY_NUM9: case 110: return 12;
            default:
                // Unlisted lowercase letter codes map to nothing rather than falling through to
                // getGameAction. Codes that getGameAction rejects also give 0.
                if ((keyCode >= 97 && keyCode <= 122) || keyCode == 32) return 0;
                try {
                    switch (canvas.getGameAction(keyCode)) {
                        case Canvas.UP: return 1;
                        case Canvas.DOWN: return 8;
                        case Canvas.RIGHT: return 4;
                        case Canvas.FIRE: return 16;
                        case Canvas.LEFT: return 2;
                        default: return 0;
                    }
                } catch (Exception exception) {
                    return 0;
                }
        }
    }

    private static void clearKeys() {
        keyState = lastKey = pressedKeys = 0;
    }

    /**
     * The cheat counts only on menu screen 8. A wrong key resets progress without counting as a
     * new start. Example: 6, 6, 6, 6 resets on the fourth 6, so the full sequence must be typed
     * again.
     */
    public final void onKeyPressed(int keyCode) {
        if (!cheatUnlocked && previousState == 2 && MenuState.screen == 8) {
            if (keyCode == cheatCode[cheatProgress]) {
                cheatProgress++;
                if (cheatProgress == cheatCode.length) {
                    cheatUnlocked = true;
                }
            } else {
                cheatProgress = 0;
            }
        }
        int keyMask = keyToMask(keyCode);
        // For a corner key both direction bits are set.
        keyState |= keyMask;
        lastKey = keyMask;
    }

    public final void onKeyReleased(int keyCode) {
        // Releasing a corner key clears both of its direction bits, even if another held key set
        // one of them.
        keyState &= ~keyToMask(keyCode);
    }

    public final void onHide() {
        // Pauses only once some state has been entered, and only once. Held keys are cleared so
        // nothing stays pressed after resuming.
        if (previousState != -1 && !paused) {
            MediaTrack.stopTrack(soundHandle);
            clearKeys();
            paused = true;
        }
    }

    /**
     * Only the stored size changes. Already wrapped text and dialog layout keep their old widths
     * until they are wrapped again.
     */
    public final void onSizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static DataInputStream openResource(int id, int group) {
        // Always reads from cache group 0, whatever state is active.
        return new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadFile(id, 0)));
    }

    public static DataInputStream openGroupStream(int id) {
        // Reads from the current state's group, so the data is evicted when that state is left.
        return new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadFile(id, resourceGroup)));
    }

    static Image loadImage(int id) {
        // Loaded into the current state's group and evicted when that state is left.
        return ResourceLoader.loadResource(id, resourceGroup);
    }

    static Image loadFixedImage(int id, int index) {
        // Loaded into group 0, which no state change evicts in the shown code.
        return ResourceLoader.loadResource(id, 0);
    }

    static String loadText(int id) {
        // Strings come from group 0 in the language last set through setLanguage().
        return ResourceLoader.loadString(id, 0);
    }

    static void setLanguage(int index) {
        // No language chosen yet (-1) falls back to index 0.
        if (index == -1) {
            index = 0;
        }
        ResourceLoader.setLanguage(index);
        // pauseText is text 24, used by both the pause screen and the intro prompt. It is
        // re-wrapped here so it follows the language, which requires font to exist first.
        pauseText = font.wrap(loadText(24), screenWidth);
    }
}
