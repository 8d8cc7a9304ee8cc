/*
 * Drives the startup screens through drawSplash, which is called once per frame. The flags fadeIn,
 * showSoundPrompt and showSplash choose the stage, and the shared frameCounter times each stage.
 * handleKey answers the sound prompt by setting the world's music fields, and the final stage
 * hands control to the world through restartScene. All state is static, so the constructor mostly
 * loads images and records the canvas whose world these methods use. drawLastScreen lazily loads
 * its own image and draws text lines and soft-key labels.
 */
package com.game.core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static state machine for the startup sequence: logo fade, then sound prompt, then animated logo,
 * then restartScene.
 */
public class LogoScreen {
    public static boolean pendingExit = false;

    public static boolean showSplash = true;

    public static boolean fadeIn = true;

    public static boolean showSoundPrompt = true;

    static Image logo51Image = null;

    static Image logo52Image = null;

    static Image logoImage = null;

    static Image soundAskImage = null;

    static Image lastImage = null;

    static Image bgImage = null;

    static Image[] logoImages = null;

    static Control.GameCanvas gameCanvas;

    static long lastTime = 0L;

    /**
     * Copied into the seventh entry of most logoAnimTable rows when the class initializes.
     */
    static int delayFrames = 40;

    static int[] xPositions = { 35, 88, 140 };

    static int[] sizes = { 16, 14, 5, 1, -3, -2, 2 };

    static int[] yOffsets = { 16, 12, 2, -8, -12 };

    static int[] offsets = { 18, 15, -2, 0 };

    static int menuLength = 72;

    /**
     * Each row describes one animation frame as three (image, value) pairs at indices 0-1, 2-3 and
     * 4-5, one pair per column. An image of -1 skips the column. Image 5 picks a variant by
     * matching its value against offsets. Images 3 and 4 move the column to the first or last x
     * position. Any other image indexes logoImages, with the value added to y. Example: pair {2,
     * 16} in column 0 draws logoImages[2] centered at x 32 + 35 = 67, y 16 + 100 + 55 = 171.
     */
    static int[][] logoAnimTable = { { 2, sizes[6], 0, sizes[6], 1, sizes[6], 500 },
            { 2, sizes[2], 0, sizes[2], 1, sizes[2], delayFrames },
            { 2, sizes[1], 0, sizes[1], 1, sizes[1], delayFrames },
            { 2, sizes[0], 0, sizes[0], 1, sizes[0], delayFrames, 2 },
            { -1, offsets[0], -1, offsets[0], -1, offsets[0], delayFrames },
            { -1, offsets[0], 5, offsets[0], -1, offsets[0], delayFrames },
            { -1, offsets[0], 5, offsets[1], -1, offsets[0], delayFrames },
            { -1, offsets[0], 5, offsets[2], -1, offsets[0], delayFrames },
            { -1, offsets[0], 5, offsets[3], -1, offsets[0], delayFrames },
            { -1, offsets[0], 5, offsets[0], -1, offsets[0], delayFrames },
            { -1, offsets[0], 5, offsets[1], 5, offsets[0], delayFrames, 1 },
            { -1, offsets[0], 5, offsets[2], 5, offsets[1], delayFrames },
            { 5, offsets[0], 5, offsets[3], 5, offsets[2], delayFrames },
            { 5, offsets[1], 5, offsets[0], 5, offsets[3], delayFrames },
            { 5, offsets[2], 5, offsets[1], 5, offsets[0], delayFrames },
            { 5, offsets[3], 5, offsets[2], 5, offsets[1], delayFrames },
            { 5, offsets[0], 5, offsets[3], 5, offsets[2], delayFrames },
            { 5, offsets[1], 5, offsets[0], 5, offsets[3], delayFrames },
            { 5, offsets[2], 2, sizes[0], 5, offsets[0], delayFrames },
            { 5, offsets[3], 2, sizes[1], 5, offsets[1], delayFrames },
            { 5, offsets[0], 2, sizes[2], 5, offsets[2], delayFrames },
            { 5, offsets[1], 2, sizes[3], 5, offsets[3], delayFrames },
            { 5, offsets[2], 2, sizes[4], 5, offsets[0], delayFrames },
            { 5, offsets[3], 2, sizes[5], 5, offsets[1], delayFrames },
            { 3, sizes[0], 2, sizes[6], 5, offsets[2], delayFrames },
            { 3, sizes[1], 2, sizes[6], 5, offsets[3], delayFrames },
            { 3, sizes[2], 2, sizes[6], 5, offsets[0], delayFrames },
            { 3, sizes[3], 2, sizes[6], 5, offsets[1], delayFrames },
            { 3, sizes[4], 2, sizes[6], 5, offsets[2], delayFrames },
            { 3, sizes[5], 2, sizes[6], 5, offsets[3], delayFrames },
            { 4, sizes[0], 2, sizes[6], 3, sizes[6], delayFrames },
            { 4, sizes[1], 2, sizes[6], 3, sizes[6], delayFrames },
            { 4, sizes[2], 2, sizes[6], 3, sizes[6], delayFrames },
            { 4, sizes[6], 2, sizes[6], 3, sizes[6], 1000 } };

