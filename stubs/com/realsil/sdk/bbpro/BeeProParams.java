// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.BeeProParams (absent), written from its callers.
package com.realsil.sdk.bbpro;

public class BeeProParams {
    public boolean autoConnectOnStart, listenHfp, functionModuleEnabled, otaModuleEnabled, eqModuleEnabled, ttsModuleEnabled;

    public static class Builder {
        private final BeeProParams p = new BeeProParams();

        public Builder autoConnectOnStart(boolean v) { p.autoConnectOnStart = v; return this; }
        public Builder listenHfp(boolean v) { p.listenHfp = v; return this; }
        public Builder functionModuleEnabled(boolean v) { p.functionModuleEnabled = v; return this; }
        public Builder otaModuleEnabled(boolean v) { p.otaModuleEnabled = v; return this; }
        public Builder eqModuleEnabled(boolean v) { p.eqModuleEnabled = v; return this; }
        public Builder ttsModuleEnabled(boolean v) { p.ttsModuleEnabled = v; return this; }
        public BeeProParams build() { return p; }
    }
}
