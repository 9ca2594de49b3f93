/*
 * Describes one test outcome. It holds a severity type, a numeric code and a message, plus
 * creation and update times, the DFU configuration used, and two conflict flags. The two shorter
 * constructors delegate to the full one with a null configuration, and the two-argument form also
 * sets code to -1. Every field except dfuConfig can be changed later through the setters. toString
 * prints the type, code, message and creation time in a fixed format for logs.
 */
package com.realsil.sdk.dfu.quality;

import androidx.annotation.NonNull;

import com.realsil.sdk.dfu.model.DfuConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TestResult {
    /**
     * Severity levels are numbered in rising order, from 0 for success to 3 for error.
     */
    public final static int TYPE_SUCCESS = 0;
    public final static int TYPE_INFO = 1;
    public final static int TYPE_WARN = 2;
    public final static int TYPE_ERROR = 3;

    /**
     * Holds -1 when the result was built with the two-argument constructor.
     */
    public int code;
    public int type;
    public String message;
    public Date createDate;
    public Date updateDate;

    /**
     * The only final field. It is null for results made with either short constructor.
     */
    public final DfuConfig dfuConfig;

    //version check
    public boolean versionConflict;
    //bank check
    public boolean bankConflict;

    public TestResult(DfuConfig dfuConfig, int type, int code, String message) {
        this.dfuConfig = dfuConfig;
        this.type = type;
        this.code = code;
        this.message = message;
        // Both times start at construction; setUpdateDate is how later changes are stamped.
        createDate = new Date();
        updateDate = new Date();
    }

    public TestResult(int type, String message) {
        this(null, type, -1, message);
    }

    public TestResult(int type, int code, String message) {
        this(null, type, code, message);
    }

    public final DfuConfig getDfuConfig() {
        return dfuConfig;
    }

    public final int getType() {
        return type;
    }

    public final int getCode() {
        return code;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final Date getCreateDate() {
        return createDate;
    }

    public final void setCreateDate(Date date) {
        this.createDate = date;
    }

    public final Date getUpdateDate() {
        return updateDate;
    }

    public final void setUpdateDate(Date date) {
        this.updateDate = date;
    }

    public final boolean isVersionConflict() {
        return versionConflict;
    }

    public final boolean isBankConflict() {
        return bankConflict;
    }

    public final void setVersionConflict(boolean versionConflict) {
        this.versionConflict = versionConflict;
    }

    public final void setBankConflict(boolean bankConflict) {
        this.bankConflict = bankConflict;
    }

    @NonNull
    @Override
    public String toString() {
        // A new formatter is made on each call rather than sharing one. A typical output is
        // "type=3, code=-1, message=timeout, createDate=" followed by a yyyy-MM-dd HH:mm:ss stamp.
        return String.format(Locale.US, "type=%d, code=%d, message=%s, createDate=%s",
                type, code,
                message,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(createDate));
    }
}
