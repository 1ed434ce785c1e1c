/*
 * Runs two modes on a 128x160 canvas: a scripted loading sequence and a gallery panel. The loading
 * sequence fades frames in from white, holds them and fades them back out. The gallery panel
 * slides over the table with a wheel of six or seven entries and opens a picture view for an entry
 * that is chosen or bought. start enters loading, and drawFrame steps through a table of four-int
 * instructions until the table runs out or a key is pressed, then asks App for the main menu.
 * Outside loading, keys go to handleKeyAction for the wheel or drive the picture phases held in
 * originY, with originX as a frame counter. load must run first, since it fills the static images
 * and byte arrays that every draw path reads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The intro loading sequence and the picture selection screen.
 */
public final class SafeDialScreen extends CanvasView {
    /**
     * Set by the constructor; each new instance replaces it.
     */
    public static SafeDialScreen instance;

    private boolean pictureShown = false; // true when the picture (not table) is displayed
    private boolean loading = false; // true while the loading sequence runs
    private boolean ready; // if the cursor should be drawn this frame
    public static byte[][] frameData = new byte[4][];  // animation frame image data
    private int[][] fadeColors = new int[8][]; // white overlay rows, one per fade level
    private static Image buttonImage;
    private boolean skipRequested;                 // load is allowed to stop early if requested
    /**
     * step indexes the current four-int group in loadSteps, starting at -1 and pre-incremented;
     * loadFrames is that group's sparkle frame count, where 0 means no sparkles.
     */
    private int step, loadFrames;
    private static Image loadImage;
    private long loadStart;
    /**
     * Fade counter for loading: 15 after a frame is built, down to 8 while fading in, 8 while
     * holding, then down to 0, which builds the next step.
     */
    private int phase;
    public static int loadDelay;

    /**
     * Each row is a load script picked by originY. Every four ints form one step: frameData index,
     * hold delay in ms, sparkle frame count and background colour. Row 0 has three steps, row 1
     * two and row 2 one.
     */
    private static final int[][] loadSteps = {
            {0, 0x1fffffff, 0, 0xffffff, 0, 2000, 0, 0x00ffffff, 1, 5000, 16, 0},
            {0, 2000, 0, 0xffffff, 2, 0x1fffffff, 0, 0xffffff},
            {3, 0x1fffffff, 16, 0}
    };

    /**
     * Load stage, written each frame: 0 just built, 3 fade-in done, 2 holding, 4 hold ended, 1
     * fading out.
     */
    public static int fadeState;
    public static int[] scratch = new int[80];
    /**
     * Offsets for markImages[i]: the x offset is at [i] and the y offset at [i+2].
     */
    private static final int[] offsets = { -31, 6, -27, 2};
    private static Image[] slotImages = new Image[3], markImages = new Image[2];
    private int symbolCount;
    /**
     * Vertical panel shift in px during the slide. It is reset to 0 each non-loading frame, so the
     * cursor appears only once the panel is in place.
     */
    private int slideOffset;
    private static Image labelStrip;
    private static Graphics labelGraphics;
    private static Image wheelImage;
    private static Graphics wheelGraphics;
    private static Image labelSheet;
    /**
     * menuState is 1 when the wheel has focus and 2 when the button does; pressCount counts frames
     * of the purchase animation.
     */
    private int menuState, pressCount;
    private static Image bgTop, bgBottom;
    private int selectedPicture;
    /**
     * Wheel scroll in px, 0 or negative; slot n lines up at -37*n.
     */
    private int wheelPos;
    private int wheelVelocity;
    /**
     * Frames a left or right key has been held, starting at 10. Release sets it to 0, which lets
     * the wheel snap.
     */
    private int flingTicks;
    private int slideProgress;
    private int slideDelta;
    private int spinDirection;
    private int savedSparkleFrame;
    private Image faceImage;
    private static int[] shadowPixels;
    private static Image faceBg, panelLeft, panelRight;
    private static byte[][] faceData = new byte[6][]; // image data for the 6 faces
    private boolean specialFace; // true when the seventh (special) entry is selected
    public static int loadProgress;

