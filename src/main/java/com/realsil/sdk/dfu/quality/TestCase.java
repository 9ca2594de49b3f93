/*
 * Base record for one test case: a name, an integer state, creation and update dates, and an
 * optional TestResult. The states fall into two groups. Pending and processing sit below 0x2000,
 * while validation and the final outcomes use values in the 0x2000 range. getStateCaption turns
 * the current state into the label shown to users.
 */
package com.realsil.sdk.dfu.quality;

import java.util.Date;

public class TestCase {

    /**
     * case is pending
     */
    public final static int STATE_INIT = 0x0000;

    /**
     * case is processing
     */
    public final static int STATE_PROCESSING = 0x1000;

    /**
     * case is being validated
     */
    public final static int STATE_VALIDATING = 0x2001;

    /**
     * The three outcome states: pass, fail, and exception. STATE_COMPLETE sits just below them.
     */
    public final static int STATE_PASS = 0x2002;

    public final static int STATE_FAIL = 0x2003;

    public final static int STATE_EXCEPTION = 0x2004;

    /**
     * 流程完全结束, 即测试有最终结果
     */
    public final static int STATE_COMPLETE = 0x2000;

    public String name;
    public int state;
    /**
     * Both dates are set when the object is built; subclasses can overwrite them through the
     * setters.
     */
    public Date createDate = new Date();
    public Date updateDate = new Date();
    public TestResult testResult;

    public final Date getCreateDate() {
        return createDate;
    }

    public final String getName() {
        return name;
    }

    public final int getState() {
        return state;
    }

    /**
     * STATE_COMPLETE has no case, so it returns null, as does any unknown value. STATE_EXCEPTION
     * is shown as "WARNING", not "EXCEPTION".
     */
    public final String getStateCaption() {
        switch (state) {
            case STATE_INIT:
                return "PENDING";
            case STATE_PROCESSING:
                return "PROCESSING";
            case STATE_VALIDATING:
                return "VALIDATING";
            case STATE_PASS:
                return "PASS";
            case STATE_FAIL:
                return "FAIL";
            case STATE_EXCEPTION:
                return "WARNING";
            default:
                return null;
        }
    }

    public final TestResult getTestResult() {
        return testResult;
    }

    public final Date getUpdateDate() {
        return updateDate;
    }

    public final void setCreateDate(Date date) {
        createDate = date;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void setTestResult(TestResult result) {
        testResult = result;
    }

    public final void setUpdateDate(Date date) {
        updateDate = date;
    }
}
