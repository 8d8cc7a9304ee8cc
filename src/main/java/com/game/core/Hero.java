package com.game.core;

public class Hero extends Character {
    /**
     * Both tables are indexed by state and hold 24 entries, so actions must stay below 24.
     */
    private static byte[] walkFrames = {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] followUpTable = {1, 1, 0, 0, 0, 5, 5, 2, 3, 4, 1, -2, -3, -4, 0, 0, 0, 0, 0, 0, 5,
            0, 0, 0};
    public byte walkFlag;
    public byte attackFollowUp;
    public byte idleFollowUp;
    public int weaponLevel = 0;
    public int aimIndex = 0;
    public int hp = 0;
    public byte hasWeaponFrames = 0;

    public Hero() {
        walkFlag = 0;
        layer = -1;
        setWalkSpeed(10);
        effectAnim = -1;
    }

    public void setupBody(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        super.init(arg1, arg2, arg3, arg4, arg5, arg6, -1, -1);
        walkFlag = walkFrames[state];
        // The flag is set only when this body type has attach points and the type 39 weapon frames
        // are loaded.
        hasWeaponFrames = (byte) (GameData.pointData[type] != null && framePartBounds[39] != null ? 1 : 0);
    }

    @Override
    public void setAction(int action) {
        super.setAction(action);
        // Action 3 always clears walkFlag, whatever its table entry says.
        walkFlag = state == 3 ? (byte) 0 : walkFrames[state];
        idleFollowUp = followUpTable[state];
        attackFollowUp = idleFollowUp;
        // A negative table entry means an attack follow-up with no idle follow-up. For example, -3 gives attackFollowUp
        // 3 and idleFollowUp 0.
        if (attackFollowUp < 0) {
            attackFollowUp *= -1;
            idleFollowUp = 0;
        }
    }

    @Override
    public void updateTick(int action) {
        // While walkFlag is set, action 2 bypasses the Character handling and switches directly.
        if (action == 2 && walkFlag == 1) {
            setAction(action);
            return;
        }

        super.updateTick(action);
    }

    // draw data for the weapon sprite (type 39) attached to the hero's current frame
    public int[] getHeroDrawData(int offX, int offY) {
        short frame;
        if (state == 3) {
            frame = 4;
            frameIndex = 14;
        } else {
            frame = frameIndices[39][frameCounter];
        }

        // The attach x offset is negated when facing left (directions[1] is -1).
        int px = offX + GameData.pointData[type][frameIndex * 2] * directions[direction];
        int py = offY + GameData.pointData[type][frameIndex * 2 + 1];
        int[] info = {39, framePartBounds[39][frame], framePartBounds[39][frame + 1], x + px, y + py, direction};
        return info;
    }

    /**
     * weaponLevel is stored even when out of range, but the module table is rewritten only for 0
     * to 3. It writes level + 7 into every fifth entry of the shared type 39 module data, which
     * affects all users of that type.
     */
    public void setWeapon(int level) {
        weaponLevel = level;
        if (level < 0 || level > 3) {
            return;
        }

        short value = (short) (level + 7);
        for (int idx = 0; idx < GameData.spriteParts[39].length; idx += 5) {
            GameData.spriteParts[39][idx] = value;
        }
    }
}
