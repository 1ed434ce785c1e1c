import javax.microedition.lcdui.Graphics;

public abstract class CanvasView {

	public int originX = 0, originY = 0;
	public int delay;
	public Graphics canvasGraphics; // set by the canvas while painting. Set to null on destroy().

	/**
	 * A 45 ms tick gives about 22 frames a second.
	 */
	public CanvasView() {
		delay = 45;
	}
	
	/**
	 * MainCanvas.instance is null after destroy().
	 */
	public final void show() {
		MainCanvas.instance.showView(this, delay);
	}
	
	public void onHide() {		
	}

	public void onShow() {		
	}
	
	public void onKey(int k, int code) {		
	}

	public void onRelease(int k, int code) {		
	}

	public abstract void drawFrame();
	
}
