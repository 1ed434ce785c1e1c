/*
 * Runs a solitaire game as a MIDlet and controls its menus, options, help screens, audio and saved
 * settings. startApp decodes an optional link from the "/pku" resource, opens the "/0" resource
 * stream, builds the canvas and the dial screen, and starts a thread. The thread's first pass
 * through run() waits for the dial screen, then reads icons, game data and music from that same
 * stream in a fixed order, and restores settings from record store "s". Later threads started from
 * run() wait for a screen to appear, restore its selection, and on the options form watch for
 * changes that need confirmation. commandAction routes every command through the action field,
 * whose 0x100 bit marks an open dialog; settings are written back on pause and destroy.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One run() body serves two roles, chosen by resourcesLoaded. While it is false, run() does the
 * one-time loading. After that, each thread started by showMainMenu, showHelp(-1) or the options
 * path restores the selection on currentScreen and, on the options form, watches for changes.
 */
public class App extends MIDlet implements CommandListener, Runnable
{
    /**
     * Shared by the music, effects and hints choice groups. commandAction reads index 0 as enabled
     * and index 1 as disabled, and the options form selects index 0 when the flag is true.
     */
    public static final String[] onOff=
    {
        "\u0412\u043A\u043B", "\u0412\u044B\u043A\u043B"
    };

    /**
     * Set only at the end of a successful startApp. quitOnError uses it as a guard and sets it
     * back to null once it has run, so a second call does nothing.
     */
    public static App instance;

    /**
     * Built by run() during loading. It is null until then, so showScreen and showCurrentScreen
     * must not be reached before resourcesLoaded is true.
     */
    public static SolitaireScreen solitaire;
    /**
     * Created and started in startApp before the loading thread begins. run() polls its static
     * fadeState to decide when loading may start.
     */
    public static SafeDialScreen dialScreen;

    // selected menu action; bit 0x100 marks an open confirmation dialog
    private int action;

    /**
     * Holds the last value passed to showScreen, and nextScreen reads it to choose the next step.
     * It stays -1 until the first call, and run() sets it to 1 when a saved game in progress is
     * restored.
     */
    public static int screenState=-1;

    /**
     * Nine images are read in order from the resource stream. Index 0 goes on the continue entry,
     * 1 to 6 on the fixed menu entries, 7 on every help list item, and 8 on the optional link
     * entry.
     */
    private Image[] icons;

    private Command exitCommand;
    private Command backCommand;
    private Command yesCommand;

    /**
     * Cleared by showScreen(0). nextScreen reads it in state 8 to pick 12 when true and 1 when
     * false.
     */
    public static boolean gameActive;
    /**
     * Lets showCurrentScreen choose between the main menu and the board. showMainMenu sets it only
     * after showing the list, so the top entry is selected only on the first showing.
     */
    public static boolean menuShown;

    /**
     * These options controls are created together the first time the options form is built. They
     * stay null before that, which is why run() checks screens[1] before it reads them.
     */
    private ChoiceGroup patienceType;
    private ChoiceGroup difficultyChoice;
    private ChoiceGroup musicChoice;
    private Gauge volumeGauge;
    private ChoiceGroup sfxChoice;
    private ChoiceGroup hintsChoice;

    /**
     * Added to the selected menu index to form the action code. It is 1 while no game exists and
     * there is no continue entry, so list index 0 maps to action 1. Once a game starts it becomes
     * 0, a continue entry takes index 0, and the indexes line up directly.
     */
    private int menuOffset=1;

    /**
     * Marks a continue entry as pending. showMainMenu inserts it only when menuOffset is 0 and
     * then clears the flag, so the entry is inserted once per request.
     */
    private boolean showContinue=true;

    public static boolean resourcesLoaded;

    /**
     * Slot map: 0 main menu list, 1 options form, 2 help list, 3 to 6 the help text forms for help
     * items 0 to 3, 7 statistics, 8 and 9 the two confirmation dialogs. Every slot is built lazily
     * and reused afterwards.
     */
    private Screen[] screens=new Screen[10];

    public static boolean hintsEnabled=true;

    /**
     * The shared "/0" stream while loading runs. run() then reuses it for the saved record, and it
     * is null once loading ends.
     */
    private static DataInputStream dataStream;

    /**
     * Decoded from "/pku" in startApp. quitOnError passes it to platformRequest only when
     * openLinkOnExit is set.
     */
    public static String linkUrl;

    public static boolean openLinkOnExit;

    /**
     * True only when the decoded bytes match the stored checksum. It decides whether the menu has
     * the extra entry, and commandAction shifts later action codes by one when it is false.
     */
    public static boolean dataValid;

    public static boolean paused;

    /**
     * The index a watcher thread re-applies once currentScreen is shown. On the options form it is
     * the patience type index, which comes from levelIndex>>1.
     */
    private int savedSelection;

    /**
     * The screen the next watcher thread waits for. It must be assigned before that thread is
     * started.
     */
    private Screen currentScreen;

    /**
     * Set when the options change is confirmed in dialog 9. After that, run() no longer watches
     * the options form for changes.
     */
    public static boolean optionsConfirmed;

    public static boolean musicOn=true;

    public static boolean sfxOn=true;

    /**
     * Runs from 0 to 10, the gauge's maximum. playTrack scales it to 0 to 99 with volume*99/10, so
     * 5 becomes 49 and 10 becomes 99.
     */
    public static int volume=5;

    private static Player currentPlayer;

    /**
     * -1 means no player is current. playTrack and stopMusic keep it in step with currentPlayer.
     */
    private static int currentTrack=-1;

    /**
     * Records whether looping track 9 was playing when the app paused, so that startApp can
     * restart it on resume.
     */
    private boolean resumeTrack=false;

    /**
     * Ten slots are filled by loadMusic, with volumeControls matching players index for index. A
     * slot stays null if its player could not be created.
     */
    private static Player[] players;
    private static VolumeControl[] volumeControls;

    /**
     * On the first call instance is null, so full start-up runs. While loading is still in
     * progress, instance is set but resourcesLoaded is false, and the call does nothing. After
     * loading, a resume restarts track 9 if resumeTrack was recorded.
     */
    public final void startApp()
    {
        paused=false;

        if(!resourcesLoaded)
        {
            if(instance==null)
            {
                DataInputStream stream=null;

                try
                {
                    // decode the link stored in /pku and verify its checksum
                    stream=new DataInputStream(getClass().getResourceAsStream("/pku"));

                    // The header holds a seed and two masked ints. The multiplier is the second
                    // int XOR mix, where mix is -seed*seed. The modulus is the third int XOR key,
                    // where key is -mix*mix. All of this uses 32-bit arithmetic that wraps on
                    // overflow.
                    int seed=stream.readInt();
                    byte checksum=0;
                    int mix;
                    int multiplier=stream.readInt()^(mix=seed*-seed);
                    int key;
                    int modulus=stream.readInt()^(key=mix*-mix);
                    final int len=stream.readUnsignedShort();
                    // The mask limits the buffer to at most 1023 bytes, while the loop below still
                    // counts from the unmasked length.
                    final byte[] text=new byte[len&1023];
                    stream.readFully(text);
                    int k=len;

                    // Walks the bytes from last to first. At each step key becomes
                    // key*multiplier%modulus, and the byte is XORed with the low 8 bits of the new
                    // key. The decoded byte is then added to checksum, which wraps modulo 256
                    // because it is a byte. For example, key 2, multiplier 3 and modulus 7 give
                    // the key sequence 6, 4, 5. Java's % keeps the dividend's sign, so key can go
                    // negative.
                    while(--k>=0)
                    {
                        checksum+=text[k]^=(key=key*multiplier%modulus);
                    }

                    // The byte after the text must equal the running checksum. Any exception
                    // stores false instead, whether from a missing resource, a short stream or a
                    // zero modulus in %.
                    if(dataValid=(stream.readByte()==checksum))
                    {
                        linkUrl=new String(text,"UTF-8");
                    }
                }

                catch(Exception e) {dataValid=false;}

                finally
                {
                    if(stream!=null)
                    {try{stream.close();}catch(Exception e){}}
                }

                try
                {
                    // The "/0" stream holds length-prefixed blocks read strictly in sequence. Here
                    // a short length and its bytes go into the dial screen's first frame buffer.
                    // SolitaireScreen.input points at the same stream, so its later reads continue
                    // from the same position.
                    dataStream=new DataInputStream(getClass().getResourceAsStream("/0"));
                    SolitaireScreen.input=dataStream;
                    dataStream.readFully(SafeDialScreen.frameData[0]=new byte[dataStream.readShort()]);
                    new MainCanvas(Display.getDisplay(this));
                    dialScreen=new SafeDialScreen();
                    dialScreen.start(0);
                    // instance is assigned only after every step above has succeeded. An exception
                    // skips it, and quitOnError stays a no-op.
                    instance=this;
                    // This thread runs the loading branch of run(), because resourcesLoaded is
                    // still false.
                    new Thread(this).start();
                }

                // instance is still null here, so quitOnError would do nothing.
                catch(Exception e) {notifyDestroyed();}
            }
        }

        else if(resumeTrack) {resumeTrack=false; playTrack(9);}
    }

