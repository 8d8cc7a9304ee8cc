package com.game.core;

public class Character extends AnimatedSprite
{

    public int spawnStepIndex;
    
    public int spawnStepEnd;
    
    private int animStart;
    
    private int animEnd;
    
    public static byte actionTable[] = null;
    
    public static short animIndexTable[] = null;
    
    public static byte animFrames[][] = null;
    
    /**
     * Priority per action, indexed 0 to 23: a new action interrupts the current one only if its
     * value is higher.
     */
    private static byte actionPriorities[] = {
    	10, 20, 1, 70, 80, 85, 85, 70, 70, 70, 
        70, 70, 70, 70, 75, 75, 60, 70, 70, 80, 
        85, 75, 75, 75
    };
    
    public int deathCountdown = 20;
    
    public int deathCountdownStart;
    
    public short animIndex = -1;
    
    public byte animLength;
    
    public int attackStat;
    
    public int defense;
    
    public int goldDrop;
    
    public int rank;
    
    public int poison;
    
    public int curHp;
    
    public int maxHp;
    
    public int shield;
    
    public int energy;
    
    public int maxEnergy;
    
    public byte actionPhase;
    
    public byte stepsLeft;
    
    public int actionTick;
    
    public int state;
    
    public int prevState; 
    
    public int facing;
    
    public short sameStateCount;
    
    public byte dx;
    
    public byte dy;
    
    public byte baseDx;
    
    public byte baseDy;
    
    public byte slide;
    
    public byte drift;
    
    public byte lock;
    
    public byte hpPercent = 100;
    
    public byte priority;
    
    public byte hurtTimer;
    
    public byte attackCooldown;
    
    public int act;
    
    public byte kind;
    
    public byte initialType;
    
    public int actionIndex;
    
    public byte magicIndex = -1;
    
    public byte weaponIndex = -1;
    
    public byte tier = -1;
    
    public byte stun;
    
    public int guard;
    
    public byte dodge;
    
    public byte magicRecord[];
    
    public boolean moved;

    /**
     * Damage of the last hit taken, set by the hit code before it is taken off curHp.
     */
    public int damage;

    /**
     * The attacker's state when this actor was last hit.
     */
    public int hitByState;

    /**
     * 1 once the kill has been counted; the death action follows.
     */
    public byte deathFlag;

    /**
     * 1 while the death action runs.
     */
    public byte dyingFlag;

    /**
     * Passed to GameData.hurtLevel with kind and state: the least level of every hit this actor
     * takes (0 = none).
     */
    public byte subKind;

    /**
     * The actor can be hit only while this is 0.
     */
    public byte guardState;

    /**
     * Negative for an actor on the player's side: its attack boxes never hurt the player.
     */
    public byte side;

    public void loadSpawnRecords(int key)
    {
        // scriptCodes[key] and scriptCodes[key + 1] bound this key's range, so key + 1 must be
        // inside the table.
        animStart = GameData.scriptCodes[key];
        animEnd = GameData.scriptCodes[key + 1];
        spawnStepIndex = 0;
        spawnStepEnd = 0;
    }

    public void loadSpawnSteps(int key)
    {
    	short anim[] = GameData.findFrameRange(key, animStart, animEnd);
    	spawnStepIndex = anim[0]; 
    	spawnStepEnd = anim[1];
    }

    public boolean isSpawnScriptDone()
    {
        return spawnStepIndex >= spawnStepEnd;
    }

    public boolean checkTrigger(int key)
    {
        // scriptSteps holds 7 values per frame; only the first is compared, against key - 1.
        return key - 1 == GameData.scriptSteps[spawnStepIndex * 7];
    }

    /**
     * Must run before init or setAction, which index these tables.
     */
    public static void loadActionTables()
    {
        actionTable = GameData.npcActs;
        animIndexTable = GameData.animIndices;
        animFrames = GameData.motionFrames;
  
    }

    public Character()
    {
        layer = 0;
    }

    public void init(int typeId, int dir, int kindId, int startX, int startY, int flagBits, int extraValue, int weapon)
    {
        extra = extraValue;
        attackCooldown = 0;
        hurtTimer = 0;
        x = startX;
        y = startY;
        priority = 0;
        speed = 50;
        type = (byte)typeId;
        direction = (byte)dir;
        // Direction 0 gives facing 2; any other direction gives facing 0.
        facing = dir == 0 ? 2 : 0;
        initialType = type;
        kind = (byte)kindId;
        prevState = 0; 
        state = 0;
        act = 0;
        animLength = 0;
        actionPhase = 0;
        actionIndex = type * 24 + 
            0;
        startAnim(actionTable[actionIndex]);
        deathCountdownStart = 30;
        deathCountdown = 30;
        active = true;
        maxHp = 100; curHp = 100; maxEnergy = 100; energy = 100;
        weaponIndex = (byte)weapon;
        x = startX;
        y = startY;
        actionTick = 0;
        stun = 0;
        guard = 0;
        dodge = 0;
        sameStateCount = 0;
        setWalkSpeed(GameData.moveSpeeds[typeId]);
        prevState = 0; 
        hpPercent = 100;
        flags = (byte)flagBits;
        animLength = 0;
        shadowIndex = 0;
        loadSpawnRecords(type);
        computeTier();
    }

