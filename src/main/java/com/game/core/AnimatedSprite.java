/*
 * Tracks one sprite's animation position, screen placement and collision boxes, and reads all
 * per-type data from static tables that loadTables fills from GameData. loadTables must run before
 * startAnim, advanceFrame or updateBoxes, because each of them indexes those tables by type.
 * startAnim picks a frame range. advanceFrame steps through it and refreshes the current frame's
 * part range. updateBoxes turns the frame's box offsets into world coordinates. The getters pack
 * these values into int arrays for the drawing and collision code.
 */
package com.game.core;

/**
 * Base for animated sprites. Per-type tables are indexed by type; frameIndices maps a frame
 * counter to a frame, and framePartBounds[f] and [f + 1] bound frame f's parts.
 */
public abstract class AnimatedSprite {
    /**
     * Per type, four shorts per frame giving the left, top, right and bottom offsets from x and y,
     * read at frameIndex * 4.
     */
    public static short[][] attackBoxTable = null;
    public static byte boxStride = 4;
    public static short[][] bodyBoxTable = null;
    public static byte attackStride = 4;
    public static short[][] framePartBounds = null;
    public static short[][] frameIndices = null;
    public static short[][] animStarts = null;
    public int frameIndex;
    public byte type;
    /**
     * Position in frameIndices[type]; it runs from animBase up to frameEnd, which is exclusive.
     */
    public int frameCounter;
    public int spriteId;
    public int animBase;
    public int frameEnd;
    public int partStart;
    public int partEnd;
    public byte layer;
    public int x;
    public int y;
    /**
     * Direction 0 uses the box offsets as stored, and any other value mirrors them around x; it
     * also indexes the directions array.
     */
    public byte direction;
    public boolean active;
    public boolean onScreen;
    public int extra;
    public int bodyLeft;
    public int bodyRight;
    public int bodyTop;
    public int bodyBottom;
    public int attackLeft;
    public int attackRight;
    public int attackTop;
    public int attackBottom;
    public boolean hasAttackBox;
    public boolean hasBodyBox;
    public byte flags;
    public byte animId;
    public byte speed;
    int yOffset;
    public byte shadowIndex;
    public byte effectAnim;
    public Effect effect;
    /**
     * X multiplier per direction: 0 gives +1 and 1 gives -1.
     */
    public static byte[] directions = {1, -1};

    /**
     * A value of -1 in type and the frame fields means no animation is loaded yet, so updateBoxes
     * does nothing until a type is set.
     */
    public AnimatedSprite() {
        frameIndex = -1;
        type = -1;
        frameCounter = -1;
        spriteId = -1;
        animBase = -1;
        frameEnd = -1;
        partStart = -1;
        partEnd = -1;
        layer = 0;
        x = 0;
        y = 0;
        direction = 0;
        active = true;
        onScreen = true;
        extra = -2;
        bodyLeft = 0;
        bodyRight = 0;
        bodyTop = 0;
        bodyBottom = 0;
        attackLeft = 0;
        attackRight = 0;
        attackTop = 0;
        attackBottom = 0;
        hasAttackBox = false;
        hasBodyBox = false;
        flags = 0;
        animId = -1;
        speed = 50;
        yOffset = 0;
        shadowIndex = 0;
        effectAnim = -1;
        effect = null;
    }

    /**
     * Copies references only, so later changes to the GameData arrays show through; until this
     * runs, the animation methods throw NullPointerException.
     */
    public static void loadTables() {
        attackBoxTable = GameData.attackBoxData;
        boxStride = 4;
        bodyBoxTable = GameData.bodyBoxData;
        attackStride = 4;
        framePartBounds = GameData.partIndex;
        frameIndices = GameData.frameData;
        animStarts = GameData.frameIndex;
    }