    /**
     * resumeTrack must be computed before stopMusic, because stopMusic clears currentPlayer and
     * currentTrack. The settings are then written so that a kill while paused keeps them.
     */
    public final void pauseApp()
    {
        paused=true;
        resumeTrack=(currentTrack==9)&&(currentPlayer!=null)&&(currentPlayer.getState()==Player.STARTED);
        stopMusic();
        saveSettings();
        System.gc();
    }

    /**
     * Audio is released and the canvas destroyed before the settings are saved. saveSettings does
     * nothing unless loading had finished.
     */
    public final void destroyApp(boolean unconditional)
    {
        releaseAudio();
        MainCanvas.instance.destroy();
        saveSettings();
    }

    /**
     * Skipped until loading is done, so defaults cannot overwrite the stored record. The record
     * holds music flag, effects flag, volume int and hints flag, then the game state from
     * SolitaireScreen.save, which is the order run() reads back. The first addRecord on an empty
     * store creates record id 1, and later saves overwrite that record. Any failure is ignored.
     */
    private void saveSettings()
    {
        if(resourcesLoaded)
        {
            RecordStore store=null;
            try
            {
                store=RecordStore.openRecordStore("s",true);
                ByteArrayOutputStream bytes=new ByteArrayOutputStream();
                DataOutputStream out;
                (out=new DataOutputStream(bytes)).writeBoolean(musicOn);
                out.writeBoolean(sfxOn);
                out.writeInt(volume);
                out.writeBoolean(hintsEnabled);
                SolitaireScreen.save(out);
                byte[] data=bytes.toByteArray();
                if(store.getNumRecords()==0) store.addRecord(data,0,data.length);
                else store.setRecord(1,data,0,data.length);
                out.close();
                bytes.close();
            }

            catch(Exception e){}
            finally {if(store!=null) try{store.closeRecordStore();}catch(Exception e){}}
        }
    }

    /**
     * Does nothing when instance is null. Otherwise it destroys the app, optionally opens linkUrl,
     * and calls notifyDestroyed in a finally block so the exit still happens if platformRequest
     * throws.
     */
    public static final void quitOnError()
    {
        if(instance!=null)
        {
            // shuttingDown is set before destroyApp so the canvas sees the shutdown while it is being
            // released.
            MainCanvas.shuttingDown=true;
            instance.destroyApp(true);
            try{if(openLinkOnExit) instance.platformRequest(linkUrl);}catch(Exception e){}
            finally {instance.notifyDestroyed();}
            instance=null;
        }
    }

    public static final void showCurrentScreen()
    {
        if(menuShown) instance.showMainMenu();
        else solitaire.show();
    }

    /**
     * Stores n in screenState and then runs the board action for that state. States 1 and 7 have
     * no case, so they are only recorded. Cases 2, 3, 5 and 6 also play sound 7 afterwards.
     */
    public static final void showScreen(int n)
    {
        int track=0;
        screenState=n;

        switch(n)
        {
            case 0:
                gameActive=false;
                solitaire.setup(true);
                solitaire.show();
                break;

            case 2:
                solitaire.createBuffer(); track=1;
                break;

            case 3:
                solitaire.selectTop(); track=1;
                break;

            case 4:
                solitaire.returnStock();
                break;

            case 5:
                solitaire.selectWaste(true); track=1;
                break;

            case 6:
                solitaire.selectPile(false); track=1;
                break;

            case 8:
                solitaire.tryMoveTo();
                break;

            case 9:
                solitaire.placeCard();
                break;

            case 10:
                solitaire.returnWaste();
                break;

            case 11:
                solitaire.finishMove();
                break;

            case 12:
                solitaire.stepMove();
                break;
        }

        if(track!=0) playTrack(7);
    }

    /**
     * Chooses the step after the current state: 0 goes to 1; 3, 5 and 6 go to 7; 8 goes to 12
     * while gameActive is true and to 1 otherwise; 12 repeats itself. For any other state nothing
     * is shown.
     */
    public static final void nextScreen()
    {
        int n=-1;

        switch(screenState)
        {
            case 0:
                n=1; break;
            case 3:
            case 5:
            case 6:
                n=7; break;
            case 8:
                n=gameActive ? 12 : 1; break;
            case 12:
                n=12; break;
        }

        if(n>=0) showScreen(n);
    }

