/*
 * Unit checks on a Mission loaded from one five-short record: counting only after start, capping
 * at the required count, evaluate's codes and flags.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissionTest {

    /** One record: type, parameter, required count, result when met, current count. */
    private static Mission mission(int type, int param, int required, int result) {
        Mission m = new Mission();
        m.load(new short[] {(short) type, (short) param, (short) required, (short) result, 0}, 0, 1, 7);
        return m;
    }

    @Test
    public void countsEventsOnlyWhileStartedAndNeverPastTheRequiredCount() {
        Mission m = mission(0, 5, 2, 1);
        // Before activateIfNew and start, this event is not counted; afterwards, four matching
        // events stop at the required 2 and parameter 6 adds none.
        m.recordEvent(5, 0, 0);
        assertEquals(0, m.conditions[4]);
        m.activateIfNew();
        m.start();
        assertEquals(2, m.status);
        for (int i = 0; i < 4; i++) {
            m.recordEvent(5, 0, 0);
        }
        m.recordEvent(6, 0, 0);
        assertEquals(2, m.conditions[4]);
    }

    @Test
    public void evaluateGivesUnmetMetAndFailed() {
        // Parameter -1 lets event 9 count; once met, a fourth short of 1 gives 4 and 0 gives 3,
        // while unmet reads 2.
        Mission m = mission(0, -1, 1, 1);
        m.activateIfNew();
        m.start();
        assertEquals(2, m.evaluate());
        m.recordEvent(9, 0, 0);
        assertEquals(4, m.evaluate());

        Mission failed = mission(0, -1, 1, 0);
        failed.activateIfNew();
        failed.start();
        failed.recordEvent(9, 0, 0);
        assertEquals(3, failed.evaluate());
    }

    @Test
    public void aFlagOf128OrMoreIsMetOnceSet() {
        Mission m = mission(9, -1, 200, 1);
        m.setFlag(200);
        assertEquals(0, m.flag(200));
    }
}