    /**
     * Counts calls to drawLogoAnimation; it is never reset in the code shown here.
     */
    static int menuIndex = 0;

    /**
     * Shared timer for every stage; each stage change resets it to 0.
     */
    static int frameCounter = 0;

    /**
     * The images load before gameCanvas is set, and static state is shared across instances.
     */
    public LogoScreen(Control.GameCanvas bank) {
        // The images are loaded before the canvas is stored.
        loadImages();
        gameCanvas = bank;
    }

    /**
     * Any failure is caught, logged, and leaves the images after the failing one null; logoImages
     * holds six entries, logo0 to logo5.
     */
    public static void loadImages() {
        try {
            logoImage = Image.createImage("/data/logo/gameLogo.png");
            soundAskImage = Image.createImage("/data/logo/soundAsk.png");
            bgImage = Image.createImage("/data/logo/bg.png");
            logoImages = new Image[6];
            for (int idx = 0; idx < 6; idx++) {
                logoImages[idx] = Image.createImage(new StringBuffer().append("/data/logo/logo").append(idx)
                        .append(".png").toString());
            }
            logo51Image = Image.createImage("/data/logo/logo51.png");
            logo52Image = Image.createImage("/data/logo/logo52.png");
        } catch (Exception ex) {
            System.out.println("there is a error when init");
        }
    }

    /**
     * Drops the references so the images can be garbage-collected; loadImages must run again
     * before the splash can draw them.
     */
    private static void releaseImages() {
        logoImage = null;
        soundAskImage = null;
        bgImage = null;
        logoImages = null;
        logo51Image = null;
        logo52Image = null;
    }

    private static void drawLogoAnimation(Graphics g) {
        int offX = 0;
        int offY = 0;
        // For the first 14 calls, frameCounter is forced back to 0, so row 0 stays on screen;
        // after that, drawSplash's increments walk the rows.
        menuIndex++;
        if (menuIndex < 15) {
            frameCounter = 0;
        }

        int row = frameCounter;
        // The table has 34 rows, so counter values from 33 up to drawSplash's limit of 50 all hold
        // the last row.
        if (row >= logoAnimTable.length - 1) {
            row = logoAnimTable.length - 1;
        }

        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        // Anchor 3 is HCENTER | VCENTER, which centers the background at 120, 160.
        g.drawImage(bgImage, 120 + offX, 160 + offY, 3);
        int colX = 32;
        int rowY = 55;
        for (int col = 0; col < 3; col++) {
            if (logoAnimTable[row][col * 2] != -1) {
                int colPos = xPositions[col];
                // Images 3 and 4 override the column's x position with the first or last column
                // position.
                if (logoAnimTable[row][col * 2] == 3) {
                    colPos = xPositions[0];
                } else if (logoAnimTable[row][col * 2] == 4) {
                    colPos = xPositions[2];
                }

                // Variant 5 draws by value: offsets[0] draws logo51 top-anchored at y 128,
                // offsets[1] draws logoImages[5] centered at y 155, and offsets[2] draws logo52 at
                // y 127. Any other value, such as offsets[3], draws nothing for that column in
                // that frame. adj shifts columns 1 and 2 one pixel left.
                if (logoAnimTable[row][col * 2] == 5) {
                    int[] adj = { 0, -1, -1 };
                    if (logoAnimTable[row][col * 2 + 1] == offsets[0]) {
                        g.drawImage(logo51Image, colPos + adj[col] + offX + colX, rowY + 73 + offY, 17);
                    } else if (logoAnimTable[row][col * 2 + 1] == offsets[1]) {
                        g.drawImage(logoImages[logoAnimTable[row][col * 2]], colPos + offX + colX, rowY + 100 + offY, 3);
                    } else if (logoAnimTable[row][col * 2 + 1] == offsets[2]) {
                        g.drawImage(logo52Image, colPos + adj[col] + offX + colX, rowY + 72 + offY, 17);
                    }
                } else {
                    g.drawImage(logoImages[logoAnimTable[row][col * 2]], colX + colPos + offX,
                            logoAnimTable[row][col * 2 + 1] + 100 + offY + rowY, 3);
                }
            }

        }

    }

