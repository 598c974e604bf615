package com.fendara.rambo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The game started in MicroEmulator, headless, in this JVM. MicroEmulator loads the MIDlet's
 * classes itself, so the game is reached by reflection through the MIDlet's own class loader.
 */
final class Phone {

    /**
     * Key codes as the game reads them: digits by their character codes, soft keys and fire
     * negative.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIVE = 53, ZERO = 48;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;

    /** The messages MicroEmulator showed; a platformRequest's URL is one of them. */
    static final List<String> requests = new ArrayList<>();

    static {
        // Registered once for the JVM. The listener runs on MicroEmulator's threads, hence the
        // lock.
        Message.addListener((level, title, text, throwable) -> {
            synchronized (requests) {
                requests.add(title + " " + text);
            }
        });
    }

    private final File home;
    private final String[] args;
    MIDlet midlet;
    ClassLoader loader;

    private Phone(File home, String[] args) {
        this.home = home;
        this.args = args;
    }

    /** A new phone with an empty record store; jad lines such as "WAP-LINK: x" go to the JAD. */
    static Phone start(String... jad) throws Exception {
        // A new temp home per phone gives an empty record store. `--rms file` keeps the records
        // there on disk, so restart sees them.
        File home = Files.createTempDirectory("phone").toFile();
        List<String> args = new ArrayList<>(List.of("--rms", "file"));
        if (jad.length > 0) {
            File properties = new File(home, "game.jad");
            Files.write(properties.toPath(), List.of(jad));
            args.addAll(List.of("--propertiesjad", properties.getPath()));
        }
        // The MIDlet class goes last, after the options.
        args.add("com.fendara.rambo.Rambo");
        Phone phone = new Phone(home, args.toArray(new String[0]));
        phone.boot();
        return phone;
    }

    /** A phone whose game timer is stopped, so that a test runs the game's update() itself. */
    static Phone bench() throws Exception {
        Phone phone = start();
        phone.call("GameCanvas", "stopTimer");
        // The 300 ms wait comes before touching state, so no timer tick runs alongside the manual
        // ones.
        Thread.sleep(300);
        phone.set("GameCanvas", "state", 0);
        phone.tick(1);
        return phone;
    }