    public SafeDialScreen() {
        instance = this;
        // Builds eight 128x40 white overlays where level i has alpha i*255/7: level 0 is
        // transparent, level 3 has 109 and level 7 is opaque. One 40-row buffer drawn four times
        // covers 160 rows with 5120 ints instead of 20480.
        int i = 8;
        while (i >= 1) {
            fadeColors[--i] = new int[5120];
            int px = 5120;
            while (--px >= 0) {
                fadeColors[i][px] = 0xffffff | (((i * 255) / 7) << 24);
            }
        }
    }

    public final void onKey(int keyCode, int gameAction) {
        // A key during loading only flags a skip, and drawFrame ends the whole sequence on the
        // next frame.
        if (loading) {
            skipRequested = true;
            return;
        } else if (pictureShown) {
            // originY 1 is the picture at rest. In the opening (0) or closing (2) phase a key
            // jumps originX to 12, the last frame of that transition; in the switch phase 3 keys
            // are ignored.
            if (originY == 1) {
                if (keyCode == -6 || keyCode == -11 || gameAction == 8) {
                    fail();
                    return;
                } else if (!specialFace) {
                    boolean left = gameAction == 2;
                    if (left || gameAction == 5) {
                        spinDirection = left ? -1 : 1;
                        int first = selectedPicture;
                        // Adding 5 mod 6 steps back by one. The loop skips locked pictures and
                        // stops after a full turn, so nothing changes if no other picture is
                        // unlocked.
                        int step = left ? 5 : 1;
                        do {
                            selectedPicture = (selectedPicture + step) % 6;
                        } while (selectedPicture != first && (SolitaireScreen.bonusMask & (1 << selectedPicture)) == 0);
                        if (selectedPicture != first) {
                            originY = 3;
                            originX = 0;
                            return;
                        }
                    }
                }
            } else if (originY != 3) {
                originX = 12;
                return;
            }
        } else {
            handleKeyAction(keyCode, gameAction);
        }
    }

    public final void start(int index) {
        skipRequested = false;
        loading = true;
        loadDelay = -1;
        step = -1;
        phase = 0;
        originY = index;
        // Index 2 runs without super.show().
        if (index != 2) {
            super.show();
        }
    }

    public final void drawFrame() {
        if (loading) {
            if (skipRequested || phase == 0) {
                final int[] loadInstructions = loadSteps[originY];
                int i;
                // With four ints per step, step 2 reads from index 8. Once the row is used up, or
                // on a skip, the sequence ends at once, frees its buffers and hands over to the
                // main menu.
                if (skipRequested || (i = ++step << 2) >= loadInstructions.length) {
                    loading = false;
                    loadImage = null;
                    frameData[1] = null;
                    System.gc();
                    App.instance.showMainMenu();
                    return;
                }

                final int frameIdx = loadInstructions[i++];
                // The old frame is released before the next one is decoded, so both are not held
                // together.
                loadImage = null;
                System.gc();
                final Image img = Image.createImage(frameData[frameIdx], 0, frameData[frameIdx].length);
                loadDelay = loadInstructions[i++];
                loadStart = System.currentTimeMillis();
                loadFrames = loadInstructions[i++];

                final Graphics g;
                (g = (loadImage = Image.createImage(128, 160)).getGraphics()).setColor(loadInstructions[i]);
                g.fillRect(0, 0, 128, 160);

                g.drawImage(img, 64, 80, 3);
                System.gc();

                for (int k = 80; --k >= 0;) {
                    scratch[k] = 0x00000000;
                }
                fadeState = 0;
                phase = 15;
            }
            canvasGraphics.drawImage(loadImage, (128 - loadImage.getWidth()) >> 1, (160 - loadImage.getHeight()) >> 1, 0);

            int alpha = 0;
            // During fade-in, phase 14..8 gives alpha 6..0. At alpha 0, loadDelay grows by twice
            // the elapsed time, so the hold lasts the delay plus one more fade-in length; for
            // example, 2000 ms with a 300 ms fade-in holds 2300 ms.
            if (phase > 8) {
                alpha = --phase - 8;
                if ((alpha) == 0) {
                    loadDelay += ((int) (System.currentTimeMillis() - loadStart) << 1);
                    fadeState = 3;
                }
            } else if (phase < 8) {
                alpha = 8 - phase;
                --phase;
                fadeState = 1;
            } else if (loadStart + loadDelay - System.currentTimeMillis() < 0) {
                alpha = 8 - phase;
                --phase;
                fadeState = 4;
            } else {
                fadeState = 2;
            }
            if (alpha > 0) {
                int i = 0;
                do {                                                             // one 128x40 strip per drawRGB call
                    canvasGraphics.drawRGB(fadeColors[alpha], 0, 128, 0, i, 128, 40, true);
                    i += 40;
                } while (i < 160);
            }
            if (loadFrames > 0) {
                SolitaireScreen.drawSparkles(canvasGraphics, scratch, loadFrames, originY == 2, 0, 0, 128, 160);
            }
            if (App.resourcesLoaded) {
                App.playTrack(9);
            }
            return;
        } else {
            // drawScreen or render may set slideOffset and ready again during this frame.
            slideOffset = 0;
            ready = false;
            if (pictureShown) {
                render(canvasGraphics);
            } else {
                drawScreen(canvasGraphics);
                App.clipScreen(canvasGraphics);
                canvasGraphics.drawImage(buttonImage, 104, 149 + slideOffset, 0);
            }
            // The cursor goes on the wheel at 44,123 when the wheel has focus, otherwise on the
            // button at 103,148, which is also its place in picture view.
            if (ready && slideOffset == 0) {
                if (!pictureShown && menuState == 1) {
                    SolitaireScreen.drawSparkleIcon(canvasGraphics, 44, 123, 0);
                    return;
                }
                SolitaireScreen.drawSparkleIcon(canvasGraphics, 103, 148, 2);
            }
        }
    }