    /**
     * The logo shows until frameCounter passes 20, which takes 21 frames. The prompt then shows
     * until a key answers it. The animation then runs until frameCounter reaches 50, after which
     * the images are released and the world scene restarts.
     */
    public static void drawSplash(Graphics g) {
        frameCounter++;
        g.setClip(0, 0, 240, 320);
        if (fadeIn) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(logoImage, 120, 160, 3);
            if (frameCounter > 20) {
                frameCounter = 0;
                fadeIn = false;
                // Re-arms the prompt, so it shows even if the flag was cleared earlier.
                showSoundPrompt = true;
            }

        } else {
            if (showSoundPrompt) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoImage, 120, 160, 3);
                // Anchor 33 is HCENTER | BOTTOM, so the prompt sits on the bottom edge.
                g.drawImage(soundAskImage, 120, 320, 33);
                // This second increment makes the counter rise by two per prompt frame, so
                // handleKey starts accepting keys after about ten prompt frames.
                frameCounter++;
                return;
            }

            if (showSplash) {
                drawLogoAnimation(g);
                if (frameCounter >= 50) {
                    frameCounter = 0;
                    showSplash = false;
                    releaseImages();
                    gameCanvas.world.restartScene();
                }

            } else {
                // Once the splash has finished, each later call only logs and clears the images
                // again.
                System.out.println("开机结束了");
                releaseImages();
            }
        }
    }

    public static void handleKey(int key) {
        // Keys are ignored outside the prompt stage and during its first frames.
        if (frameCounter <= 20 || !showSoundPrompt) {
            return;
        }

        switch (key) {
            // Keys 4 and 5 turn music on at volume 40 and start track 10. Key 6 sets volume 0 and
            // music off. Every other key is ignored. Resetting the counter starts the animation
            // stage's timing from zero.
            case 5:
            case 4:
                showSoundPrompt = false;
                showSplash = true;
                gameCanvas.world.musicOn = true;
                gameCanvas.world.volume = 40;
                gameCanvas.world.playMusic(10, 1);
                gameCanvas.world.startMusic();
                frameCounter = 0;
                break;
            case 6:
                showSoundPrompt = false;
                showSplash = true;
                gameCanvas.world.volume = 0;
                gameCanvas.world.musicOn = false;
                frameCounter = 0;
        }

    }

    public static void drawLastScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The image loads on first use; if loading fails, lastImage stays null and the load is
        // tried again on the next call.
        if (lastImage == null) {
            try {
                lastImage = Image.createImage("/data/logo/last.png");
            } catch (IOException ex) {
            }

        }

        g.drawImage(lastImage, 120, 160, 3);
        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        String[] strings = { "更多精彩游戏", "尽在游戏频道", "wap.mobilegames.example" };
        // Lines are top-centered at y 25, 60 and 95.
        for (int idx = 0; idx < strings.length; idx++) {
            g.drawString(strings[idx], 120, 25 + 35 * idx, 17);
        }

        drawSoftKeys("确定", "退出", g);
    }

    /**
     * A null label is skipped. The labels sit 5 pixels in from the bottom corners of a 240 by 320
     * screen.
     */
    public static void drawSoftKeys(String str1, String str2, Graphics g) {
        if (str1 != null) {
            g.setColor(16777215);
            g.drawString(str1, 5, 320 - 5, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (str2 != null) {
            g.setColor(16777215);
            g.drawString(str2, 240 - 5, 320 - 5, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

}
