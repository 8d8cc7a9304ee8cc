/*
 * Plays an animation a set number of loops, or forever, then marks itself exploded and afterwards
 * inactive. It also carries damage, speed, spawn and script values that other code reads.
 * initMissile, or initMissileFull, which also sets those combat values, must run before update is
 * called once per tick.
 */
package com.game.core;

public class Missile extends AnimatedSprite {
    public boolean exploded = false;
    public byte drawMode = 0;
    public byte duration = 0;
    public byte remainingLife = 0;
    public byte lastAction = -1;
    public int attackDamage = 0;
    public int ownerIndex = 0;
    public short hitDamage = 0;
    public int idleTicks = 0;
    public int damage = 0;
    public int missileSpeed = 0;
    public int hitIndex = -1;
    /**
     * Rows are {type, anim, hit index}.
     */
    public byte[][] hitTable = {{59, 10, 1}, {60, 0, 2}};
    public byte burstType = 0;
    public byte spawnType = 0;
    public int spawnX = 0;
    public int spawnY = 0;
    public int spawnDelay = 0;
    public int spawnCount = 0;
    /**
     * As a room's script trigger (an NPC): the dialogue script it runs, and the id (Mission.taskId)
     * of the mission that finishScript activates when that script ends. -1 is none.
     */
    public byte scriptId = -1;
    public byte linkedId = -1;
    /**
     * As an NPC: frames left of its speech bubble; 0 shows none.
     */
    public int talkTimer;

    public Missile() {
        layer = 1;
    }

    /**
     * remainingLife starts equal to duration; a duration of 0 makes the first update deactivate
     * the missile.
     */
    public void initMissile(int typeId, int anim, int startX, int startY, int dur, int dir, int explode) {
        type = (byte) typeId;
        x = startX;
        y = startY;
        exploded = false;
        active = true;
        animId = (byte) anim;
        direction = (byte) dir;
        drawMode = (byte) explode;
        lastAction = -1;
        duration = (byte) dur;
        remainingLife = duration;
        shadowIndex = 1;
        super.startAnim(animId);
        idleTicks = 0;
    }

    public void initMissileFull(int typeId, int anim, int startX, int startY, int dur, int dir, int explode,
                                int dmg, int spd, int extraVal) {
        initMissile(typeId, anim, startX, startY, dur, dir, explode);
        damage = dmg;
        missileSpeed = spd;
        extra = extraVal;
        hitIndex = findHitIndex(typeId, anim);
    }

    /**
     * Matches the type and animId fields, already set by initMissile, against hitTable: type 59
     * with anim 10 gives 1, and anything unmatched gives -1.
     */
    public byte findHitIndex(int typeId, int anim) {
        int noHit = -1;
        for (int idx = 0; idx < hitTable.length; idx++) {
            if (hitTable[idx][0] == type && hitTable[idx][1] == animId) {
                return hitTable[idx][2];
            }
        }

        return (byte) noHit;
    }

    /**
     * The arguments come in a different order from the fields: sy is fifth.
     */
    public void setSpawn(int sType, int sx, int flagBits, int burst, int sy, int delay, int count) {
        spawnType = (byte) sType;
        spawnX = sx;
        flags = (byte) flagBits;
        burstType = (byte) burst;
        spawnY = sy;
        spawnDelay = delay;
        spawnCount = count;
    }

    public void update() {
        // Once any of these holds, every later update keeps the missile inactive.
        if (duration == 0 || !active || exploded) {
            active = false;
            return;
        }

        if (super.advanceFrame()) {
            idleTicks = 0;
            // a positive duration counts loops, -1 loops forever
            if (duration > 0) {
                // Worked example: with duration 3, remainingLife goes from 3 to 2 and the
                // animation restarts, then to 1 and restarts, then to 0 and the missile is marked
                // exploded; the next update deactivates it.
                remainingLife--;
                if (remainingLife == 0) {
                    exploded = true;
                } else {
                    super.startAnim(animId);
                }
            } else if (duration == -1) {
                super.startAnim(animId);
            }
        } else {
            idleTicks++;
        }
    }
}