    /**
     * Reads the images and image data used by this screen.
     */
    public static final void load(DataInputStream stream) throws Exception {
        // The stream is read in a fixed order: four length-prefixed frames stored from index 3
        // down to 0, the slot data with a signed short length, then the faces via loadFaces.
        buttonImage = SolitaireScreen.loadImage();
        int i = 4;
        while (--i >= 0) {
            stream.readFully(frameData[i] = new byte[stream.readUnsignedShort()]);
        }
        bgTop = SolitaireScreen.loadImage();
        bgBottom = SolitaireScreen.loadImage();
        byte[] szData;
        stream.readFully(szData = new byte[stream.readShort()]);
        slotImages[0] = Image.createImage(szData, 0, szData.length);
        // slotImages[0] must be created before darkenPalette changes the same array, which then
        // yields slotImages[1].
        SolitaireScreen.darkenPalette(szData, 4);
        slotImages[1] = Image.createImage(szData, 0, szData.length);
        slotImages[2] = SolitaireScreen.loadImage();
        labelSheet = SolitaireScreen.loadImage();
        i = -1;
        while (++i < 2) {
            markImages[i] = SolitaireScreen.loadImage();
        }
        // Off-screen buffers for the label strip and the wheel; drawLabels and drawWheel redraw
        // them and each frame blits them.
        labelGraphics = (labelStrip = Image.createImage(41, 8)).getGraphics();
        wheelGraphics = (wheelImage = Image.createImage(353, 23)).getGraphics();
        // One buffer serves both shadow strips in render: 4x140 = 560 ints for the left edge and
        // 110x5 = 550 ints for the top, so the size is 560.
        shadowPixels = new int[i = Math.max(40 * 14, 55 * 10)];
        while (--i >= 0) {
            shadowPixels[i] = 0x55000000;
        }
        loadFaces(stream);
    }

    /**
     * Resets the selection wheel and slides the panel in.
     */
    public final void prepare(boolean skipSlide) {
        SolitaireScreen.cursorPile = 0;
        slideDelta = 1;
        // With skipSlide, progress starts at 4, so the first frame reaches 5 and offset 0;
        // otherwise the panel slides up from 58 px over five frames.
        slideProgress = skipSlide ? 4 : 0;
        if (!App.menuShown && !skipSlide) {
            App.playTrack(0);
        }
        drawWheel();
        menuState = 1;
        originY = 0;
        pressCount = wheelVelocity = 0;
        // Puts the last opened entry under the cursor.
        wheelPos = SolitaireScreen.lastBonus * -37;
    }

