/*
 * Checks that the exit command saves the game and settings as records under a temporary user.home,
 * and that the next start reads them back. The second start runs main in a JVM of its own, pointed
 * at the same home. It skips the intro, prints the first menu entry, the stock pile and the music
 * flag, then exits. The test matches those printed lines against what it saw before the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ExitAndRestartTest {

    /** The second start, in a JVM of its own: prints what it read back. */
    public static void main(String[] args) throws Exception {
        Phone.boot("file");
        Phone.key(Phone.FIRE);
        List menu = Phone.mainMenu();
        System.out.println("menu " + menu.getString(0));
        System.out.println("stock " + Arrays.toString(Phone.Position.saved().piles[7]));
        System.out.println("music " + App.musicOn);
        System.exit(0);
    }

    @Test
    public void exitSavesAndEndsAndTheNextStartReadsItBack() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // With rms "file" the records live under user.home, so this must be set before boot.
        System.setProperty("user.home", home.getPath());
        Phone.boot("file");
        Phone.key(Phone.FIRE);
        Phone.mainMenu();
        Phone.newGame();
        Phone.key(48); // sound off
        String stock = Arrays.toString(Phone.Position.saved().piles[7]);
        Phone.toMainMenu();
        // Choosing this soft-key command ends the MIDlet: afterwards App.instance is null and the
        // canvas is shutting down.
        Phone.command("\u0412\u044B\u0439\u0442\u0438");
        assertNull(App.instance);
        assertTrue(MainCanvas.shuttingDown);

        // The child JVM gets this test's class path so it finds App and this class, and the same
        // home so it opens the records just written.
        Process next = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(),
                "-cp", System.getProperty("java.class.path"), "ExitAndRestartTest").redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader lines = new BufferedReader(new InputStreamReader(next.getInputStream(), "UTF-8"));
        for (String line; (line = lines.readLine()) != null;) out.append(line).append('\n');
        next.waitFor();
        String printed = out.toString();
        assertTrue(printed, printed.contains("menu " + ContinueTest.CONTINUE + "\n"));
        assertTrue(printed, printed.contains("stock " + stock + "\n"));
        assertTrue(printed, printed.contains("music false\n"));
    }
}
