import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

/**
 * The phone as the tests see it: starts App headless in MicroEmulator and hands it key presses
 * and command choices the way the host does. App keeps its state in statics, so each test class
 * runs in a JVM of its own and starts App once.
 */
public class Phone {

    public static final int FIRE = 53, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, RIGHT_SOFT = -7;

    /** Starts the MIDlet on the phone stand-in, its records kept in memory, and waits until loading is done. */
    public static void boot() {
        boot("memory");
    }

    /** rms "file" keeps the records under user.home, as the start command does. */
    public static void boot(String rms) {
        org.microemu.app.Headless.main(new String[] {"--device", "phone/device.xml", "--rms", rms, "--appclassloader", "system", "App"});
        waitFor("loading", () -> App.resourcesLoaded);
    }

    /** Starts the MIDlet and skips the intro with a key, as a player may. */
    public static List start() {
        boot();
        key(FIRE);
        return mainMenu();
    }

    /** Leaves the board for the main menu, as the in-game menu's last entry does. */
    public static List toMainMenu() {
        onEventThread(() -> App.instance.showMainMenu());
        return mainMenu();
    }

    public static List mainMenu() {
        return (List) screen("\u0413\u043B\u0430\u0432\u043D\u043E\u0435 \u043C\u0435\u043D\u044E");
    }

    /** Waits until the List or Form with this title is on screen. */
    public static Displayable screen(String title) {
        waitFor(title, () -> current() != null && title.equals(current().getTitle()) && current().isShown());
        return current();
    }

    public static Displayable current() {
        return App.instance == null ? null : Display.getDisplay(App.instance).getCurrent();
    }

    /** The canvas view on screen, or null while a List or Form is shown. */
    public static Object view() {
        return get(MainCanvas.instance, "view");
    }

    /**
     * Presses and releases a key once the canvas has settled, and waits until both are handled.
     * Keys go through the host's event queue, in turn with the frames, as on the phone.
     */
    public static void key(int code) {
        waitFor("frame", () -> !(Boolean) get(MainCanvas.instance, "needsRedraw"));
        press(code);
        waitFor("key press", () -> !(Boolean) get(MainCanvas.instance, "keyPending"));
        MIDletBridge.getMIDletAccess(App.instance).getDisplayAccess().keyReleased(code);
        serially();
        // A key that left the canvas for a List or Form leaves its release unread, as on the phone.
        waitFor("key release", () -> !(Boolean) get(MainCanvas.instance, "releasePending") || view() == null);
    }

    /** Hands the host a key press and waits until it has reached the canvas. */
    public static void press(int code) {
        MIDletBridge.getMIDletAccess(App.instance).getDisplayAccess().keyPressed(code);
        serially();
    }

    /** Waits until the host's event queue has run all that was put in it so far. */
    static void serially() {
        onEventThread(() -> {});
    }

    /** Runs a host call on the host's event thread, in turn with keys and frames, and waits. */
    public static void onEventThread(Runnable call) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(App.instance).callSerially(() -> {
            try {
                call.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Chooses a list entry by its label, as the phone's select key does. */
    public static void choose(String label) {
        List list = (List) current();
        // A shown list first gets its saved selection back from a thread of App's; a person
        // chooses later than that.
        pause(300);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                onEventThread(() -> App.instance.commandAction(List.SELECT_COMMAND, list));
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Chooses the soft-key command with this label on the current screen. */
    public static void command(String label) {
        Displayable d = current();
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>) m.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    onEventThread(() -> App.instance.commandAction((Command) c, d));
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label);
    }

    /** Starts a new game from the main menu and waits for the dealt board. */
    public static void newGame() {
        choose("\u041D\u043E\u0432\u0430\u044F \u0438\u0433\u0440\u0430");
        waitFor("board", () -> App.screenState == 1 && view() == SolitaireScreen.current);
    }

    /** Puts a position on the board the way a saved game comes back: through Continue. */
    public static void play(Position p) throws Exception {
        if (!(current() instanceof List)) toMainMenu();
        mainMenu();
        p.load();
        choose("\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C");
        waitFor("board", () -> view() == SolitaireScreen.current && !(Boolean) get(MainCanvas.instance, "needsRedraw"));
        waitFor("browsing", () -> App.screenState == 1);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(10);
        }
    }

    public static Object get(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The table in SolitaireScreen.save's layout. */
    public static class Position {
        static final int[] SLOTS = {13, 14, 15, 16, 17, 18, 19, 24, 24, 13, 13, 13, 13};
        public int level;
        public boolean started = true;
        public int[][] piles = new int[13][0];
        public int[] faceUp = {1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1};
        public int[] plays = new int[8];
        public boolean won;
        public int bestTier = -1, seed = 1, passes = Integer.MAX_VALUE, pile = 7, score, bonusMask, lastBonus;

        /** The table as the game saves it now. */
        public static Position saved() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            SolitaireScreen.save(new DataOutputStream(bytes));
            return read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        }

        public static Position read(DataInputStream in) throws Exception {
            Position p = new Position();
            p.level = in.readInt();
            if (!(p.started = in.readBoolean())) return p;
            byte[][] slots = new byte[13][];
            for (int i = 0; i < 13; i++) in.readFully(slots[i] = new byte[SLOTS[i]]);
            for (int i = 0; i < 13; i++) {
                p.piles[i] = new int[in.readByte()];
                for (int j = 0; j < p.piles[i].length; j++) p.piles[i][j] = slots[i][j];
            }
            for (int i = 0; i < 13; i++) p.faceUp[i] = in.readByte();
            for (int i = 0; i < 8; i++) p.plays[i] = in.readInt();
            p.won = in.readBoolean();
            p.bestTier = in.readInt();
            p.seed = in.readInt();
            p.passes = in.readInt();
            p.pile = in.readInt();
            p.score = in.readInt();
            p.bonusMask = in.readInt();
            p.lastBonus = in.readInt();
            return p;
        }

        public byte[] bytes() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeBoolean(started);
            for (int i = 0; i < 13; i++)
                for (int j = 0; j < SLOTS[i]; j++) out.writeByte(j < piles[i].length ? piles[i][j] : 0);
            for (int i = 0; i < 13; i++) out.writeByte(piles[i].length);
            for (int i = 0; i < 13; i++) out.writeByte(faceUp[i]);
            for (int i = 0; i < 8; i++) out.writeInt(plays[i]);
            out.writeBoolean(won);
            for (int v : new int[] {bestTier, seed, passes, pile, score, bonusMask, lastBonus}) out.writeInt(v);
            return bytes.toByteArray();
        }

        /** Hands the position to SolitaireScreen.load, as the start does with the saved record. */
        public void load() throws Exception {
            SolitaireScreen.load(new DataInputStream(new ByteArrayInputStream(bytes())));
        }
    }

    /** rank 0 (ace) to 12 (king) and suit 0-3; suits 2 and 3 are the other colour. */
    public static int card(int rank, int suit) {
        return rank * 4 + suit;
    }
}