    /**
     * Redraws the wheel image with all of its entries.
     */
    private void drawWheel() {
        wheelGraphics.setColor(0);
        wheelGraphics.fillRect(0, 0, 353, 23);
        wheelGraphics.drawImage(slotImages[2], 10, 0, 0);
        int x = 47;
        // The seventh entry exists only when all six bonusMask bits are set.
        symbolCount = ((~SolitaireScreen.bonusMask & 0x3f) == 0) ? 7 : 6;
        for (int i = -1; ++i < symbolCount;) {
            if (i < 6) {
                final boolean b;
                // Rows are 23 px apart in the source images. A locked entry whose price is
                // above the score uses slotImages[1].
                wheelGraphics.drawImage(
                        slotImages[!(b = (SolitaireScreen.bonusMask & (1 << i)) != 0)
                                && SolitaireScreen.bonusScores[i] > SolitaireScreen.score ? 1 : 0],
                        x,
                        -23 * i,
                        0);
                if (b) {
                    wheelGraphics.drawImage(markImages[1], x + offsets[1], offsets[3], 0);
                }
            } else {
                wheelGraphics.drawImage(slotImages[2], x, -46, 0);
            }
            x += 37;
        }
        // A closing row is drawn after the last entry, at x = 47 + 37*symbolCount.
        wheelGraphics.drawImage(slotImages[2], x, -23, 0);
        drawLabels();
    }

    /**
     * Draws the table with the gallery panel while no picture is shown.
     */
    private void drawScreen(final Graphics g) {
        App.clipScreen(g);
        g.drawImage(SolitaireScreen.screenImage, 0, 0, 0);
        // Progress p gives offset 58 - 58*p/5: p=1 gives 47, p=3 gives 24 and p=5 gives 0. Past 5
        // the flag that blocks keys is cleared. When closing, p falls from 5 and the offset grows
        // back.
        if ((slideProgress += slideDelta) <= 5) {
            slideOffset = 58 - ((58 * slideProgress) / 5);
        } else {
            SolitaireScreen.galleryRequested = false;
        }
        g.drawImage(bgTop, 0, slideOffset + 102, 0);
        g.drawImage(bgBottom, 0, slideOffset + 148, 0);
        // While a direction key is held, speed is rebuilt from flingTicks with the current sign:
        // 10/3+6 = 9 px at first, reaching the 10 px cap at tick 12.
        if ((flingTicks > 0) && (wheelVelocity != 0)) {
            wheelVelocity = (wheelVelocity / Math.abs(wheelVelocity))
                    * Math.min(Math.abs(flingTicks++ / 3) + 6, 10);
        }
        if (wheelVelocity != 0) {
            // After release the wheel keeps its speed until a step would cross a 37-px boundary,
            // or it already sits on one, then stops there. Division truncates toward zero: -36 at
            // speed -5 gives -41/37*37 = -37, and -40 at speed +5 gives -40/37*37 = -37.
            if ((flingTicks == 0) && ((wheelPos / 37 != (wheelPos + wheelVelocity) / 37)
                    || (wheelPos / 37 * 37 == wheelPos))) {
                wheelPos = (wheelPos + ((wheelVelocity > 0) ? 0 : wheelVelocity))
                        / 37 * 37;
                wheelVelocity = 0;
            } else {
                wheelPos += wheelVelocity;
            }
            // The old value is read before the assignment, so this is true only when clamping
            // changed wheelPos, which stops the wheel at either end.
            if (wheelPos != (wheelPos = Math.max(Math.min(wheelPos, 0), -37 * (symbolCount - 1)))) {
                flingTicks = 0;
                wheelVelocity = 0;
            }
        }
        drawLabels();
        g.drawImage(labelStrip, 44, 104 + slideOffset, 0);
        g.drawImage(wheelImage, -2 + wheelPos, 125 + slideOffset, 0);
        SolitaireScreen.current.drawScore(g);
        // After a purchase (originY 1) the marks play for three frames: markImages[0] once, then
        // markImages[1] twice. After that the wheel is redrawn with the unlock and the picture
        // opens.
        if (!(ready = originY == 0)) {
            final int i = Math.min(pressCount++, 1);
            g.drawImage(markImages[i], offsets[i] + 45, offsets[i + 2] + 125, 0);
            if (pressCount > 2) {
                drawWheel();
                openPicture(false);
                ready = false;
            }
        }
    }

