package com.game.core;

/**
 * The game's static tables. The engine's loaders fill them from the data files (the loader is
 * named on each table); a table that no loader fills starts with a plain value that the code can
 * run on. Each table has one name here, whatever the name it had in the file that uses it.
 */
public class GameData {

    // ---- Sprite tables, one slot per sprite type (0 to 79): prepare allocates the slots and
    // ---- loadTileData fills slot mapId from /data/man/NN.gx, in this order.

    /**
     * Parts, 5 shorts each: image set, image index, x offset, y offset, transform.
     */
    public static short[][] spriteParts;
    /**
     * Per frame f, entries f and f + 1 bound the frame's parts (AnimatedSprite.framePartBounds).
     */
    public static short[][] partIndex;
    /**
     * Frame shown at each animation step (AnimatedSprite.frameIndices).
     */
    public static short[][] frameData;
    /**
     * First step of each animation; entry anim + 1 ends it (AnimatedSprite.animStarts).
     */
    public static short[][] frameIndex;
    /**
     * Attach point per frame, x and y (where the hero's weapon sprite is drawn).
     */
    public static short[][] pointData;
    /**
     * Box per frame: left, top, right, bottom (AnimatedSprite.attackBoxTable, the attackLeft.. box).
     */
    public static short[][] attackBoxData;
    /**
     * Box per frame: left, top, right, bottom (AnimatedSprite.bodyBoxTable, the bodyLeft.. box).
     */
    public static short[][] bodyBoxData;

    // ---- Map tables (loadRoomMap, loadDoorMap, readByteArray of mapN.ddd).

    /**
     * Room records, mapStride shorts per room: width, height, left, top, right, bottom, theme,
     * ..., [8] drop value, [10] and [11] room flags. loadRoomMap.
     */
    public static short[] mapTable;
    public static final int mapStride = 12;
    /**
     * Values per room in the engine's mapConfig bytes (entries 0, 1, 3 and 4 are read).
     */
    public static final int configStride = 5;
    /**
     * Doors of each room, [room][door][field]: [0] open (0 = closed), [1..4] rectangle, [5] target
     * entry, [6] target room, [8] facing, [9] prerequisite. loadDoorMap.
     */
    public static short[][][] doorData;

    // ---- Stage tables (loadMonsterData, readShortArray, readShortMatrix in the stage loaders).

    /**
     * Monsters of each room, [room][monster][field] (/data/map/NN.mon).
     */
    public static short[][][] monsterTable;
    /**
     * The 10 + map .mon table.
     */
    public static short[][][] refreshPoints;
    /**
     * The 20 + map .mon table.
     */
    public static short[][][] spawnPoints;
    /**
     * Objects of each room, [room][object][field]; read by loadGroupObjects, which spawns nothing
     * while it is null. No loader fills it.
     */
    public static short[][][] mapObjects = null;
    /**
     * Monster stats, statStride shorts per kind: hp / 100, attack, defence, rank, gold drop.
     */
    public static short[] npcStats;
    /**
     * Boss stats, laid out as npcStats.
     */
    public static short[] bossStats;
    public static final int statStride = 5;
    /**
     * Drop table of the map (/data/map/NN.pickup), one row per reward type: [0] rolls, [1]
     * chance, [2..11] item ids.
     */
    public static short[][] rewardTable;

    // ---- Items and equipment (loadAllData).