    /**
     * The first thread performs loading. Every later thread is a watcher for currentScreen, as the
     * else branch shows.
     */
    public final void run()
    {
        if(!resourcesLoaded)
        {
            // Waits, ticking the dial screen every 45 ms, until fadeState reaches 2 or 3. Only
            // then is it safe to take over the shared resource stream.
            while(SafeDialScreen.fadeState!=3&&SafeDialScreen.fadeState!=2)
            {
                try{Thread.sleep(45);}catch(InterruptedException e){}
                // loadProgress is set to -1 before each advanceProgress call, while the thread
                // waits at 45 ms per tick.
                SafeDialScreen.loadProgress=-1;
                SafeDialScreen.advanceProgress();
            }
            // The piles are initialised before the game screen is built from the stream.
            SolitaireScreen.initPiles();
            screens[0]=new List("\u0413\u043B\u0430\u0432\u043D\u043E\u0435 \u043C\u0435\u043D\u044E",List.IMPLICIT);
            exitCommand=new Command("\u0412\u044B\u0439\u0442\u0438",Command.EXIT,1);
            backCommand=new Command("\u041D\u0430\u0437\u0430\u0434",Command.BACK,1);
            yesCommand=new Command("\u0414\u0430",Command.OK,1);

            try
            {
                icons=new Image[9];
                // The reads that follow must keep the resource layout order: nine icons, the game
                // screen data, the dial screen data, then ten music tracks. Reading out of order
                // would misalign every block after it.
                for(int k=0;k<9;k++) icons[k]=SolitaireScreen.loadImage();
                solitaire=new SolitaireScreen(dataStream);
                SafeDialScreen.load(dataStream);
                loadMusic(dataStream);
                // The stream and the game screen's read buffers are dropped as soon as the
                // resource has been consumed, to free memory before the settings record is opened.
                dataStream.close(); dataStream=null;
                SolitaireScreen.input=null;
                SolitaireScreen.readBuffer=null;
                System.gc();
                RecordStore store=null;

                // Reads the fields in the order saveSettings wrote them. On a first run the store
                // is empty, getRecord(1) throws, and the defaults stay in place.
                try
                {
                    store=RecordStore.openRecordStore("s",true);
                    dataStream=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    musicOn=dataStream.readBoolean();
                    sfxOn=dataStream.readBoolean();
                    volume=dataStream.readInt();
                    hintsEnabled=dataStream.readBoolean();
                    SolitaireScreen.load(dataStream);
                    // A saved game in progress switches the menu into continue mode: state 1,
                    // offset 0, and a continue entry pending.
                    if(SolitaireScreen.gameStarted){screenState=1; menuOffset=0; showContinue=true;}
                }

                catch(Exception e){}

                finally
                {
                    // dataStream is closed and set to null here too, so the field does not keep
                    // the record stream.
                    if(dataStream!=null){dataStream.close(); dataStream=null;}
                    if(store!=null){store.closeRecordStore(); System.gc();}
                }

                SolitaireScreen.initGradients();
                SolitaireScreen.crcTable=null;
                System.gc();
                // Set last, once every load step has succeeded. saveSettings and startApp depend
                // on it to tell a finished start-up from one still in progress.
                resourcesLoaded=true;
                SafeDialScreen.loadDelay=0;
            }

            catch(Exception e)
            {
                // Any load failure ends the app.
                quitOnError();
            }
        }

        else
        {
            while(!currentScreen.isShown()) Thread.yield();
            // The watcher waits by yielding until currentScreen is visible, because the selection
            // must be set after the screen is shown. On the options form it restores the patience
            // type; on a list it restores savedSelection.
            final Screen screen=screens[1];
            if(currentScreen==screen) patienceType.setSelectedIndex(savedSelection,true);
            else ((List)currentScreen).setSelectedIndex(savedSelection,true);

            // Watching is limited to the options form, and only when the game is not won and no
            // change has been confirmed yet.
            if(screen!=null&&!SolitaireScreen.gameWon&&!optionsConfirmed)
            {
                final int difficulty=difficultyChoice.getSelectedIndex();
                final int type=patienceType.getSelectedIndex();

                // Compares the controls with a snapshot every 60 ms. The first difference opens
                // confirmation dialog 9 and ends the thread. Leaving the form also ends the loop.
                while(screen!=null&&screen.isShown())
                {
                    if(difficultyChoice.getSelectedIndex()==difficulty&&patienceType.getSelectedIndex()==type)
                    {
                        try{Thread.sleep(60);}catch(Exception e){}
                        continue;
                    }

                    // showDialog sets the 0x100 bit on the current action. Since the options
                    // action is 4, Yes or Back then sees 260.
                    showDialog(9, "\u0412\u043D\u0438\u043C\u0430\u043D\u0438\u0435!",
                    "\u0412\u044B \u0443\u0432\u0435\u0440\u0435\u043D\u044B, \u0447\u0442\u043E \u0445\u043E\u0442\u0438\u0442\u0435, \u0447\u0442\u043E"
                    +"\u0431\u044B \u043D\u0430\u0447\u0430\u0442\u044C \u043D\u043E\u0432\u043E\u0435 \u0434\u0435\u043B\u043E? \u0412\u0430\u0448\u0438 \u043A\u0430\u0440\u0442\u044B \u0431\u0443\u0434\u0443\u0442 "
                    +"\u043F\u043E\u0442\u0435\u0440\u044F\u043D\u044B. \u041D\u043E \u0432\u0430\u0448\u0438 \u043F\u0440\u0435\u0434\u044B\u0434\u0443\u0449\u0438\u0435 \u0413\u0430\u043B\u0435\u0440\u0435\u044F "
                    +"\u0444\u043E\u0442\u043E\u0433\u0440\u0430\u0444\u0438\u0439 \u0438 \u0432\u044B\u0438\u0433\u0440\u044B\u0448\u0438 \u0431\u0443\u0434\u0443\u0442 \u0441\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u044B.");

                    return;
                }
            }
        }
    }

    /**
     * The list entries are added once: six entries, plus the link entry when dataValid is true,
     * and the exit command. Each showing then inserts a pending continue entry, starts a watcher
     * to restore the selection, and starts the looping track 9.
     */
    public final void showMainMenu()
    {
        List list=(List)screens[0];

        if(list.size()==0)
        {
            list.append("\u041D\u043E\u0432\u0430\u044F \u0438\u0433\u0440\u0430",icons[1]);
            list.append("\u0413\u0430\u043B\u0435\u0440\u0435\u044F: \u0410\u043D\u043D\u0430",icons[2]);
            list.append("\u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043A\u0430",icons[3]);
            list.append("\u041E\u043F\u0446\u0438\u0438",icons[4]);
            list.append("\u041F\u043E\u043C\u043E\u0449\u044C",icons[5]);
            if(dataValid) list.append("\u041E\u043F\u043B\u0430\u0439\u043D",icons[8]);
            list.append("\u0418\u043D\u0444\u043E",icons[6]);
            list.addCommand(exitCommand);
        }

        if(showContinue&&menuOffset==0) list.insert(0,"\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C",icons[0]);
        // Only on the first showing is the top entry selected. Later showings keep the user's last
        // position.
        if(!menuShown) list.setSelectedIndex(0,true);
        showContinue=false;
        savedSelection=list.getSelectedIndex();
        currentScreen=list;
        list.setCommandListener(this);
        new Thread(this).start();
        MainCanvas.instance.show(list);
        playTrack(9);
        menuShown=true;
    }

    /**
     * The form is built once with one fixed first item. On each call every item after index 0 is
     * deleted, then two new lines of totals are appended.
     */
    private void showStats()
    {
        int k;
        Form form;

        if((form=(Form)screens[7])==null)
        {
            screens[7]=new Form("\u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043A\u0430");
            form=(Form)screens[7];
            form.append("Summary\n");
            form.addCommand(backCommand);
        }

        while((k=form.size()-1)>0) form.delete(k);

        // Example: if levelPlays is {2,1,0,0,1,0,0,0}, then total is 3 and solved is 1.
        int total=0;
        int solved=0;

        // levelPlays[0..3] hold the game counts and [4..7] the solved counts. Each group is summed
        // over its four entries.
        for(k=0;k<4;k++)
        {
            total+=SolitaireScreen.levelPlays[k];
            solved+=SolitaireScreen.levelPlays[k+4];
        }

        form.append(new StringBuffer().append("\u0412\u0441\u0435\u0433\u043E:").append(total).append("\n").toString());
        form.append(new StringBuffer().append("\u0420\u0435\u0448\u0435\u043D\u043D\u044B\u0435:").append(solved).toString());
        form.setCommandListener(this);
        MainCanvas.instance.show(form);
    }