    /**
     * Updates the small label strip for the current wheel position.
     */
    private void drawLabels() {
        // The labels scroll 10 px per 37 px of wheel. For wheelPos -50, 50%37 = 13 gives accPos
        // -10 - 3 = -13 and wheelSlot 1, so slot 1's label lands at y -3 and slot 2's at y 7.
        int accPos = -10 - ((-wheelPos % 37) * 10) / 37,
                wheelSlot = wheelPos / (-37);
        // Clears the strip with the panel background; the strip sits at 44,104 and bgTop at 0,102.
        labelGraphics.drawImage(bgTop, -44, -2, 0);
        for (int i = 2; --i >= 0;) {
            labelGraphics.setClip(0, accPos += 10, 41, 8);
            // Labels are 8 px rows in labelSheet: row wheelSlot for a locked entry, 56 for an
            // unlocked one, 48 past slot 5.
            labelGraphics.drawImage(labelSheet, 35, (accPos - (wheelSlot < 6 ? (((SolitaireScreen.bonusMask & (1 << wheelSlot)) != 0) ? 56
                    : (wheelSlot * 8)) : 48)), Graphics.TOP | Graphics.RIGHT);
            ++wheelSlot;
        }
        labelGraphics.setClip(0, 0, 41, 8);
    }

    public final void onRelease(int keyCode, int gameAction) {
        // Releasing any key ends the fling, so drawScreen snaps the wheel at the next boundary.
        flingTicks = 0;
    }


    public final void handleKeyAction(int keyCode, final int action) {
        // galleryRequested stays set until the slide-in finishes.
        if (SolitaireScreen.galleryRequested || SolitaireScreen.menuToGallery) {
            return;
        }
        // Left (2) and right (5) start or keep a fling at no less than 10 ticks; any other key
        // clears it.
        flingTicks = ((action == 2) || action == 5) ? Math.max(flingTicks, 10) : 0;
        boolean select = false;
        // Keys are ignored during the purchase animation (originY 1).
        if (originY == 0) {
            switch (action) {
                case 1:
                    menuState = 1;
                    App.playTrack(8);
                    break;
                case 6:
                    menuState = 2;
                    App.playTrack(8);
                    break;
            }
            switch (menuState) {
                case 1:
                    switch (action) {
                        case 2:
                            wheelVelocity = 1;
                            break;
                        case 5:
                            wheelVelocity = -1;
                            break;
                        case 8:
                            // Selection waits for the wheel to stop, so -wheelPos is a multiple of
                            // 37 and the quotient is the entry under the cursor.
                            if (wheelVelocity == 0) {
                                if ((SolitaireScreen.bonusMask & (1 << (selectedPicture = -wheelPos / 37))) != 0) {
                                    SolitaireScreen.lastBonus = selectedPicture;
                                    openPicture(true);
                                } else {
                                    if (selectedPicture == 6) {
                                        SolitaireScreen.lastBonus = selectedPicture;
                                        openPicture(true);
                                    } else if (SolitaireScreen.buyBonus(selectedPicture)) {
                                        // originY 1 makes drawScreen play the purchase marks, then
                                        // open the picture.
                                        originY++;
                                        originX = 0;
                                        App.playTrack(1);
                                    } else {
                                        App.playTrack(2);
                                    }
                                }
                            }
                            break;
                    }
                    break;
                case 2:
                    if (action == 8) {
                        select = true;
                    }
                    break;
            }
            // Closing starts the slide back out from progress 5.
            if (select || (keyCode == -11) || keyCode == Canvas.KEY_STAR) {
                slideDelta = -1;
                slideProgress = 5;
                App.showCurrentScreen();
            }
        }
    }

    public static final void loadFaces(final DataInputStream stream) throws Exception {
        faceBg = SolitaireScreen.loadImage();
        panelLeft = SolitaireScreen.loadImage();
        panelRight = SolitaireScreen.loadImage();
        for (int i = -1; ++i < 6;) {
            // Face data is kept as bytes and decoded only when shown.
            stream.readFully(faceData[i] = new byte[stream.readShort()]);
        }
    }

