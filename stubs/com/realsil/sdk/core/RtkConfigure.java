// Stand-in for the vendor SDK class com.realsil.sdk.core.RtkConfigure (absent), written from its callers.
package com.realsil.sdk.core;

public class RtkConfigure {
    public boolean debugEnabled;
    public boolean printLog = true;
    public String logTag = "Realtek";
    public int globalLogLevel = 2;

    public static class Builder {
        private final RtkConfigure c = new RtkConfigure();

        public Builder debugEnabled(boolean v) { c.debugEnabled = v; return this; }
        public Builder printLog(boolean v) { c.printLog = v; return this; }
        public Builder logTag(String v) { c.logTag = v; return this; }
        public Builder globalLogLevel(int v) { c.globalLogLevel = v; return this; }
        public RtkConfigure build() { return c; }
    }
}