    /**
     * n = -1 builds the help list in slot 2, through screens[3+n]. Values 0 to 3 build a text form
     * in slot 3+n. Each screen is built once, and the back command is added only at that time.
     */
    private void showHelp(int n)
    {

        try
        {
            Screen screen;

            if((screen=screens[3+n])==null)
            {
                String text=null;

                switch(n)
                {
                    case -1:
                        screens[2]=new List("\u041F\u043E\u043C\u043E\u0449\u044C",List.IMPLICIT);
                        List list;
                        (list=(List)screens[2]).append("\u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435",icons[7]);
                        list.append("\u041F\u0440\u0430\u0432\u0438\u043B\u0430",icons[7]);
                        list.append("\u0413\u0430\u043B\u0435\u0440\u0435\u044F",icons[7]);
                        list.append("\u041A\u043E\u043D\u0442\u0440\u043E\u043B\u0438",icons[7]);
                        break;

                    case 1:
                        text=new StringBuffer()
                        .append("\u0426\u0435\u043B\u044C \u0438\u0433\u0440\u044B \u0437\u0430\u043A\u043B\u044E\u0447\u0430\u0435\u0442\u0441\u044F \u0432 \u0442\u043E\u043C, \u0447\u0442\u043E\u0431\u044B \u043F\u043E\u0441\u0442\u0430\u0432\u0438\u0442\u044C \u0432\u0441\u0435 \u043A\u0430\u0440\u0442\u044B \u0432 \u0447\u0435\u0442\u044B\u0440\u0435 \u0441\u0442\u0435\u043A\u0430 Suit. \u041A\u043E\u0441\u0442\u044E\u043C \u0441\u0442\u0435\u043A\u0438 \u043D\u0430\u0445\u043E\u0434\u044F\u0442\u0441\u044F \u0432 \u0432\u0435\u0440\u0445\u043D\u0435\u043C \u043F\u0440\u0430\u0432\u043E\u043C \u0443\u0433\u043B\u0443 \u0438\u0433\u0440\u043E\u0432\u043E\u0433\u043E \u043F\u043E\u043B\u044F. \u041A\u0430\u0436\u0434\u043E\u0439 \u0438\u0437 \u0447\u0435\u0442\u044B\u0440\u0435\u0445 \u043C\u0430\u0441\u0442\u0435\u0439 Stack \u043F\u043E\u0441\u0442\u0440\u043E\u0435\u043D\u0430 \u0432 \u043F\u043E\u0440\u044F\u0434\u043A\u0435 \u0432\u043E\u0437\u0440\u0430\u0441\u0442\u0430\u043D\u0438\u044F, \u043E\u0442 \u0442\u0443\u0437\u0430 \u0434\u043E \u043A\u043E\u0440\u043E\u043B\u044F \u043E\u0434\u043D\u043E\u0439 \u043C\u0430\u0441\u0442\u0438: \"\u0422\u0443\u0437, 2, 3, 4, 5, 6, 7\" \u0438 \u0442\u0430\u043A \u0434\u0430\u043B\u0435\u0435.\n\n\u0421\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 \u043E\u0434\u043D\u0430 \u043A\u043E\u043B\u043E\u0434\u0430 \u043A\u0430\u0440\u0442 \u0432 \u0432\u0435\u0440\u0445\u043D\u0435\u043C \u043B\u0435\u0432\u043E\u043C \u0443\u0433\u043B\u0443 \u0438 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 ")
                        .append("\u0441\u0435\u043C\u044C \u0441\u0442\u0440\u043E\u043A \u043D\u0438\u0436\u0435 \u0441\u0442\u0435\u043A\u0430. \u0412\u043E\u0437\u043C\u043E\u0436\u043D\u044B\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044F \u0432\u044B \u043C\u043E\u0436\u0435\u0442\u0435 \u0432\u043E\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C\u0441\u044F \u0432\u043E \u0432\u0440\u0435\u043C\u044F \u0438\u0433\u0440\u044B, \u044F\u0432\u043B\u044F\u044E\u0442\u0441\u044F: \u0430) ")
                        .append("\u043F\u0435\u0440\u0435\u0432\u0435\u0440\u043D\u0443\u0442\u044C \u043A\u0430\u0440\u0442\u044B \u0438\u0437 \u043A\u043E\u043B\u043E\u0434\u044B, \u0431) \u043F\u0435\u0440\u0435\u0432\u0435\u0440\u043D\u0443\u0442\u044C \u043D\u0435\u0440\u0430\u0441\u043A\u0440\u044B\u0442\u044B\u0445 \u043A\u0430\u0440\u0442 \u0432 \u0441\u0442\u0440\u043E\u043A\u0435 \u0441\u0442\u0435\u043A\u0438 \u0438 C) \u043F\u043E\u043A\u0430\u0437\u0430\u043B\u0438 \u043F\u0435\u0440\u0435")
                        .append("\u043C\u0435\u0449\u0435\u043D\u0438\u044F \u043A\u0430\u0440\u0442\u044B \u0438\u0437 \u0441\u0442\u0440\u043E\u043A \u0434\u044B\u043C\u043E\u0432\u044B\u0435 \u0442\u0440\u0443\u0431\u044B \u0438\u043B\u0438 \u043F\u0430\u043B\u0443\u0431\u044B \u0432 \u0434\u0440\u0443\u0433\u043E\u0439 \u0441\u0442\u0440\u043E\u043A\u0435 Stack \u0438\u043B\u0438 \u043A\u043E\u0441\u0442\u044E\u043C \u0421\u0442\u0435\u043A. \u0412 \u0441\u0442\u0440\u043E\u043A\u0435 \u0441\u0442\u0435\u043A\u043E\u0432, ")
                        .append("\u043A\u0430\u0440\u0442\u044B \u043C\u043E\u0433\u0443\u0442 \u0431\u044B\u0442\u044C \u0440\u0430\u0437\u043C\u0435\u0449\u0435\u043D \u0442\u043E\u043B\u044C\u043A\u043E \u043D\u0430 \u0432\u0435\u0440\u0445\u043D\u0435\u0439 \u0447\u0430\u0441\u0442\u0438 \u0434\u0440\u0443\u0433 \u0441 \u0434\u0440\u0443\u0433\u043E\u043C \u0432 \u043F\u043E\u0440\u044F\u0434\u043A\u0435 \u0443\u0431\u044B\u0432\u0430\u043D\u0438\u044F, \u0438 \u0432 \u0430\u043B\u044C\u0442\u0435\u0440\u043D\u0430\u0442\u0438\u0432\u043D\u044B\u0445")
                        .append(" \u0446\u0432\u0435\u0442\u043E\u0432. \u0415\u0441\u043B\u0438 \u043D\u0435\u0442 \u043A\u0430\u0440\u0442 \u0432 \u0440\u044F\u0434 \u0441\u0442\u0435\u043A\u0430, \u043E\u043D\u0430 \u043E\u0442\u043A\u0440\u044B\u0442\u0430. \u0422\u043E\u043B\u044C\u043A\u043E \u043A\u043E\u0440\u043E\u043B\u044C \u0438\u043B\u0438 \u043F\u043E\u0441\u043B\u0435\u0434\u043E\u0432\u0430\u0442\u0435\u043B\u044C\u043D\u043E\u0441\u0442\u044C \u0432\u043E\u0437\u0433\u043B\u0430\u0432\u043B\u044F\u0435\u043C\u044B\u0439 \u043A\u043E\u0440\u043E\u043B\u0435\u043C,")
                        .append(" \u043C\u043E\u0433\u0443\u0442 \u0431\u044B\u0442\u044C \u043F\u0435\u0440\u0435\u043C\u0435\u0449\u0435\u043D\u044B \u0432 \u043E\u0442\u043A\u0440\u044B\u0442\u0443\u044E Row Stack.\n\n\u0415\u0441\u0442\u044C \u0434\u0432\u0430 \u0441\u043F\u043E\u0441\u043E\u0431\u0430 \u0440\u0435\u0448\u0435\u043D\u0438\u044F \u043A\u0430\u0440\u0442\u044B \u0438\u0437 \u043A\u043E\u043B\u043E\u0434\u044B: ")
                        .append("\"\u041D\u0438\u0447\u044C\u044F \u043E\u0434\u043D\u0443 \u043A\u0430\u0440\u0442\u0443\" \u0438\u043B\u0438 \"\u041D\u0438\u0447\u044C\u044F \u0442\u0440\u0435\u0445 \u043A\u0430\u0440\u0442\". \"\u041D\u0438\u0447\u044C\u044F \u0442\u0440\u0435\u0445 \u043A\u0430\u0440\u0442\" \u0434\u0435\u043B\u0430\u0435\u0442 \u0438\u0433\u0440\u0443 \u0435\u0449\u0435 \u0431\u043E\u043B\u0435\u0435 \u0442\u0440\u0443\u0434\u043D\u044B\u043C.\n\nX-Solitaire")
                        .append("TM \u0442\u0430\u043A\u0436\u0435 \u0438\u043C\u0435\u0435\u0442 \u0434\u0432\u0435 \u0440\u0430\u0437\u043B\u0438\u0447\u043D\u044B\u0435 \u0432\u0435\u0440\u0441\u0438\u0438:\n\n\u0421\u0442\u0430\u043D\u0434\u0430\u0440\u0442: \n \u043A\u043E\u043B\u043E\u0434\u0430 \u043F\u0435\u0440\u0435\u0434\u0430\u043B\u0438 \u043D\u0435\u043E\u0433\u0440\u0430\u043D\u0438\u0447\u0435\u043D\u043D\u043E\u0435 \u0447\u0438\u0441\u043B\u043E \u0440\u0430\u0437.")
                        .append(" \u042D\u0442\u043E \u0443\u0432\u0435\u043B\u0438\u0447\u0438\u0432\u0430\u0435\u0442 \u0432\u0430\u0448\u0438 \u0448\u0430\u043D\u0441\u044B \u043D\u0430 \u043F\u043E\u0431\u0435\u0434\u0443, \u043D\u043E \u0438 \u0441\u043D\u0438\u0436\u0430\u0435\u0442 \u043A\u043E\u043B\u0438\u0447\u0435\u0441\u0442\u0432\u043E \u043A\u0440\u0435\u0434\u0438\u0442\u043E\u0432, \u0432\u044B \u0432\u044B\u0438\u0433\u0440\u044B\u0432\u0430\u0435\u0442\u0435 \u0434\u043B\u044F \u0440\u0430\u0437\u043C\u0435\u0449\u0435\u043D\u0438\u044F")
                        .append(" \u043A\u0430\u0440\u0442\u044B \u0432 \u043C\u0430\u0441\u0442\u044C Stacks.\n\n\u0412\u0435\u0433\u0430\u0441:\n\u043A\u043E\u043B\u043E\u0434\u0430 \u043F\u0435\u0440\u0435\u0434\u0430\u043D\u0430 \u043E\u0433\u0440\u0430\u043D\u0438\u0447\u0435\u043D\u043D\u043E\u0435 \u0447\u0438\u0441\u043B\u043E \u0440\u0430\u0437.")
                        .append(" \u0415\u0441\u043B\u0438 \u0432\u044B \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0435\u0442\u0435 \"\u041D\u0438\u0447\u044C\u044F \u0442\u0440\u0435\u0445 \u043A\u0430\u0440\u0442\", \u043A\u043E\u043B\u043E\u0434\u0430 \u043A\u0430\u0440\u0442 \u0432\u043A\u043B\u044E\u0447\u0435\u043D\u0430 \u0432 \u0442\u0440\u0438 \u0440\u0430\u0437\u0430. \u0415\u0441\u043B\u0438 \u0432\u044B")
                        .append(" \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0435\u0442\u0435 \"\u041D\u0438\u0447\u044C\u044F \u043E\u0434\u043D\u0443 \u043A\u0430\u0440\u0442\u0443\" \u0432\u0430\u0440\u0438\u0430\u043D\u0442, \u043A\u043E\u043B\u043E\u0434\u0430 \u043A\u0430\u0440\u0442 \u043F\u0435\u0440\u0435\u0434\u0430\u0435\u0442\u0441\u044F \u0442\u043E\u043B\u044C\u043A\u043E \u043E\u0434\u0438\u043D \u0440\u0430\u0437.\n\n\u041F\u043E\u043B\u0443\u0447\u0435\u043D\u0438\u0435 \u043A\u0440\u0435\u0434\u0438\u0442\u043E\u0432:\n\u0412\u044B \u043D\u0430\u0447\u0438\u043D\u0430\u0435\u0442\u0435 \u0438\u0433\u0440\u0443 \u0441 \u0434\u043E\u043B\u0433\u043E\u043C \u0432 52 \u043A\u0440\u0435\u0434\u0438\u0442\u043E\u0432.")
                        .append(" \u0412\u044B \u0432\u044B\u0438\u0433\u0440\u0430\u043B\u0438 \u043A\u0440\u0435\u0434\u0438\u0442\u043E\u0432, \u043A\u043E\u0442\u043E\u0440\u043E\u043C\u0443 \u0443\u0434\u0430\u0435\u0442\u0441\u044F \u043C\u0435\u0441\u0442\u0430 \u043A\u0430\u0440\u0442\u044B \u0432 \u043C\u0430\u0441\u0442\u044C Stacks. \u0421\u0443\u043C\u043C\u0430 \u0432\u044B \u0432\u044B\u0438\u0433\u0440\u044B\u0432\u0430\u0435\u0442\u0435 \u0432 \u043A\u0430\u0440\u0442\u044B \u0437\u0430\u0432\u0438\u0441\u0438\u0442 \u043E\u0442 \u0442\u043E\u0433\u043E, \u0432 \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C\u0435-\u0412\u0435\u0433\u0430\u0441\u0435 \u0438\u043B\u0438 \u0441\u0442\u0430\u043D\u0434\u0430\u0440\u0442, \u0438 \u0435\u0441\u043B\u0438 \u0432\u044B \u0432\u044B\u0431\u0440\u0430\u043B\u0438 \"\u041D\u0438\u0447\u044C\u044F \u043E\u0434\u043D\u0443 \u043A\u0430\u0440\u0442\u0443\" \u0438\u043B\u0438 \"\u041D\u0438\u0447\u044C\u044F \u0442\u0440\u0435\u0445 \u043A\u0430\u0440\u0442\".")
                        .append(" \u0415\u0441\u043B\u0438 \u0432\u0430\u043C \u0443\u0434\u0430\u0441\u0442\u0441\u044F \u043F\u043E\u0441\u0442\u0430\u0432\u0438\u0442\u044C \u0432\u0441\u0435 \u043A\u0430\u0440\u0442\u044B \u0432 \u043C\u0430\u0441\u0442\u044C \u0441\u0442\u0435\u043A\u043E\u0432, \u0432\u044B \u0442\u0430\u043A\u0436\u0435 \u043F\u043E\u043B\u0443\u0447\u0438\u0442\u0435 \u0431\u043E\u043D\u0443\u0441 \u0434\u043B\u044F \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043D\u0438\u044F Solitaire.")
                        .append("\n\n\u0412 \u043B\u044E\u0431\u043E\u0439 \u043C\u043E\u043C\u0435\u043D\u0442 \u0438\u0433\u0440\u044B \u0432\u044B \u043C\u043E\u0436\u0435\u0442\u0435 \u0437\u0430\u0439\u0442\u0438 \u0432 \u0433\u0430\u043B\u0435\u0440\u0435\u044E, \u0447\u0442\u043E\u0431\u044B \u043F\u043E\u043A\u0443\u043F\u0430\u0442\u044C \u043D\u043E\u0432\u044B\u0435 \u043F\u043E\u0437\u044B \u0441 \u0432\u0430\u0448\u0435\u0439 \u043A\u0440\u0435\u0434\u0438\u0442\u044B, \u0438\u043B\u0438 \u043F\u0440\u043E\u0441\u043C\u0430\u0442\u0440\u0438\u0432\u0430\u0442\u044C \u0438\u0437\u043E\u0431\u0440\u0430\u0436\u0435\u043D\u0438\u044F, \u043A\u043E\u0442\u043E\u0440\u044B\u0435 \u0443\u0436\u0435 \u043A\u0443\u043F\u0438\u043B.")
                        .toString();
                        break;

                    case 0:
                        text="\u0418\u0433\u0440\u0443 \u043F\u0435\u0440\u0435\u0432\u0435\u043B \u0418\u0432\u0430\u043D X-SolitaireTM is a sexy version of the classic card game. The objective is to win as many credits as possible, in order to buy sexy pictures of beautiful girls. Each game in the X-SolitaireTM series includes six saucy photos from one particular model, and you can always download and install X-SolitaireTM with new girls.\n\nWe hope that you enjoy X-SolitaireTM! Many hot models are waiting for you!\n\ncardgames.example";
                        break;

                    case 2:
                        text="\u0412\u0441\u0435 \u0441\u0435\u043A\u0441\u0443\u0430\u043B\u044C\u043D\u044B\u0439 \u043F\u043E\u0437\u044B \u043C\u043E\u0434\u0435\u043B\u0438 \u0434\u043E\u0441\u0442\u0443\u043F\u043D\u044B \u0432 \u0433\u0430\u043B\u0435\u0440\u0435\u0435. "
                        +"\u0415\u0441\u043B\u0438 \u0443 \u0432\u0430\u0441 \u0435\u0441\u0442\u044C \u0434\u043E\u0441\u0442\u0430\u0442\u043E\u0447\u043D\u043E \u043A\u0440\u0435\u0434\u0438\u0442\u043E\u0432, "
                        +"\u0432\u044B \u043C\u043E\u0436\u0435\u0442\u0435 \u043A\u0443\u043F\u0438\u0442\u044C \u043F\u0440\u0435\u0434\u0441\u0442\u0430\u0432\u043B\u044F\u044E\u0442 \u0432 \u0433\u0430\u043B\u0435\u0440\u0435\u044E \u0438 \u043F\u0440\u043E\u0441\u043C\u043E\u0442\u0440\u0435\u0442\u044C \u0435\u0433\u043E \u0432 \u043F\u043E\u043B"
                        +"\u043D\u043E\u044D\u043A\u0440\u0430\u043D\u043D\u043E\u043C \u0440\u0435\u0436\u0438\u043C\u0435. \u0412\u0441\u0435 \u043F\u043E\u0437\u044B \u043F\u043E\u043A\u0443\u043F\u043A\u0438 \u0441\u043E\u0445\u0440\u0430\u043D\u044F\u044E\u0442\u0441\u044F \u0438 \u0432\u044B "
                        +"\u043C\u043E\u0436\u0435\u0442\u0435 \u0432\u0438\u0434\u0435\u0442\u044C \u0438\u0445 \u0432 \u043B\u044E\u0431\u043E\u0435 \u0432\u0440\u0435\u043C\u044F \u0438 \u043F\u043E\u043A\u0430\u0437\u0430\u0442\u044C \u0438\u0445"
                        +" \u0441\u0432\u043E\u0438\u043C \u0434\u0440\u0443\u0437\u044C\u044F\u043C.\n\n\u0412\u0441\u044F \u0438\u043D\u0444\u043E\u0440\u043C\u0430\u0446\u0438\u044F \u043E "
                        +"\u0442\u0435\u043A\u0443\u0449\u0435\u043C \u0441\u043E\u0441\u0442\u043E\u044F\u043D\u0438\u0438 \u0438\u0433\u0440\u044B \u0441\u043E\u0445\u0440\u0430\u043D\u044F\u044E\u0442\u0441\u044F \u043F\u0440\u0438 \u0432\u044B\u0445\u043E\u0434\u0435. "
                        +"\u0412\u044B \u0432\u0441\u0435\u0433\u0434\u0430 \u043C\u043E\u0436\u0435\u0442\u0435 \u043F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C \u0432\u043E\u0441\u043F\u0440\u043E\u0438\u0437\u0432\u0435"
                        +"\u0434\u0435\u043D\u0438\u0435 \u0441 \u0442\u043E\u0433\u043E \u0436\u0435 \u043C\u0435\u0441\u0442\u0430, \u0447\u0442\u043E \u0432\u044B \u043E\u0441\u0442\u0430\u0432\u0438\u043B\u0438 "
                        +"\u0432 \u0432\u0430\u0448\u0435\u0439 \u043F\u043E\u0441\u043B\u0435\u0434\u043D\u0435\u0439 \u0441\u0435\u0441\u0441\u0438\u0438.";

                        break;

                    case 3:
                        text=new StringBuffer()
                        .append("\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439\u0442\u0435 \u0434\u0436\u043E\u0439\u0441\u0442\u0438\u043A \u0438\u043B\u0438 "
                        +"\u0441\u043B\u0435\u0434\u0443\u044E\u0449\u0438\u0435 \u043A\u043B\u0430\u0432\u0438\u0448\u0438 \u0434\u043B\u044F \u043F\u0435\u0440\u0435\u043C\u0435\u0449\u0435\u043D\u0438\u044F \u043F\u043E X-Solitaire")
                        .append("TM:\n\n")
                        .append("4 - \u0432\u043B\u0435\u0432\u043E (\u043F\u0440\u0435\u0434\u044B\u0434\u0443\u0449\u0435\u0435 \u0444\u043E\u0442\u043E \u0432 \u0433\u0430\u043B\u0435\u0440\u0435\u0435)\n")
                        .append("6 - \u0432\u043F\u0440\u0430\u0432\u043E (\u0421\u043B\u0435\u0434\u0443\u044E\u0449\u0438\u0439 \u0438\u0437\u043E\u0431\u0440\u0430\u0436\u0435\u043D\u0438\u0439 \u0432 \u0433\u0430\u043B\u0435\u0440\u0435\u0435)\n")
                        .append("2 - \u0434\u043E\n")
                        .append("8 - \u0412\u043D\u0438\u0437\n")
                        .append("5 \u0438\u043B\u0438 \u043B\u0435\u0432\u0430\u044F \u0441\u043E\u0444\u0442-\u043A\u043B\u0430\u0432\u0438\u0448\u0430 -- \u0412\u044B\u0431\u0435\u0440\u0438\u0442\u0435\n")
                        .append("\u041F\u0440\u0430\u0432\u0430\u044F \u0441\u043E\u0444\u0442-\u043A\u043B\u0430\u0432\u0438\u0448\u0430 - \u043C\u0435\u043D\u044E\n")
                        .append("1 - \u041F\u0440\u044F\u043C\u0430\u044F \u043A\u0430\u043F\u043B\u044F \u0432 \u0441\u043E\u043E\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0438\u0438 \u0441\u0442\u0435\u043A\n")
                        .append("3 - \u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C\n")
                        .append("7 - \u0440\u0435\u0448\u0438\u0442\u044C \u043F\u0430\u0441\u044C\u044F\u043D\u0441, \u0435\u0441\u043B\u0438 \u0432\u0441\u0435 \u043A\u0430\u0440\u0442\u044B \u043F\u043E\u043A\u0430\u0437\u0430\u043B\u0438 \n")
                        .append("* - \u0413\u0430\u043B\u0435\u0440\u0435\u044F #\n")
                        .append("- \u043D\u0435\u043C\u0435\u0434\u043B\u0435\u043D\u043D\u043E\u043C\u0443 \u0432\u044B\u0445\u043E\u0434\u0443 \u0438\u0433\u0440\u044B\n")
                        .append("0 - Mute\n\n")
                        .append("\u0412\u043E\u0437\u044C\u043C\u0438\u0442\u0435 \u043E\u0434\u043D\u0443 \u043A\u0430\u0440\u0442\u0443:\n")
                        .append("\u0427\u0442\u043E\u0431\u044B \u0437\u0430\u0431\u0440\u0430\u0442\u044C \u043E\u0434\u043D\u0443 \u043A\u0430\u0440\u0442\u0443 \u0438\u0437 \u043A\u043E\u043B\u043E\u0434\u044B \u0438\u043B\u0438 \u0438\u0437 \u0441\u0442\u0440\u043E\u043A\u0438 \u0441\u0442\u0435\u043A, "
                        +"\u043D\u0430\u0436\u043C\u0438\u0442\u0435 \"\u0412\u044B\u0431\u043E\u0440\" ( \"5\" \u0438\u043B\u0438 \"\u043B\u0435\u0432\u0443\u044E \u0441\u043E\u0444\u0442-\u043A\u043B\u0430\u0432\u0438\u0448\u0443\"). ")
                        .append("\u0415\u0441\u043B\u0438 \u0438\u043C\u0435\u0435\u0442\u0441\u044F \u0431\u043E\u043B\u0435\u0435 \u043E\u0434\u043D\u043E\u0439 \u043A\u0430\u0440\u0442\u044B \u043F\u043E\u043A\u0430\u0437\u0430\u043B\u0438 \u0432 \u0441\u0442\u0435\u043A \u0441\u0442\u0440\u043E\u043A\u0438, ")
                        .append("\u043D\u0430\u0436\u043C\u0438\u0442\u0435 \u043A\u043D\u043E\u043F\u043A\u0443 \"\u0412\u044B\u0431\u0440\u0430\u0442\u044C\" \u0432 \u0434\u0432\u0430 \u0440\u0430\u0437\u0430. \u0427\u0442\u043E\u0431\u044B \u043F\u043E\u043C\u0435\u0441\u0442\u0438\u0442\u044C \u043A\u0430\u0440\u0442\u0443 \u043D\u0430 \u043F\u0440\u0435\u0441\u0441-Suit Stack \"1\".\n\n")
                        .append("\u0412\u043E\u0437\u044C\u043C\u0438\u0442\u0435 \u043D\u0435\u0441\u043A\u043E\u043B\u044C\u043A\u043E \u043A\u0430\u0440\u0442:\n")
                        .append("\u043F\u043E\u0434\u043E\u0431\u0440\u0430\u0442\u044C \u0432\u044B\u0431\u043E\u0440 \u043F\u043E\u043A\u0430\u0437\u0430\u043B \u043A\u0430\u0440\u0442\u044B \u0438\u0437 \u043F\u0440\u0435\u0441\u0441-Row Stack \"\u0412\u044B\u0431\u043E\u0440\" -> ")
                        .append("\"\u0432\u0432\u0435\u0440\u0445\" -> \"\u0412\u044B\u0431\u043E\u0440\" ( \" 5 \"\u0438\u043B\u0438\" \u043B\u0435\u0432\u0443\u044E \u0441\u043E\u0444\u0442-\u043A\u043B\u0430\u0432\u0438\u0448\u0443 \"->\" 2 \"->\" 5 \"\u0438\u043B\u0438\" \u043B\u0435\u0432\u0443\u044E \u0441\u043E\u0444\u0442-\u043A\u043B\u0430\u0432\u0438\u0448\u0443 \").\n\n")
                        .append("Drop \u043A\u0430\u0440\u0442 (\u044B):\n")
                        .append("\u0414\u043B\u044F \u043E\u0442\u043A\u043B\u044E\u0447\u0435\u043D\u0438\u044F / \u043C\u0435\u0441\u0442\u043E \u043A\u0430\u0440\u0442 (\u044B) \u043D\u0430\u0436\u043C\u0438\u0442\u0435 ")
                        .append("\u043A\u043D\u043E\u043F\u043A\u0443 \"\u0412\u044B\u0431\u043E\u0440\" ( \"5 \"\u0438\u043B\u0438\" \u043B\u0435\u0432\u0443\u044E \u0441\u043E\u0444\u0442-\u043A\u043B\u0430\u0432\u0438\u0448\u0443 \").\n")
                        .append("\u0427\u0442\u043E\u0431\u044B \u043F\u0435\u0440\u0435\u043C\u0435\u0441\u0442\u0438\u0442\u044C \u0432\u0441\u0435 \u043A\u0430\u0440\u0442\u044B \u0432 \u043A\u043E\u0441\u0442\u044E\u043C\u0435 \u0441\u0442\u0435\u043A\u0430, \u0435\u0441\u043B\u0438 \u043D\u0435\u0442 \u043A\u0430\u0440\u0442 \u0432 \u043A\u043E\u043B\u043E\u0434\u0435, \u0438 \u0432\u0441\u0435 \u043A\u0430\u0440\u0442\u044B \u043F\u043E\u043A\u0430\u0437\u0430\u043B\u0438 \u0432 \u0441\u0442\u0440\u043E\u043A\u0435 ")
                        .append("\u0441\u0442\u0435\u043A\u043E\u0432, \u043D\u0430\u0436\u043C\u0438\u0442\u0435 \u043A\u043D\u043E\u043F\u043A\u0443\" 7 \".\n\n")
                        .append("\u041F\u0435\u0440\u0435\u0432\u0435\u0440\u043D\u0438\u0442\u0435 \u043A\u0430\u0440\u0442: \n")
                        .append(" \u043F\u0435\u0440\u0435\u0432\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u043A\u0430\u0440\u0442\u044B \u0438\u0437 \u043A\u043E\u043B\u043E\u0434\u044B \u0432 \u0432\u0435\u0440\u0445\u043D\u0435\u043C \u043B\u0435\u0432\u043E\u043C \u0443\u0433\u043B\u0443 ")
                        .append("\u0438\u0433\u0440\u0430\u043B \u043E\u0431\u043B\u0430\u0441\u0442\u0438 \u043F\u0440\u0435\u0441\u0441\u044B \"\u0412\u044B\u0431\u043E\u0440\" ( \"5\" \u0438\u043B\u0438 \"\u043B\u0435\u0432\u0443\u044E \u0441\u043E\u0444\u0442-\u043A\u043B\u0430\u0432\u0438\u0448\u0443\").\n")
                        .append("\u043F\u0435\u0440\u0435\u0432\u0435\u0440\u043D\u0443\u0442\u044C \u043D\u0435\u0440\u0430\u0441\u043A\u0440\u044B\u0442\u044B\u0445 \u043A\u0430\u0440\u0442 \u0432 \u043F\u0440\u0435\u0441\u0441-Row \u0442\u0440\u0443\u0431\u044B \"\u0412\u044B\u0431\u043E\u0440\" ( \"5\" \u0438\u043B\u0438 \"\u041B\u0435\u0432\u0430\u044F Key \").")
                        .toString();
                        break;
                }

                if(n>=0)
                {
                    // The text form takes its title from the help list entry currently selected.
                    // This needs the list in slot 2, which exists because items 0 to 3 are chosen
                    // from it.
                    screens[3+n]=new Form(((List)screens[2]).getString(((List)screens[2]).getSelectedIndex()));
                    ((Form)screens[3+n]).append(text);
                }

                (screen=screens[3+n]).addCommand(backCommand);
            }

            // Only the help list gets a watcher thread to restore its selection. Text forms are
            // shown as they are.
            if(n<0) {currentScreen=screen; savedSelection=((List)screen).getSelectedIndex(); new Thread(this).start();}
            screen.setCommandListener(this);
            MainCanvas.instance.show(screen);
        }

        catch(Throwable e) {quitOnError();}
    }

