package com.game.core;

/**
 * Base for animated sprites. Per-type tables are indexed by type; frameIndices maps a frame
 * counter to a frame, and frameOffsets holds an x,y pair at that frame's index.
 */
public abstract class Sprite2 {
    public static short[][] collisionBoxes = (short[][]) null;
    public static byte boxStride = 4;
    public static short[][] attackBoxes = (short[][]) null;
    public static byte attackStride = 4;
    public static short[][] frameOffsets = (short[][]) null;
    public static short[][] frameIndices = (short[][]) null;
    public static short[][] animStarts = (short[][]) null;
    public int frameIndex;
    public byte type;
    public int frameCounter;
    public int spriteId;
    public int animBase;
    public int frameEnd;
    public int frameX;
    public int frameY;
    public byte layer;
    public int x;
    public int y;
    public byte direction;
    public boolean active;
    public boolean onScreen;
    public int extra;
    public int boxLeft;
    public int boxRight;
    public int boxTop;
    public int boxBottom;
    public int drawLeft;
    public int drawRight;
    public int drawTop;
    public int drawBottom;
    public boolean hasDrawBox;
    public boolean hasHitBox;
    public byte flags;
    public byte animId;
    public byte speed;
    int yOffset;
    public byte depth;
    public byte nextAction;
    public Effect effect;
    public static byte[] directions = {1, -1};

    /**
     * Every index field starts at -1, so nothing is drawable or animated until startAnim runs with
     * a valid type.
     */
    public Sprite2() {
        frameIndex = -1;
        type = -1;
        frameCounter = -1;
        spriteId = -1;
        animBase = -1;
        frameEnd = -1;
        frameX = -1;
        frameY = -1;
        layer = 0;
        x = 0;
        y = 0;
        direction = 0;
        active = true;
        onScreen = true;
        extra = -2;
        boxLeft = 0;
        boxRight = 0;
        boxTop = 0;
        boxBottom = 0;
        drawLeft = 0;
        drawRight = 0;
        drawTop = 0;
        drawBottom = 0;
        hasDrawBox = false;
        hasHitBox = false;
        flags = 0;
        animId = -1;
        speed = 50;
        yOffset = 0;
        depth = 0;
        nextAction = -1;
        effect = null;
    }

    /**
     * Must run before startAnim, advanceFrame or updateBoxes; until then the static tables are
     * null and those calls fail.
     */
    public static void loadTables() {
        collisionBoxes = GameData.boxData;
        boxStride = 4;
        attackBoxes = GameData.extraBoxData;
        attackStride = 4;
        frameOffsets = GameData.partIndex;
        frameIndices = GameData.frameData;
        animStarts = GameData.frameIndex;
    }

    /**
     * Returns true once the counter reaches frameEnd and leaves the previous frame's data
     * unchanged, so the caller must restart the animation or stop. For example, with animStarts
     * {0, 4}, anim 0 shows counters 0 to 3, and the fifth call returns true.
     */
    public boolean advanceFrame() {
        frameCounter++;
        if (frameCounter >= frameEnd) {
            return true;
        }

        frameIndex = frameIndices[type][frameCounter];
        frameX = frameOffsets[type][frameIndex];
        frameY = frameOffsets[type][frameIndex + 1];
        return false;
    }

    /**
     * The animation's range is [animStarts[type][anim], animStarts[type][anim + 1]), so anim + 1
     * must be a valid index. A negative anim or a type with no start table leaves the state
     * unchanged.
     */
    public void startAnim(int anim) {
        if (animStarts[type] != null && anim >= 0) {
            frameCounter = animStarts[type][anim];
            animBase = animStarts[type][anim];
            frameEnd = animStarts[type][anim + 1];
            frameIndex = frameIndices[type][frameCounter];
            frameX = frameOffsets[type][frameIndex];
            frameY = frameOffsets[type][frameIndex + 1];
        }
    }

    /**
     * Returns {type, frameX, frameY, screenX, screenY, direction}. Type 50 is drawn 10 pixels
     * higher.
     */
    public int[] getRenderInfo(int dx, int dy) {
        yOffset = 0;
        if (type == 50) {
            yOffset = 10;
        }

        return new int[]{type, frameX, frameY, x + dx, y + dy - yOffset, direction};
    }

    public int[] getOffsetPosition(int dx, int dy) {
        return new int[]{x + dx, y + dy, depth};
    }

    public int[] getDrawBounds() {
        return new int[]{drawLeft, drawTop, drawRight, drawBottom};
    }

    public int[] getHitBounds() {
        return new int[]{boxLeft, boxTop, boxRight, boxBottom};
    }

    /**
     * Boxes are read at frameIndex * 4 as left, top, right, bottom. A type without a table keeps
     * its earlier box values. The return value is false only when the sprite is inactive or has no
     * type.
     */
    public boolean updateBoxes() {
        if (!active || type < 0) {
            return false;
        }

        int base = frameIndex * 4;
        if (collisionBoxes[type] != null && collisionBoxes[type].length > 0) {
            short[] box = new short[4];
            System.arraycopy(collisionBoxes[type], base, box, 0, 4);
            // facing left mirrors the box around x
            if (direction == 0) {
                drawLeft = x + box[0];
                drawRight = x + box[2];
            } else {
                // Mirroring swaps the edges, so left stays at or below right. For example, x=100
                // with box {-5, .., 10, ..} gives left 90 and right 105.
                drawRight = x - box[0];
                drawLeft = x - box[2];
            }

            drawTop = y + box[1];
            drawBottom = y + box[3];
        }

        if (attackBoxes[type] != null && attackBoxes[type].length > 0) {
            short[] box = new short[4];
            System.arraycopy(attackBoxes[type], base, box, 0, 4);
            if (direction == 0) {
                boxLeft = x + box[0];
                boxRight = x + box[2];
            } else {
                boxRight = x - box[0];
                boxLeft = x - box[2];
            }

            boxTop = y + box[1];
            boxBottom = y + box[3];
        }

        // A zero-width or zero-height box counts as absent.
        hasDrawBox = drawTop != drawBottom && drawLeft != drawRight;
        hasHitBox = boxLeft != boxRight && boxTop != boxBottom;
        return true;
    }

    public void updateVisible(int dx, int dy, int width, int height) {
        // Uses a 32-pixel margin on each side, so sprites just off the view still count as on
        // screen.
        onScreen = isPointInRect(x + dx, y + dy, -32, -32, width + 32, height + 32);
    }

    public boolean containsPoint(int dx, int dy, int width, int height) {
        return isPointInRect(x + dx, y + dy, 0, 0, width, height);
    }

    /**
     * The bounds are inclusive on all edges.
     */
    public boolean isPointInRect(int px, int py, int x1, int y1, int x2, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }
}
