package com.game.core;

/**
 * Minimal tables for sprite type 0: every action shows animation 0, whose ten steps all show
 * frame 0, and no script records.
 */
final class SpriteTables {
    private SpriteTables() {
    }

    static void setUpType0() {
        GameData.prepare(80);
        GameData.frameIndex[0] = new short[] {0, 10};
        GameData.frameData[0] = new short[10];
        GameData.partIndex[0] = new short[2];
        GameData.npcActs = new byte[80 * 24];
        GameData.scriptCodes = new short[81];
        GameData.scriptArgs = new short[0];
        GameData.scriptSteps = new short[0];
        Character.loadActionTables();
    }
}
