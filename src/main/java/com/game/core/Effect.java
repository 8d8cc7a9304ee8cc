/*
 * Plays one animation that loops forever: initEffect places it and starts its animation, and
 * update, called once per tick, advances a frame and restarts from animId at the end. elapsed
 * counts ticks since the last restart.
 */
package com.game.core;

public class Effect extends AnimatedSprite {
    /**
     * This hides AnimatedSprite.animId. Code reading it through an AnimatedSprite reference sees the
     * base field.
     */
    public byte animId;
    public int elapsed = 0;

    public Effect() {
        layer = 1;
    }

    public void initEffect(int typeId, int anim, int startX, int startY, int dir) {
        type = (byte) typeId;
        x = startX;
        y = startY;
        active = true;
        animId = (byte) anim;
        direction = (byte) dir;
        super.startAnim(animId);
        elapsed = 0;
    }

    public void update() {
        if (!active) {
            return;
        }

        if (super.advanceFrame()) {
            // The restart uses Effect's own animId, the value set by initEffect.
            elapsed = 0;
            super.startAnim(animId);
        } else {
            elapsed++;
        }
    }
}
