/*
 * Holds a mission's goals as 5-short condition records (type, parameter, required count, outcome,
 * current count) and moves its status from 0 through 1 and 2 to 3 or 4. Game events raise the
 * current count of matching records through recordEvent, recordSignal, the flag methods and the
 * advance methods. evaluate acts only at status 2 and checks records in order. A record not yet
 * reached leaves the status as it is, and one whose outcome is 0 sets status 3. Status 4 follows
 * when every record passes.
 */
package com.game.core;

public class Mission
{

    public short conditions[];
    
    public byte conditionCount;
    
    public int expReward;
    
    public int goldReward;
    
    public int triggered;
    
    public String label;
    
    public int score;
    
    public byte status;
    
    public int taskId;
    
    public byte mainTarget;
    
    public byte requiredItem;

    public Mission()
    {
        expReward = 0;
        goldReward = 0;
        triggered = 0;
        label = "";
        score = 0;
        status = 0;
        taskId = 0;
        mainTarget = -1;
        requiredItem = -1;
    }

    /**
     * Copies conditionCount records starting at record triggerIndex, so index 3 with 2 records
     * copies inputData[15] to [24]. mainTarget comes from the last type 7 record. requiredItem
     * comes from the last type 1 record whose parameter is at least 15. Each stays -1 if no such
     * record exists.
     */
    public void load(short inputData[], int triggerIndex, int conditionCount, int missionId)
    {
        status = 0;
        this.conditionCount = (byte)conditionCount;
        conditions = new short[conditionCount * 5];
        taskId = missionId;
        int offset = triggerIndex * 5;
        mainTarget = -1;
        requiredItem = -1;
        for(int i = 0; i < conditions.length; i++)
            conditions[i] = inputData[offset + i];

        for(int i = 0; i < conditions.length; i += 5)
            if(conditions[i] == 7)
                mainTarget = (byte)conditions[i + 1];
            else
            if(conditions[i] == 1 && conditions[i + 1] >= 15)
                requiredItem = (byte)conditions[i + 1];

        triggered = 0;
    }

    public void setRewardAmounts(int index, int value)
    {
        expReward = index;
        goldReward = value;
    }

    public void activate()
    {
        triggered = 1;
    }

    /**
     * Returns 0 as soon as any record of this type has reached its required count, and 1 if none
     * has, including when the type is absent.
     */
    public byte isTypeDone(byte type)
    {
        for(int i = 0; i < conditions.length; i += 5)
            if(conditions[i] == type && conditions[i + 2] <= conditions[i + 4])
                return 0;

        return 1;
    }

    /**
     * Sets the current count of the first type 9 record for this flag (parameter -1) to the flag
     * value, which equals its required count, so flag() then returns 0; returns 1 when no such
     * record exists.
     */
    public byte setFlag(int flag)
    {
        for(int index = 0; index < conditions.length; index += 5)
            if(conditions[index] == 9 && conditions[index + 1] == -1 && conditions[index + 2] == flag)
            {
                conditions[index + 4] = (short)flag;
                return 0;
            }

        return 1;
    }

    public void clearFlag(int flag)
    {
        for(int index = 0; index < conditions.length; index += 5)
            if(conditions[index] == 9 && conditions[index + 1] == -1 && conditions[index + 2] == flag)
                conditions[index + 4] = 0;

    }

    public byte flag(int flag)
    {
        // Returns 0 when the type 9 record of this flag is set (met, as evaluate counts it), 1
        // otherwise.
        for(int index = 0; index < conditions.length; index += 5)
            if(conditions[index] == 9 && conditions[index + 1] == -1 && conditions[index + 2] == flag && conditions[index + 4] >= conditions[index + 2])
                return 0;

        return 1;
    }