    /**
     * Sets flags for exit, Yes, Back and list selection, then acts on them in order: start or
     * resume a game, else open options, then open the gallery. The action field carries the
     * context between a dialog and its answer.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        boolean resume=false;
        boolean newGame=false;
        boolean showGallery=false;
        boolean showOptions=false;

        if(command==exitCommand) quitOnError();

        if(command==yesCommand)
        {
            switch(action)
            {
                // 257 is action 1 (new game from the menu) with the dialog bit, that is dialog 8.
                // 260 is action 4 (options) with the dialog bit, that is dialog 9.
                case 257:
                    newGame=true; break;
                case 260:
                    // levelIndex packs the type in bit 1 and the difficulty in bit 0. Type 1 with
                    // difficulty 1 gives 3, and the options form decodes it with >>1 and &1.
                    SolitaireScreen.levelIndex=(patienceType.getSelectedIndex()<<1)+difficultyChoice.getSelectedIndex();
                    // optionsConfirmed stops further change watching. showOptions reopens the form
                    // from the new levelIndex.
                    SolitaireScreen.gameWon=true; optionsConfirmed=true; showOptions=true;
                    break;
            }

            // This clears only the dialog bit. For example, 260 becomes 4, and
            // Back from the options then commits them.
            action&=~0x100;
        }

        else if(command==backCommand)
        {
            // Action 3 is statistics and 257 is declining dialog 8; both return to the menu.
            // Action 4 commits the options form to the static settings before returning.
            switch(action)
            {
                case 3:
                case 257:
                    showMainMenu(); break;
                case 4:
                    volume=volumeGauge.getValue();
                    musicOn=musicChoice.getSelectedIndex()==0;
                    sfxOn=sfxChoice.getSelectedIndex()==0;
                    hintsEnabled=hintsChoice.getSelectedIndex()==0;
                    SolitaireScreen.levelIndex=(patienceType.getSelectedIndex()<<1)+difficultyChoice.getSelectedIndex();
                    showMainMenu(); break;
                case 5:
                    // Back from a help text form returns to the help list; Back from the list
                    // itself goes to the main menu.
                    if(!displayable.equals(screens[2])) showHelp(-1);
                    else showMainMenu(); break;
                // Back from dialog 9 reopens the options with the controls reset from levelIndex.
                // This discards the unconfirmed change and starts a new watch thread.
                case 260:
                    showOptions=true;
            }

            action&=~0x100;
        }

        else if(command==List.SELECT_COMMAND)
        {
            if(displayable==screens[0])
            {
                // Example: with menuOffset 1 and no link entry, the last entry is index 5. That
                // gives 6, which the shift raises to 7, so dialScreen.start(1) runs. With
                // dataValid true, the same index stays 6 and triggers the link-on-exit path.
                action=menuOffset+((List)displayable).getSelectedIndex();
                if(action>5&&!dataValid)action++;

                switch(action)
                {
                    case 0:
                        // When SolitaireScreen.gameWon is set, continuing goes through
                        // showScreen(0), which calls setup(true). Otherwise the existing board is
                        // shown unchanged.
                        if(SolitaireScreen.gameWon) resume=true;
                        else solitaire.show(); break;

                    case 1:
                        // With a game present, confirmation dialog 8 is required. On the first
                        // game the game starts directly and the menu switches to continue mode.
                        if(menuOffset==0)
                            showDialog(8,"\u041D\u043E\u0432\u0430\u044F \u0438\u0433\u0440\u0430",
                            "\u0412\u0430\u0448\u0430 \u0413\u0430\u043B\u0435\u0440\u0435\u044F \u0444\u043E\u0442\u043E\u0433\u0440\u0430\u0444\u0438\u0439 \u0438 \u0432\u044B\u0438\u0433\u0440\u044B\u0448\u0438 "
                            +"\u0431\u0443\u0434\u0443\u0442 \u0443\u0442\u0435\u0440\u044F\u043D\u044B. \u0412\u044B \u0443\u0432\u0435\u0440\u0435\u043D\u044B, \u0447\u0442\u043E \u0432\u044B \u0445\u043E\u0442\u0438\u0442\u0435 "
                            +"\u043D\u0430\u0447\u0430\u0442\u044C \u043D\u043E\u0432\u0443\u044E \u0438\u0433\u0440\u0443?");

                        else {showContinue=true; newGame=true; menuOffset=0;} break;

                    // On a first game, when menuOffset is above 0, this starts a fresh game and
                    // enables the extra first entry. Otherwise it redraws the board of the game in play.
                    // Both paths then call openGallery.
                    case 2:
                        if(menuOffset>0) {showContinue=true; newGame=true; menuOffset=0;}
                        else {solitaire.setup(false); solitaire.show();}
                        showGallery=true; break;

                    case 3: showStats(); break;
                    case 4: showOptions=true; break;
                    case 5: showHelp(-1); break;
                    // Sets the flag that quitOnError checks, so linkUrl is opened as the app
                    // exits.
                    case 6: openLinkOnExit=true; quitOnError(); break;
                    case 7: dialScreen.start(1); break;
                }
            }

            else if(displayable==screens[2])
            {
                showHelp(((List)screens[2]).getSelectedIndex());
            }
        }

        if(resume||newGame)
        {
            // Only a new game resets the game state. Both paths then set up and show the board
            // through state 0, and clear the action.
            if(newGame) SolitaireScreen.resetGame();
            showScreen(0);
            action=0;
        }

        else if(showOptions)
        {
            Form form;
            // The form is built once, with the controls appended in a fixed order: type,
            // difficulty, music, effects, volume, hints.
            if((form=(Form)screens[1])==null)
            {
                screens[1]=new Form("\u041E\u043F\u0446\u0438\u0438");
                form=(Form)screens[1];
                volumeGauge=new Gauge("\u0413\u0440\u043E\u043C\u043A\u043E\u0441\u0442\u044C \u0417\u0432\u0443\u043A\u0443:",true,10,volume);
                patienceType=new ChoiceGroup("\u0422\u0438\u043F \u041F\u0430\u0441\u044F\u043D\u0441\u043E\u0432:",Choice.EXCLUSIVE,new String[]
                {
                    "\u0421\u0442\u0430\u043D\u0434\u0430\u0440\u0442\u043D\u044B\u0439", "Vegas"
                },null);
                difficultyChoice=new ChoiceGroup("\u0421\u043B\u043E\u0436\u043D\u043E\u0441\u0442\u044C:",Choice.EXCLUSIVE,new String[]
                {
                    "\u0422\u044F\u043D\u0443\u0442\u044C 1 \u043A\u0430\u0440\u0442\u0443", "\u0422\u044F\u043D\u0443\u0442\u044C 3 \u043A\u0430\u0440\u0442\u0438"
                },null);
                musicChoice=new ChoiceGroup("\u041C\u0443\u0437\u044B\u043A\u0430:",Choice.EXCLUSIVE,onOff,null);
                sfxChoice=new ChoiceGroup("SFx:",Choice.EXCLUSIVE,onOff,null);
                hintsChoice=new ChoiceGroup("\u041F\u043E\u0434\u0441\u043A\u0430\u0437\u043A\u0438:",Choice.EXCLUSIVE,onOff,null);
                form.append(patienceType);
                form.append(difficultyChoice);
                form.append(musicChoice);
                form.append(sfxChoice);
                form.append(volumeGauge);
                form.append(hintsChoice);
                form.addCommand(backCommand);
            }

            // The controls are reloaded from the current settings on every opening. savedSelection
            // gets the type index so the watcher can restore it. The music is stopped while the
            // form is open.
            patienceType.setSelectedIndex(savedSelection=SolitaireScreen.levelIndex>>1,true);
            difficultyChoice.setSelectedIndex(SolitaireScreen.levelIndex&1,true);
            musicChoice.setSelectedIndex(musicOn ? 0 : 1,true);
            sfxChoice.setSelectedIndex(sfxOn ? 0 : 1,true);
            hintsChoice.setSelectedIndex(hintsEnabled ? 0 : 1,true);
            currentScreen=form;
            form.setCommandListener(this);
            new Thread(this).start();
            MainCanvas.instance.show(form);
            stopMusic();
        }

        if(showGallery)
        {
            solitaire.openGallery();
        }
    }

    /**
     * Adds the dialog bit to the current action. Each slot's form is built once with the title and
     * text of its first call, and later calls reuse it unchanged.
     */
    private void showDialog(int index, String title, String text)
    {
        action|=0x100;
        Form form;
        if((form=(Form)screens[index])==null)
        {
            screens[index]=new Form(title);
            (form=(Form)screens[index]).append(text);
            form.addCommand(yesCommand);
            form.addCommand(backCommand);
        }

        form.setCommandListener(this);
        MainCanvas.instance.show(form);
    }