    private void boot() throws Exception {
        // meHome is a private static of Config. It is set by reflection so the emulator keeps its
        // files in this phone's home.
        Field meHome = Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, home);
        // Each boot gets its own copy of the args, which restart uses again.
        Headless.main(args.clone());
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitFor("the game", () -> get("Rambo", "game") != null && get("GameBase", "canvas") != null);
        waitFor("the first frame", () -> {
            wakeTimer();
            // previousState stays -1 until the first frame, so the timer is woken on every poll
            // until then.
            return i("GameCanvas", "previousState") != -1;
        });
    }

    /**
     * MicroEmulator runs the game's Timer as its own MIDletTimer, whose thread can miss the
     * wake-up of a task scheduled just as the thread starts, and then waits for ever: the game
     * stays before its first frame. A notify makes that thread look at its tasks again.
     */
    private void wakeTimer() {
        Object timer = field(get("GameBase", "canvas"), "frameTimer");
        if (timer != null) {
            Object tasks = field(timer, "tasks");
            synchronized (tasks) {
                tasks.notify();
            }
        }
    }

    /** Quits the game and starts it again on the same record store. */
    void restart() throws Exception {
        quit();
        boot();
    }

    void quit() {
        if (running()) {
            call(midlet, "quit");
            waitFor("the MIDlet to end", () -> !running());
        }
    }

    boolean running() {
        // The bridge's current MIDlet changes once this one has ended.
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    // keys, as the player presses them

    void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(code);
            Thread.sleep(100);
            display.keyReleased(code);
            Thread.sleep(100);
            long end = System.currentTimeMillis() + 1000;
            // Waits up to a second for the game to clear lastKey, so the next key is not taken
            // together with this one.
            while (i("GameCanvas", "lastKey") != 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            Thread.sleep(100);
        }
    }

    void hold(int code, int millis) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 30 s; the assertion names what never came.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Steps the game as its timer would, when the timer is stopped. */
    void tick(int count) {
        for (int n = 0; n < count; n++) {
            call(get("Rambo", "game"), "update");
        }
    }

    // the player's ways through the menus

    /** Through the intro: 5 until the menus open. */
    void toMenus() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Each 5 may skip an intro frame or do nothing, so it is pressed until state 2.
        while (i("GameCanvas", "state") != 2) {
            assertTrue("the intro ends: state " + i("GameCanvas", "state") + ", frame "
                    + field(get("Rambo", "game"), "sequenceIndex") + ", timer running "
                    + call("GameCanvas2", "isRunning", get("GameBase", "canvas")), System.currentTimeMillis() < end);
            press(FIVE);
        }
        waitFor("a menu", () -> menu() != null && i("MenuState", "screen") >= 2);
        settle();
    }

    /**
     * Lets the game finish setting up a new state: the setup ends by clearing the keys, so a key
     * pressed before that is lost.
     */
    void settle() throws InterruptedException {
        Thread.sleep(400);
    }

    /** First start: English, the sound as asked, then the main menu. */
    void toMainMenu(boolean sound) throws InterruptedException {
        toMenus();
        // Screen 2 is the language list, shown only on the first start. 5 takes the entry
        // highlighted first.
        if (i("MenuState", "screen") == 2) {
            press(FIVE);
        }
        waitFor("the sound question", () -> i("MenuState", "screen") == 3);
        // Text 20 switches the sound on and text 19 leaves it off.
        choose(sound ? 20 : 19);
        waitFor("the main menu", () -> i("MenuState", "screen") == 4);
    }

    Object menu() {
        return get("GameCanvas", "menu");
    }

    /** The text ids of the items on the menu screen, in order. */
    List<Integer> items() {
        List<Integer> ids = new ArrayList<>();
        Object[] items = (Object[]) field(menu(), "items");
        for (int k = 0; k < (int) field(menu(), "itemCount"); k++) {
            ids.add((int) field(items[k], "textId"));
        }
        return ids;
    }

    /** Moves the highlight down to the item with this text id and selects it. */
    void choose(int textId) throws InterruptedException {
        int index = items().indexOf(textId);
        assertTrue("menu item " + textId + " in " + items(), index >= 0);
        // Only DOWN is pressed; the menus wrap, so every item is reached.
        while ((int) field(menu(), "selection") != index) {
            press(DOWN);
        }
        press(FIVE);
    }

    /** Main menu, Play, New game (no save yet), and the story's pages until the battle. */
    void toBattle() throws InterruptedException {
        choose(22);
        choose(13);
        waitFor("the story", () -> i("GameCanvas", "state") == 5);
        // State 5 is the story and state 4 the battle.
        pageTo(4);
        waitFor("the battle", () -> battle() != null && (int) field(battle(), "state") == 0);
    }

    /** Pages the story on with 5 until the game is in this state. */
    void pageTo(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (i("GameCanvas", "state") != state) {
            assertTrue("the story ends in state " + state, System.currentTimeMillis() < end);
            press(FIVE);
        }
    }

    /** About, then 666999. */
    void typeCheat() throws InterruptedException {
        choose(14);
        choose(5);
        // RIGHT is the 6 key and 57 the 9 key, so this types 666999. 5 and the right soft key then
        // close About.
        press(RIGHT, RIGHT, RIGHT, 57, 57, 57, FIVE, RIGHT_SOFT);
    }

    Object battle() {
        return get("GameCanvas", "battle");
    }

    /** The battle's actors, first to last. */
    List<Object> actors() {
        List<Object> actors = new ArrayList<>();
        Object head = get("GameScreen", "spriteHead");
        // The actors form a ring through next back to spriteHead; a null next also ends the walk.
        for (Object a = field(head, "next"); a != head && a != null; a = field(a, "next")) {
            actors.add(a);
        }
        return actors;
    }

    /** The music track the game holds now, or null. */
    Object track() {
        java.util.Vector<?> tracks = (java.util.Vector<?>) get("MediaTrack", "mediaList");
        int handle = i("GameCanvas", "soundHandle");
        // soundHandle indexes mediaList; a negative or too large handle means no track.
        return handle < 0 || handle >= tracks.size() ? null : tracks.get(handle);
    }

    boolean playing() {
        Object track = track();
        // Track state 2 is taken as playing.
        return track != null && (int) field(track, "state") == 2;
    }

    /** Record 1 of the game's record store, as ints. */
    int[] record() throws Exception {
        // Record 1 of store "game" holds the save as big-endian ints, 4 bytes each: 10 values make
        // 40 bytes.
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int[] values = new int[bytes.length / 4];
        for (int k = 0; k < values.length; k++) {
            values[k] = in.readInt();
        }
        return values;
    }

    void writeRecord(int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) {
            out.writeInt(v);
        }
        // Overwrites record 1 in place. openRecordStore with false does not create the store, so
        // the game must have saved before.
        RecordStore store = RecordStore.openRecordStore("game", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    // reflection into the game's classes

    Class<?> type(String name) {
        try {
            return loader.loadClass("com.fendara.rambo." + name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field find(Class<?> type, String name) {
        // Walks up the superclasses, so inherited and private fields are found; the first match
        // wins.
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            for (Field f : t.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError("no field " + name + " in " + type);
    }

    Object get(String type, String name) {
        try {
            // get(null) reads static fields only.
            return find(type(type), name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int i(String type, String name) {
        return (int) get(type, name);
    }

    /** A flag of GameCanvas. */
    boolean is(String name) {
        return (boolean) get("GameCanvas", name);
    }

    void set(String type, String name, Object value) {
        try {
            find(type(type), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object target, String name) {
        try {
            return find(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object target, String name, Object value) {
        try {
            find(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method by name and argument count: on a class by its simple name, or an object. */
    Object call(Object target, String name, Object... args) {
        // A String target names a class and the method is called statically; anything else is the
        // receiver. Overloads are told apart only by argument count, so the first found with that
        // count is used.
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            for (Method m : t.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(self, args);
                    } catch (ReflectiveOperationException e) {
                        // Unwraps the invocation's wrapper so the game's own exception is the
                        // cause; MediaTrackTest reads that cause's message.
                        throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " in " + type);
    }

    /** A new object of a game class, by the first of its constructors that takes these arguments. */
    Object create(String type, Object... args) {
        for (Constructor<?> c : type(type).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                try {
                    // IllegalArgumentException means the arguments do not fit this constructor, so
                    // the next one with that count is tried.
                    return c.newInstance(args);
                } catch (IllegalArgumentException e) {
                    continue;
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no constructor of " + type);
    }
}
