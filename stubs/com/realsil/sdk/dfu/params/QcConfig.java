// Stand-in for the vendor SDK class com.realsil.sdk.dfu.params.QcConfig (absent), written from its callers: the
// quality-check switches of a DFU run.
package com.realsil.sdk.dfu.params;

public class QcConfig {
    public boolean aes, bufferCheck, copyFail, skipFail, stress;

    @Override
    public String toString() {
        return "QcConfig{aes=" + aes + ", bufferCheck=" + bufferCheck + ", copyFail=" + copyFail + ", skipFail=" + skipFail + ", stress=" + stress + "}";
    }

    public static class Builder {
        private final QcConfig c = new QcConfig();

        public Builder aes(boolean v) { c.aes = v; return this; }
        public Builder buffercheck(boolean v) { c.bufferCheck = v; return this; }
        public Builder copyFail(boolean v) { c.copyFail = v; return this; }
        public Builder skipFail(boolean v) { c.skipFail = v; return this; }
        public Builder stress(boolean v) { c.stress = v; return this; }
        public QcConfig build() { return c; }
    }
}