    public void setupStats(int hp, int atk, int def, int rankValue, int gold, int magic)
    {
        setMaxHp(hp);
        attackStat = atk;
        defense = def;
        rank = rankValue;
        goldDrop = gold;
        magicIndex = (byte)magic;
        effectAnim = -1;
        // Only a positive magicIndex copies five stats from magicTable and creates an effect; kinds
        // below 6 shift the effect action by 5.
        if(magicIndex > 0)
        {
            magicRecord = new byte[5];
            for(int k = 0; k < magicRecord.length; k++)
                magicRecord[k] = GameData.magicTable[magicIndex * GameData.magicStride + k];

            effectAnim = magicRecord[2];
            if(kind < 6)
                effectAnim += 5;
            effect = new Effect();
            effect.initEffect(54, effectAnim, x, y, 0);
        }
    }

    public void setMaxHp(int i)
    {
        maxHp = i;
        curHp = i;
    }

    public void setMaxEnergy(int i)
    {
        maxEnergy = i;
        energy = i;
    }

    public void setDelta(int i, int j)
    {
        dx = (byte)i;
        dy = (byte)j;
    }

    public void computeTier()
    {
        // Types above 24 leave tier unchanged, which is -1 unless set earlier.
        if(type <= 8)
            tier = 0;
        else
        if(type <= 16)
            tier = 1;
        else
        if(type <= 24)
            tier = 2;
    }

    public void setWalkSpeed(int i)
    {
        baseDx = (byte)i;
        // baseDy is two less than baseDx, so a value of 6 gives dx 6 and dy 4.
        baseDy = (byte)(baseDx - 2);
        setDelta(baseDx, baseDy);
    }

    private boolean advanceStep()
    {
    	applyMotion();
        stepsLeft--;
        actionTick++;
        return super.advanceFrame();
    }

    public void setAction(int action)
    {
        if(curHp < 0)
            curHp = -1;
        // While state is 3, no action change is accepted and only the lock is cleared.
        if(state == 3)
        {
            lock = 0;
            return;
        }
        // 24 action slots per type; type 2 with action 5 gives index 53.
        actionIndex = (short)(type * 24 + action);
        // An action with no animation (-1) falls back to action 0 of the same type.
        if(actionTable[actionIndex] == -1)
        {
            action = 0;
            actionIndex = (short)(type * 24);
        }
        prevState = state;
        state = (byte)action;
        if(prevState == state)
            sameStateCount++;
        else
            sameStateCount = 0;
        startAnim(actionTable[actionIndex]);
        actionTick = 0;
        animLength = 0;
        animIndex = -1;
        animIndex = animIndexTable[actionIndex];
        // animIndex stays -1 for actions without motion offsets, which keeps animLength 0 and
        // applyMotion idle.
        if(animIndex >= 0)
            animLength = (byte)animFrames[animIndex].length;
        lock = 0;
        // Health as a percent: 45 of 90 gives 50. A maxHp of 0 throws ArithmeticException, and
        // results above 127 wrap in the byte cast.
        hpPercent = (byte)(curHp * 100 / maxHp);
        loadSpawnSteps(actionTable[actionIndex]);
    }

    public void updateTick(int action)
    {
    	moved = advanceStep();
        // The new action starts when the step reports true, or sooner if it outranks the current
        // one in actionPriorities.
        if(moved || actionPriorities[action] > actionPriorities[state])
        	setAction(action);
        if(effect != null)
        	effect.update();
    }

    private void applyMotion()
    {
    	// State 2 walks by dx or dy along facing; other states add per-tick offsets from
    	// animFrames until actionTick reaches animLength.
    	if(state == 2){
        	switch(facing){
        	case 0: x-=dx; break;//left
        	case 1: y-=dy; break;//up
        	case 2: x+=dx; break;//right
        	case 3: y+=dy; break;//down
        	}
    	}else{
            if(animLength == 0)
                return;
            if(actionTick < animLength)
            {
                x += directions[direction] * animFrames[animIndex][actionTick];
                if(state == 6)
                {
                    x -= directions[direction] * slide;
                    y += drift;
                }
            }
        }
    	if(effect != null){
			effect.x=x;effect.y=y;
		}
    }

    public byte inRange(int i)
    {
        // Returns 0 when strictly less than 100 apart horizontally, otherwise -1, so a gap of
        // exactly 100 gives -1.
        if(i > x)
        {
            if(i - x < 100)
                return 0;
        } else
        if(x - i < 100)
            return 0;
        return -1;
    }
}
