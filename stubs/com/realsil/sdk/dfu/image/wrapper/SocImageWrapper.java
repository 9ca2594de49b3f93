// Stand-in for the vendor SDK class com.realsil.sdk.dfu.image.wrapper.SocImageWrapper (absent), written from its
// callers: the display name (from the held ImageId table) and formatted version of an image on the target.
package com.realsil.sdk.dfu.image.wrapper;

import com.realsil.sdk.dfu.image.constants.ImageId;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.lang.reflect.Field;

public class SocImageWrapper extends BinImageWrapper {

    public static class Builder {
        private final SocImageWrapper w = new SocImageWrapper();

        public Builder setDeviceInfo(OtaDeviceInfo info) { return this; }
        public Builder setImageVersion(int v) { w.imageVersion = v; return this; }
        public Builder setBitNumber(int bitNumber) { if (w.name.equals("Image")) w.name = "Image " + bitNumber; return this; }

        public Builder setImageId(int imageId) {
            for (Field f : ImageId.Bbpro.class.getFields()) {
                try {
                    if (f.getInt(null) == imageId) {
                        w.name = f.getName();
                        break;
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
            return this;
        }

        public SocImageWrapper build() { return w; }
    }
}
