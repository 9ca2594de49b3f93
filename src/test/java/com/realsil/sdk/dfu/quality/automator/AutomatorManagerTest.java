/*
 * Checks that AutomatorManager.getExistTestCases, given a bank-enabled device with IC type 5 and
 * spec version 1, puts IC5 bank cases first. Only the first two returned cases are checked: their
 * names in order, their IC type 5 and their bank support.
 */
package com.realsil.sdk.dfu.quality.automator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The version and work-mode cases chosen for a bank-enabled IC5 device are IC5 bank cases. */
@RunWith(RobolectricTestRunner.class)
public class AutomatorManagerTest {
    @Test
    public void ic5BankCasesForNewVersionAndPriorityMode() {
        OtaDeviceInfo info = new OtaDeviceInfo();
        info.icType = 5;
        info.bankEnabled = true;
        info.specVersion = 1;
        List<AutomatorCase> cases = AutomatorManager.getExistTestCases(info, true, 1, true);
        assertEquals("IC5_B1_F11", cases.get(0).getName());
        assertEquals("IC5_B1_F13", cases.get(1).getName());
        for (AutomatorCase c : cases.subList(0, 2)) {
            assertEquals(5, c.getIcType());
            assertTrue(c.isBankSupported());
        }
    }
}