    /**
     * Hero start values (/data/other/man.data): [6] and [7] equipped counts, [13] and [14] item
     * ids.
     */
    public static short[] manData;
    /**
     * Item slots, [tab][slot]: weapons, armour, spirit roots; 0 = empty.
     */
    public static int[][] inventory;
    /**
     * Weapon stats, 4 shorts per weapon (/data/duel/arm.data).
     */
    public static short[] weaponStatTable;
    /**
     * Armour stats, 6 shorts per armour (/data/duel/byr.data).
     */
    public static short[] armorStatTable;
    /**
     * Item records, itemStride shorts per item (/data/duel/icon.data): [1] icon in image set 43,
     * [2] pickup animation, [4] magicTable row of a spirit root.
     */
    public static short[] itemTable;
    public static final int itemStride = 5;
    /**
     * Two shorts per item: the buy price in hundreds, then the sell price
     * (/data/other/buy_data.data).
     */
    public static short[] itemPrices;
    /**
     * Spirit-root records, magicStride bytes each: [1] level, [2] element
     * (/data/duel/five.data).
     */
    public static byte[] magicTable;
    public static final int magicStride = 5;
    public static byte[] manIndex;
    public static String[] itemNames;
    public static String[] armNames;

    // ---- Actor scripts (loadActData) and actor tables.

    /**
     * Per sprite type t, entries t and t + 1 bound the type's records in scriptArgs.
     */
    public static short[] scriptCodes;
    /**
     * Records of 3 shorts: animation, first step, end step (exclusive) in scriptSteps. Read by
     * findFrameRange.
     */
    public static short[] scriptArgs;
    /**
     * Steps of 7 shorts: [0] trigger level - 1, then type, animation, x offset, y offset, speed,
     * extra of the object the step spawns.
     */
    public static short[] scriptSteps;
    /**
     * Animation of each action, 24 per sprite type, -1 for none (/data/npc/man_act.data).
     */
    public static byte[] npcActs;
    /**
     * motionFrames row of each action (24 per sprite type), -1 for an action that does not move
     * the actor. No loader fills it: the hurt actions (4, 5, 6, 19, 20) of every type move by row 0.
     */
    public static short[] animIndices = hurtMotion();
    /**
     * Per-step x offsets of the motion rows, along the actor's direction. No loader fills it: row 0
     * knocks a hit actor back, away from the one it was turned to face.
     */
    public static byte[][] motionFrames = {{-5, -4, -3, -2}};
    /**
     * Walking speed of each sprite type. No loader fills it: every type walks 6 pixels a step
     * across and 4 up or down.
     */
    public static byte[] moveSpeeds = filledBytes(80, 6);

    // ---- Cartoons (story scenes).

    /**
     * The map's row of /data/other/cartoon_main.data: [0] count, then the cartoon of each entry.
     */
    public static short[] cartoonScript;
    /**
     * Two shorts per cartoon: first step and step count in cartoonLogic
     * (/data/other/cartoon_Cent.data).
     */
    public static short[] scriptRanges;
    /**
     * Cartoon steps, stepStride shorts each (/data/other/cartoon_logic.data).
     */
    public static short[] cartoonLogic;
    public static final int stepStride = 11;
    /**
     * Pairs (time, action) of the running cartoon step.
     */
    public static short[] cartoonEvents;
    /**
     * Marker of each marker kind a cartoon step names. No loader fills it.
     */
    public static short[] markers = new short[128];
    public static String[] cartoonTexts;

    // ---- Tasks.

    public static byte[][] taskMain;
    public static byte[][] taskSide;
    /**
     * Task records, taskStride shorts each: [1] x, [2] y.
     */
    public static short[] taskData;
    public static final int taskStride = 3;
    public static short[] taskLogic;
    /**
     * taskData record of each task node. No loader fills it.
     */
    public static short[] taskNodes = new short[0];
    /**
     * Lines of the task file last read: [4] name, [5] experience, [6] money, [7] title, [8] label.
     */
    public static String[] missionInfo;
    /**
     * Name of each quest id, set by acceptTask from line 4 of the task's file; the quest log
     * shows it.
     */
    public static String[] questNames = emptyStrings(128);
    /**
     * The chapter's main task ids in order, copied from taskMain by initStage. initStage and
     * updateTasks start the task at stageOrder[spawnTimer]; updateRoadClosed reads the one at
     * focusIndex + 1.
     */
    public static short[] stageOrder = new short[128];
    /**
     * [0] unused, then the ids that containsRoute finds. No loader fills it: it finds none.
     */
    public static short[] routeList = new short[1];

