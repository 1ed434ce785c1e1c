/*
 * Stand-in for the phone's display, for MicroEmulator 2.0.4 (picked by --device phone/device.xml).
 * MicroEmulator's own display Graphics writes drawRGB's pixels straight into the screen image,
 * past the clip and the translation and without blending. This device is MicroEmulator's default
 * device in all else, but hands the MIDlet a Graphics whose drawRGB draws as MIDP says: clipped,
 * translated and alpha-blended, as an RGB image drawn with drawImage.
 */
package phone;

import java.awt.Graphics2D;
import java.awt.Shape;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class PhoneDevice extends J2SEDevice {

    private DeviceDisplay display;

    /** Made when first asked: MicroEmulator sets the emulator context after creating the device. */
    public DeviceDisplay getDeviceDisplay() {
        if (display == null) display = new Display();
        return display;
    }

    static class Display extends J2SEDeviceDisplay {

        Display() {
            super(getEmulatorContext());
        }

        /** Paints the current screen as MicroEmulator does, through the Graphics below. */
        public void paintDisplayable(java.awt.Graphics g, int x, int y, int width, int height) {
            MIDletAccess midlet = MIDletBridge.getMIDletAccess();
            DisplayAccess access = midlet == null ? null : midlet.getDisplayAccess();
            Displayable current = access == null ? null : access.getCurrent();
            if (current == null) return;
            // A canvas as large as the display covers all of it; anything else its paintable part.
            Rectangle all = getDisplayRectangle();
            Rectangle at = current instanceof Canvas && current.getWidth() == all.width && current.getHeight() == all.height
                    ? new Rectangle() : getDisplayPaintable();
            Shape clip = g.getClip();
            java.awt.Font font = g.getFont();
            g.setColor(new java.awt.Color(getForegroundColor().getRGB()));
            g.translate(at.x, at.y);
            g.setClip(x, y, width, height);
            access.paint(new Graphics((Graphics2D) g, getDisplayImage()));
            g.translate(-at.x, -at.y);
            g.setClip(clip);
            g.setFont(font);
        }
    }

    static class Graphics extends J2SEDisplayGraphics {

        Graphics(Graphics2D g, MutableImage image) {
            super(g, image);
        }

        public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
            if (width <= 0 || height <= 0) return;
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; row++)
                System.arraycopy(rgb, offset + row * scanlength, pixels, row * width, width);
            drawImage(Image.createRGBImage(pixels, width, height, processAlpha), x, y, TOP | LEFT);
        }
    }
}