    /**
     * Counts only at status 2: types 0, 1 and 11 match event, type1 and type2 in turn, a parameter
     * of -1 matches any value, and counts stop at the required count; one call can raise several
     * records.
     */
    public void recordEvent(int event, int type1, int type2)
    {
        if(status != 2)
            return;
        for(int i = 0; i < conditions.length; i += 5)
        {
            if(conditions[i] == 0 && (conditions[i + 1] == event || conditions[i + 1] == -1) && conditions[i + 4] < conditions[i + 2])
                conditions[i + 4]++;
            if(conditions[i] == 1 && (conditions[i + 1] == type1 || conditions[i + 1] == -1) && conditions[i + 4] < conditions[i + 2])
                conditions[i + 4]++;
            if(conditions[i] == 11 && (conditions[i + 1] == type2 || conditions[i + 1] == -1) && conditions[i + 4] < conditions[i + 2])
                conditions[i + 4]++;
        }
    }

    public void recordSignal(int signal)
    {
        for(int index = 0; index < conditions.length; index += 5)
            if(conditions[index] == 8 && conditions[index + 1] == -1 && signal == 1)
                conditions[index + 4]++;
    }

    /**
     * Raises only the first matching record still below its required count and returns 0, or
     * returns 1 when none qualifies; advanceUnbounded is the same without the cap.
     */
    public byte advanceCondition(int type, int param)
    {
        for(int i = 0; i < conditions.length; i += 5)
            if(conditions[i] == type && conditions[i + 1] == param && conditions[i + 4] < conditions[i + 2])
            {
                conditions[i + 4]++;
                return 0;
            }

        return 1;
    }

    public byte advanceUnbounded(int type, int param)
    {
        for(int i = 0; i < conditions.length; i += 5)
            if(conditions[i] == type && conditions[i + 1] == param)
            {
                conditions[i + 4]++;
                return 0;
            }

        return 1;
    }

    /**
     * For type 10 a match also runs evaluate, then sets status 3 unless the result was 4, so
     * status 3 is set even when the mission was not at status 2.
     */
    public byte advanceAndEvaluate(int type, int param)
    {
        for(int i = 0; i < conditions.length; i += 5)
            if(conditions[i] == type && conditions[i + 1] == param)
            {
                conditions[i + 4]++;
                if(type == 10)
                {
                    evaluate();
                    if(status != 4)
                        status = 3;
                }
                return 0;
            }

        return 1;
    }

    public byte[] getRewards()
    {
        return (new byte[] {
            mainTarget, requiredItem
        });
    }

    public void start()
    {
        if(status == 1)
            status = 2;
        activate();
    }

    public void activateIfNew()
    {
        if(status == 0)
            status = 1;
    }

    public byte evaluate()
    {
        if(status == 2)
        {
            // The first record that does not pass returns at once, so type 4 records after it are
            // not lowered on that pass.
            for(int i = 0; i < conditionCount; i++)
            {
                if(conditions[i * 5] == 4 && triggered > 0)
                    conditions[i * 5 + 2]--;
                switch(conditionResultAt(conditions, i * 5))
                {
                    case -1: 
                        return status;

                    case 0:
                        status = 3;
                        return status;

                    default:
                        break;
                }
            }

            status = 4;
        }
        return status;
    }

    /**
     * With required 3 and outcome 2, current 3 returns 2 and the record passes, and current 1
     * returns -1. A type 4 record with outcome 0 passes while below its count. evaluate lowers
     * that count each pass, so with required 2 and current 0 it passes once and the second pass
     * returns 0, setting status 3.
     */
    private byte conditionResult(short conditionType, short requiredCount, short failResult, short currentCount)
    {
        if(currentCount >= requiredCount)
            return (byte)failResult;
        if(conditionType == 4 && failResult == 0)
            return 1;
        return -1;
    }

    private byte conditionResultAt(short conditions[], int condOffset)
    {
        return conditionResult(conditions[condOffset], conditions[condOffset + 2], conditions[condOffset + 3], conditions[condOffset + 4]);
    }
}