    // ---- Texts.

    /**
     * One name per chapter (/data/task/warName.tx).
     */
    public static String[] chapterNames;
    /**
     * Help pages (/data/other/help.tx).
     */
    public static String[] pages;
    /**
     * Lines of the about screen (/data/other/about.tx).
     */
    public static String[] aboutLines;
    public static String[] tips;
    public static String[] roomNames;
    /**
     * Texts of the running dialogue, set by the script loader.
     */
    public static String[] dialogTexts;
    /**
     * Scratch lines of one text file, used and dropped inside one method.
     */
    public static String[] lines;
    /**
     * Messages that commands show, indexed by the command queued (0 to 33); 11 and 12 are written
     * before a command is queued. No loader fills it: ids no code names stay empty.
     */
    public static String[] messages = {
        "没有存档", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "放入成功", "删除成功", "没有物品", "装备成功", "卖出成功", "解除绑定成功", "绑定成功" };
    /**
     * Title captions. No loader fills it.
     */
    public static String[] captions = emptyStrings(128);
    /**
     * Portraits, 5 shorts each: image set, image index, flip, width, height. No loader fills it:
     * every sprite type shows image 0 of set 45, the set the enemy bars draw their frame from.
     */
    public static short[] portraitTable = repeatedShorts(new short[] {45, 0, 0, 0, 0}, 128);

    /**
     * Gives the sprite tables fresh empty slots 0 to count - 1 (loadTileData fills them again)
     * and points AnimatedSprite's tables at them.
     */
    public static void prepare(int count) {
        spriteParts = new short[count][];
        partIndex = new short[count][];
        frameData = new short[count][];
        frameIndex = new short[count][];
        pointData = new short[count][];
        attackBoxData = new short[count][];
        bodyBoxData = new short[count][];
        AnimatedSprite.loadTables();
    }

    /**
     * Finds the steps of animation key among the scriptArgs records from start to end: returns
     * {first step, end step}, or {0, 0} when no record has that animation.
     */
    public static short[] findFrameRange(int key, int start, int end) {
        short[] range = new short[2];
        for (int i = start; i + 2 < end; i += 3) {
            if (scriptArgs[i] == key) {
                range[0] = scriptArgs[i + 1];
                range[1] = scriptArgs[i + 2];
                break;
            }
        }
        return range;
    }

    /**
     * Level of a hit dealt by an actor: 1 for a boss (kind above 5), else 0. The level indexes
     * the engine's hit tables.
     */
    public static int hitLevel(int kind, int state) {
        return kind > 5 ? 1 : 0;
    }

    /**
     * Level of a hit taken by an actor: its subKind, 0 when that is negative.
     */
    public static int hurtLevel(int kind, int state, int subKind) {
        return subKind > 0 ? subKind : 0;
    }

    private static short[] repeatedShorts(short[] record, int count) {
        short[] table = new short[record.length * count];
        for (int i = 0; i < table.length; i++) {
            table[i] = record[i % record.length];
        }
        return table;
    }

    private static short[] filledShorts(int count, int value) {
        short[] table = new short[count];
        for (int i = 0; i < count; i++) {
            table[i] = (short) value;
        }
        return table;
    }

    private static short[] hurtMotion() {
        short[] table = filledShorts(80 * 24, -1);
        for (int t = 0; t < 80; t++) {
            table[t * 24 + 4] = table[t * 24 + 5] = table[t * 24 + 6] = table[t * 24 + 19] = table[t * 24 + 20] = 0;
        }
        return table;
    }

    private static byte[] filledBytes(int count, int value) {
        byte[] table = new byte[count];
        for (int i = 0; i < count; i++) {
            table[i] = (byte) value;
        }
        return table;
    }

    private static String[] emptyStrings(int count) {
        String[] table = new String[count];
        for (int i = 0; i < count; i++) {
            table[i] = "";
        }
        return table;
    }
}