    /**
     * Returns true once the counter reaches frameEnd, and leaves frameIndex and the part range on
     * the last frame so the caller can restart or stop. Example: with animStarts[type] = {0, 3,
     * 7}, startAnim(1) sets the counter to 3 and frameEnd to 7; three calls step through 4, 5 and
     * 6 and return false, and the fourth call reaches 7 and returns true.
     */
    public boolean advanceFrame() {
        frameCounter++;
        if (frameCounter >= frameEnd) {
            return true;
        }

        frameIndex = frameIndices[type][frameCounter];
        partStart = framePartBounds[type][frameIndex];
        partEnd = framePartBounds[type][frameIndex + 1];
        return false;
    }

    /**
     * animStarts[type] needs an entry at anim + 1 to serve as the end; a null row or a negative
     * anim leaves all animation state unchanged.
     */
    public void startAnim(int anim) {
        if (animStarts[type] != null && anim >= 0) {
            frameCounter = animStarts[type][anim];
            animBase = animStarts[type][anim];
            frameEnd = animStarts[type][anim + 1];
            frameIndex = frameIndices[type][frameCounter];
            partStart = framePartBounds[type][frameIndex];
            partEnd = framePartBounds[type][frameIndex + 1];
        }
    }

    /**
     * Returns {type, partStart, partEnd, screenX, screenY, direction}. Type 50 is drawn 10 pixels
     * higher.
     */
    public int[] getRenderInfo(int dx, int dy) {
        yOffset = 0;
        if (type == 50) {
            yOffset = 10;
        }

        return new int[]{type, partStart, partEnd, x + dx, y + dy - yOffset, direction};
    }

    public int[] getShadowPosition(int dx, int dy) {
        return new int[]{x + dx, y + dy, shadowIndex};
    }

    public int[] getAttackBounds() {
        return new int[]{attackLeft, attackTop, attackRight, attackBottom};
    }

    public int[] getBodyBounds() {
        return new int[]{bodyLeft, bodyTop, bodyRight, bodyBottom};
    }

    /**
     * Returns false without touching the boxes while the sprite is inactive or has no type.
     */
    public boolean updateBoxes() {
        if (!active || type < 0) {
            return false;
        }

        int base = frameIndex * 4;
        // A null or empty row keeps the previous attack box values.
        if (attackBoxTable[type] != null && attackBoxTable[type].length > 0) {
            short[] box = new short[4];
            System.arraycopy(attackBoxTable[type], base, box, 0, 4);
            // facing left mirrors the box around x
            if (direction == 0) {
                attackLeft = x + box[0];
                attackRight = x + box[2];
            } else {
                // Worked example: x = 100, box[0] = -5, box[2] = 20 gives left 95 and right 120
                // when unmirrored; mirrored it gives right 105 and left 80, so left stays at or
                // below right.
                attackRight = x - box[0];
                attackLeft = x - box[2];
            }

            attackTop = y + box[1];
            attackBottom = y + box[3];
        }

        if (bodyBoxTable[type] != null && bodyBoxTable[type].length > 0) {
            short[] box = new short[4];
            System.arraycopy(bodyBoxTable[type], base, box, 0, 4);
            if (direction == 0) {
                bodyLeft = x + box[0];
                bodyRight = x + box[2];
            } else {
                bodyRight = x - box[0];
                bodyLeft = x - box[2];
            }

            bodyTop = y + box[1];
            bodyBottom = y + box[3];
        }

        // A box with zero width or zero height counts as absent; the check uses whatever the
        // fields hold, even when this frame's table row was empty.
        hasAttackBox = attackTop != attackBottom && attackLeft != attackRight;
        hasBodyBox = bodyLeft != bodyRight && bodyTop != bodyBottom;
        return true;
    }

    public void updateVisible(int dx, int dy, int width, int height) {
        // The 32-pixel margin on every side keeps a sprite counted as on screen while it is just
        // past an edge.
        onScreen = isPointInRect(x + dx, y + dy, -32, -32, width + 32, height + 32);
    }

    public boolean containsPoint(int dx, int dy, int width, int height) {
        return isPointInRect(x + dx, y + dy, 0, 0, width, height);
    }

    /**
     * All four comparisons are inclusive, so a point on an edge counts as inside.
     */
    public boolean isPointInRect(int px, int py, int x1, int y1, int x2, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }
}