    private void openPicture(boolean first) {
        originX = 1;
        pictureShown = true;
        // originY 0 keeps the nested drawScreen, when reached from the purchase path, from taking
        // that branch again.
        originY = 0;
        // The table is drawn into screenImage so the closing transition can redraw it around the
        // picture.
        drawScreen(SolitaireScreen.screenGraphics);
        // A direct selection also puts the cursor and button into the saved table, as drawFrame
        // would; the purchase path passes false.
        if (first) {
            SolitaireScreen.drawSparkleIcon(SolitaireScreen.screenGraphics, 44, 123, 0);
            App.clipScreen(SolitaireScreen.screenGraphics);
            SolitaireScreen.screenGraphics.drawImage(buttonImage, 104, 149, 0);
        }
        canvasGraphics.drawImage(SolitaireScreen.screenImage, 0, 0, 0);
        MainCanvas.instance.serviceRepaints();
        // Restored on close, since the picture's sparkles advance sparkleFrame.
        savedSparkleFrame = SolitaireScreen.sparkleFrame;
        specialFace = selectedPicture == 6;
        for (int k = 80; --k >= 0;) {
            scratch[k] = 0x00000000;
        }
        loadFaceImage();
    }

    /**
     * Draws the selected picture with its opening and closing transitions.
     */
    public final void render(final Graphics g) {

        // originY is the phase: 0 opening, 1 shown, 3 switching and 2 closing. Cases 0, 1 and 3
        // fall through to the shared drawing.
        switch (originY) {
            case 0:
                // The frame grows from point 63,136 to the full screen over originX 0..12; at 6
                // the corners are 32,68 and 95,148.
                int topLeftX = (-63 * originX) / 12 + 63,
                        bottomRightX = (65 * originX) / 12 + 63, topLeftY = (-136 * originX) / 12 + 136,
                        bottomRightY = (24 * originX) / 12 + 136;
                g.setColor(0x00008800);
                g.drawRect(topLeftX - 1, topLeftY - 1, bottomRightX - topLeftX + 1,
                        bottomRightY - topLeftY + 1);
                g.setClip(topLeftX, topLeftY, bottomRightX - topLeftX, bottomRightY
                        - topLeftY);
                // The frame with originX 12 is still part of the opening, drawn full size.
                if (originX++ >= 12) {
                    originY = 1;
                    originX = 0;
                }
            case 1:
                App.playTrack(9);
            case 3:
                // During opening the clip above stays, so the picture shows only inside the frame.
                if (originY != 0) {
                    g.setClip(0, 0, 128, 160);
                }
                if (originY == 3) {
                    g.setColor(0x000000);
                    g.fillRect(9, 15, 110, 145);
                }
                if (!specialFace) {
                    g.drawImage(faceBg, 0, 0, 0);
                    g.drawImage(panelLeft, 0, 15, 0);
                    g.drawImage(panelRight, 119, 15, 0);
                }
                // Null while a switch decodes the next face.
                if (faceImage == null) {
                    break;
                }
                if (specialFace) {
                    g.drawImage(faceImage, 0, 0, 0);
                    SolitaireScreen.drawSparkles(g, scratch, 16, true, 0, 0, 128, 160);
                } else {
                    // While switching, the image is shifted by a full 128 px, which places it
                    // outside the 9,15 clip, so the black fill shows.
                    int offset = (originY == 3) ? spinDirection * 128 : 0;
                    if (originY != 0) {
                        g.setClip(9, 15, 110, 145);
                    } else {
                        // clipRect intersects with the opening frame.
                        g.clipRect(9, 15, 110, 145);
                    }
                    g.drawImage(faceImage, 9 + offset, 15, 0);
                    g.drawRGB(shadowPixels, 0, 4, 9, 20, 4, 140, true);
                    g.drawRGB(shadowPixels, 0, 110, 9, 15, 110, 5, true);
                }
                if (originY == 1) {
                    g.setClip(0, 0, 128, 160);
                }
                break;
            case 2:
                // Closing runs the opening formulas with 12-originX and redraws the table in four
                // bands around the frame, so only the area inside keeps the last picture frame.
                if (originX < 12) {
                    topLeftX = (-63 * (12 - originX)) / 12 + 63;
                    bottomRightX = (65 * (12 - originX)) / 12 + 63;
                    topLeftY = (-136 * (12 - originX)) / 12 + 136;
                    bottomRightY = (24 * (12 - originX)) / 12 + 136;
                    App.clipScreen(g);
                    g.setColor(0x00008800);
                    g.drawRect(topLeftX - 1, topLeftY - 1, bottomRightX - topLeftX + 1, bottomRightY - topLeftY + 1);
                    g.setClip(0, 0, 128, topLeftY - 1);
                    g.drawImage(SolitaireScreen.screenImage, 0, 0, 0);
                    g.setClip(0, topLeftY - 1, topLeftX - 1, bottomRightY - topLeftY + 2);
                    g.drawImage(SolitaireScreen.screenImage, 0, 0, 0);
                    g.setClip(bottomRightX + 1, topLeftY - 1, 128 - bottomRightX + 1, bottomRightY - topLeftY + 2);
                    g.drawImage(SolitaireScreen.screenImage, 0, 0, 0);
                    g.setClip(0, bottomRightY + 1, 128, 160 - bottomRightY - 1);
                    g.drawImage(SolitaireScreen.screenImage, 0, 0, 0);
                    if (specialFace) {
                        g.setClip(topLeftX, topLeftY, bottomRightX - topLeftX + 1, bottomRightY - topLeftY + 1);
                        g.drawImage(faceImage, 0, 0, 0);
                        SolitaireScreen.drawSparkles(g, scratch, 16, true, 0, 0, 128, 160);
                    }
                } else {
                    g.drawImage(SolitaireScreen.screenImage, 0, 0, 0);
                }
                // Two full-table frames (originX 12 and 13) pass before returning to the wheel
                // without a slide.
                if (++originX > 13) {
                    SolitaireScreen.sparkleFrame = savedSparkleFrame;
                    faceImage = null;
                    App.stopMusic();
                    pictureShown = false;
                    prepare(true);
                }
        }
        if (!specialFace) {
            g.setClip(0, 0, 128, 160);
            g.drawImage(buttonImage, 104, 149, 0);
        }
        if (originY == 1 && !specialFace) {
            ready = true;
            return;
        }
        if (originY == 3) {
            // Switch timing: originX 0 blanks the area, 1 decodes the new face, 2 draws once more,
            // then the picture is at rest.
            if ((originX++) == 1) {
                faceImage = null;
                loadFaceImage();
                return;
            }
            if (originX > 2) {
                originY = 1;
                originX = 0;
            }
        }
    }

