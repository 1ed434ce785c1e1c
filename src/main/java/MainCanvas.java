/*
 * MainCanvas drives frame painting for the current CanvasView. A Timer task fires every tickDelay
 * ms and pauses or resumes App depending on whether the display is shown. It then requests a
 * repaint unless a paint is already running. paint() delivers at most one buffered key press and
 * one release per frame, runs view transitions through redrawIfNeeded, then calls drawFrame.
 * paintState coordinates the timer thread with paint: 1 means requested, 2 means painting, 3 means
 * idle.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;

public final class MainCanvas extends Canvas {
	
	private static final int WIDTH = 128;
	private static final int HEIGHT = 160;
	
	private Timer timer;
	private TimerTask timerTask;
	private boolean keyPending;
	private boolean releasePending;
	private int pressedKey;
	private int releasedKey;
	/**
	 * paint does nothing unless this is 1, so repaints not requested through the timer or paint
	 * itself are ignored.
	 */
	public static int paintState = 3;
	private int tickDelay;
	private boolean timerActive = false;
	
	private Display display;	
	public static MainCanvas instance;
	private CanvasView view;
	private Screen screen;
	private CanvasView previousView;
	private boolean needsRedraw = false;
	private boolean clearBackground = false;
	/**
	 * Set when a tick arrives during paint, so paint issues one more repaint at its end instead of
	 * dropping that frame.
	 */
	private boolean repaintRequested = false;
	
	public static boolean shuttingDown = false;
	
	public MainCanvas (Display d) {
		// Full-screen mode is only requested when the profiles property mentions MIDP-2.0.
		String s = System.getProperty("microedition.profiles");
		if (s != null) {
			if (s.indexOf("MIDP-2.0") >= 0)
				setFullScreenMode(true);
		}
		instance = this;
		display = d;
	}
	
	public final void destroy() {
		if (view != null)
			view.canvasGraphics = null; // keep secure from drawing from timer while unloaded
		if (timer != null) {
			timer.cancel();
			timerTask.cancel();
			timerActive = false;
			timer = null;
			timerTask = null;
		}
		shuttingDown = true;
		instance = null;
	}

	public final void show(Screen s) {
		deactivateTimer();
		previousView = view;
		view = null;
		clearBackground = true;
		needsRedraw = true;
		if (screen != null)
			screen.setCommandListener(null);
		screen = s;
		display.setCurrent(s);

		tickDelay = 45; // 22.2 fps
		// The timer is created once and reused, so its period stays at the tickDelay of that first
		// call; later calls only toggle timerActive.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(timerTask = new TimerTask() { public final void run() {
			if (App.resourcesLoaded) {
				// App.paused guards both branches, so pauseApp and startApp each run once per
				// visibility change.
				if (display.getCurrent() == null || !display.getCurrent().isShown()) {
					if (!App.paused && timerActive) {
						App.instance.pauseApp();
					}
				} else if (App.paused) {
					App.instance.startApp();
				}
				if (timerActive && view != null && !shuttingDown) {
					// A tick landing mid-paint is flagged rather than queued.
					repaintRequested = (paintState == 2);
					if (!repaintRequested) {
						paintState = 1;
						repaint(0, 0, WIDTH, HEIGHT);
					}
				}
			}
		}}, tickDelay, tickDelay); }				
		timerActive = true;
	}

	public final void showView(CanvasView v, int ts) {		
		// Showing the current view again returns early, so onShow is not rerun.
		if (view == v)
			return;
		deactivateTimer();
		previousView = view;
		view = v;
		clearBackground = false;
		releasePending = false; keyPending = false;
		needsRedraw = true;
		if (view == null || display.getCurrent() == null || !display.getCurrent().equals(this)) {
			if (screen != null) {
				screen.setCommandListener(null);
				screen = null;
			}
			display.setCurrent(this);
		}
		tickDelay = ts;
		// With ts of zero or less, timerActive stays false, so no timer-driven frames are
		// requested.
		if (ts > 0) { 
			if (timer == null) { timer = new Timer(); timer.schedule(timerTask = new TimerTask(){ public final void run() {
			if (App.resourcesLoaded) {
				if (display.getCurrent() == null || !display.getCurrent().isShown()) {
					if (!App.paused && timerActive) {
						App.instance.pauseApp();
					}
				} else if (App.paused) {
					App.instance.startApp();
				}
				if (timerActive && view != null && !shuttingDown) {
					repaintRequested = (paintState == 2);
					if (!repaintRequested) {
						paintState = 1;
						repaint(0, 0, WIDTH, HEIGHT);
					}
				}
			}
		}}, tickDelay, tickDelay); }				
		timerActive = true;

		}
	}

	private void deactivateTimer() {
		if (timerActive)
			timerActive = false;
	}
	
	public final void paint(Graphics g) { try {
		if (paintState != 1 || shuttingDown)
			return;
		// The stored code is rewritten from -7 to -11 before onKey and mapKey see it.
		if (pressedKey == -7)
			pressedKey = -11;
		paintState = 2;
		App.clipScreen(g);
		if (view != null) {
			view.canvasGraphics = g;
			// Keys are held back while a transition is pending, and the transition then discards
			// them. onKey may switch views, so graphics are reassigned to whatever view is
			// current.
			if (!needsRedraw && keyPending) {
				view.onKey(pressedKey, mapKey(pressedKey));
				if (view != null)
					view.canvasGraphics = g;
			}
		}
		// Runs a transition that onKey triggered before drawFrame draws.
		redrawIfNeeded(g);
		if (view != null) {
			view.drawFrame();
			if (!needsRedraw && releasePending) {
				view.onRelease(releasedKey, mapKey(releasedKey));
				releasePending = false;
			}
		}		
		// Catches a transition that drawFrame or onRelease triggered.
		redrawIfNeeded(g);
		keyPending = false;
		paintState = 3;
		if (App.resourcesLoaded && repaintRequested) { // the timer asked for a frame while this one was painting
			Thread.yield();
			repaintRequested = false;
			paintState = 1;
			repaint(0, 0, WIDTH, HEIGHT);
		}
	} catch (Throwable e) {
		// Any throwable during painting quits the application.
		App.quitOnError();
	}}
	
	private void redrawIfNeeded(Graphics g) {
		if (needsRedraw) {
			if (previousView != null) {
				previousView.onHide();
				previousView = null;
			}
			if (clearBackground) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, WIDTH, HEIGHT);
			}
			if (view != null) {
				view.canvasGraphics = g;
				view.onShow();
			}
			releasePending = false; keyPending = false;
			needsRedraw = false;			
		}
	}
	
	public final void keyPressed(int keyCode) { if (!shuttingDown) {
		if (keyCode == KEY_POUND) { // # emergency exit :)
			// Setting shuttingDown stops painting and the timer's repaints, and makes later key
			// presses ignored.
			shuttingDown = true;
			App.releaseAudio();
			return;
		}
		if (!App.resourcesLoaded)
			return;
		
		if (keyCode == KEY_NUM0) { // 0 for sound toggle
			App.toggleSound();
			return;
		}
		
		// Only the first press between frames is kept; further presses are dropped until paint
		// clears keyPending.
		if (!keyPending) {
			pressedKey = keyCode;
			keyPending = true;
		}
	}}

	public final void keyReleased(int keyCode) {
		if (!releasePending && App.resourcesLoaded) {
			releasedKey = keyCode;
			releasePending = true;
		}
	}

	// maps a key code to a game action
	private final int mapKey(int k) {
		// Keypad 2/4/6/8 become directions, 5 and -6 become FIRE, other digits, star and pound
		// become 0. Any other code goes through getGameAction, and becomes 0 if that throws.
		switch (k) {
			case -6: case KEY_NUM5:
				k = FIRE;
			break;
			case KEY_POUND: case KEY_STAR: case KEY_NUM0:
			case KEY_NUM1: case KEY_NUM3: case KEY_NUM7: case KEY_NUM9:
				k = 0;
			break;
			case KEY_NUM2:
				k = UP;
			break;
			case KEY_NUM4:
				k = LEFT;
				break;
			case KEY_NUM6:
				k = RIGHT;
			break;
			case KEY_NUM8:
				k = DOWN;
			break;
			default:
			try {
				k = getGameAction(k);
			} catch (Exception e) {
				k = 0;
			}
		}
		return k;
	}
	
	
}