    /**
     * Each of the ten entries is a short length followed by MIDI bytes. The bytes are consumed
     * even if creating the player fails, so the stream stays aligned; the failed slot is left
     * null. Progress advances once per track.
     */
    public static final void loadMusic(DataInputStream stream) throws Exception
    {
        players=new Player[10];
        volumeControls=new VolumeControl[10];
        int k=-1;

        while(++k<10)
        {
            byte[] data;
            stream.readFully(data=new byte[stream.readShort()]);

            try
            {
                players[k]=Manager.createPlayer(new ByteArrayInputStream(data),"audio/midi");
                players[k].realize();
                volumeControls[k]=(VolumeControl)players[k].getControl("VolumeControl");
            }

            catch(Exception e){}

            SafeDialScreen.advanceProgress();
        }
    }

    /**
     * n at or above 10 stops playback. Track 9 loops and depends on musicOn; every other track
     * depends on sfxOn. Tracks 9 and 6 are not restarted when already current, but any other track
     * restarts. With volume 0 the player is prefetched but not started. Exceptions are ignored,
     * including a null player slot.
     */
    public static final void playTrack(int n)
    {
        if(n<10)
        {
            try
            {
                if(currentTrack!=n||(n!=9&&n!=6))
                {
                    if(currentPlayer!=null) currentPlayer.stop();
                    boolean loop;

                    if((loop=n==9) ? musicOn : sfxOn)
                    {
                        currentPlayer=players[currentTrack=n];
                        currentPlayer.prefetch();
                        if(volume!=0)
                        {
                            volumeControls[n].setLevel(volume*99/10);
                            if(loop) currentPlayer.setLoopCount(-1);
                            currentPlayer.start();
                        }
                    }
                }
            }

            catch(Exception e){}
        }

        else stopMusic();
    }

    /**
     * Every non-null player is closed and every volume control is dropped. The arrays themselves
     * remain.
     */
    public static final void releaseAudio()
    {
        stopMusic();

        if(players!=null)
        {
            int k=-1;
            while(++k<10)
            {
                if(players[k]!=null) players[k].close();
                volumeControls[k]=null;
            }
        }
    }

    /**
     * Clears currentPlayer and currentTrack only when a player was current. A failure in stop is
     * ignored.
     */
    public static final void stopMusic()
    {
        try
        {
            if(currentPlayer!=null) {currentPlayer.stop(); currentPlayer=null; currentTrack=-1;}
        }

        catch(Exception e){}
    }

    /**
     * Both flags are set to the inverse of "either is on". Music on with effects off gives both
     * off; both off gives both on.
     */
    public static final void toggleSound()
    {
        stopMusic();
        sfxOn=musicOn=!(sfxOn|musicOn);
    }

    /**
     * Limits drawing to a fixed 128 by 160 area at the origin.
     */
    public static final void clipScreen(Graphics graphics)
    {
        graphics.setClip(0,0,128,160);
    }
}