    private void loadFaceImage() {
        try {
            faceImage = null;
            System.gc();
            // The special entry shows frameData[3]; others use the face of selectedPicture.
            final byte[] data = specialFace ? frameData[3] : faceData[selectedPicture];
            faceImage = Image.createImage(data, 0, data.length);
        } catch (final Exception ex) {
            // On a decode failure a blank 110x145 image keeps render working, and fail starts the
            // closing.
            faceImage = Image.createImage(110, 145);
            fail();
        }
    }

    private void fail() {
        App.playTrack(0);
        // Starts the closing phase from its first frame.
        originY = 2;
        originX = 0;
    }

    public static final void advanceProgress() {
        // The bar grows to 114 px over 40 calls: at 20 it is 20*114/40 = 57 px, drawn from x 7 as
        // two 1-px lines.
        int i = ++loadProgress * 114 / 40;
        if (loadImage != null && loadProgress != 0) {
            final Graphics g;
            (g = loadImage.getGraphics()).setColor(0x00ffcccc);
            g.fillRect(7, 118, i, 1);
            g.setColor(0x00ff4444);
            g.fillRect(7, 119, i, 1);
        }
        // Unless paintState is 2, the repaint is forced and waited for, so the bar shows at once.
        if (MainCanvas.paintState != 2) {
            MainCanvas.paintState = 1;
            MainCanvas.instance.repaint(0, 0, 128, 160);
            MainCanvas.instance.serviceRepaints();
        }
    }
}
