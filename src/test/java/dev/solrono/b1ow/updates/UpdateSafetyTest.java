/*
 * Truth-table checks for UpdateSafety's two predicates.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateSafetyTest {
    /**
     * Focus needs either of the first two flags together with the third. With the third false,
     * focus fails even when both of the others are true.
     */
    @Test public void focusedNeedsTheActivityMountedAndInFront() {
        assertTrue(UpdateSafety.focused(true, false, true));
        assertTrue(UpdateSafety.focused(false, true, true));
        assertFalse(UpdateSafety.focused(false, false, true));
        assertFalse(UpdateSafety.focused(true, true, false));
    }

    /**
     * Installing is allowed when all five flags are true or all five are false. Setting any single
     * one of the last four alone refuses it.
     */
    @Test public void mayInstallAtASafePointOrUnseenInTheBackground() {
        assertTrue(UpdateSafety.mayInstall(true, true, true, true, true));
        assertTrue(UpdateSafety.mayInstall(false, false, false, false, false));
        assertFalse(UpdateSafety.mayInstall(false, false, false, false, true));
        assertFalse(UpdateSafety.mayInstall(false, true, false, false, false));
        assertFalse(UpdateSafety.mayInstall(false, false, true, false, false));
        assertFalse(UpdateSafety.mayInstall(false, false, false, true, false));
    }
}
