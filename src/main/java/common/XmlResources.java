/*
 * Exposes the batch preference screen's XML resource id as a constant.
 */
package common;

import com.realsil.ota.R;

public final class XmlResources {
    public static final int pref_batch = R.xml.pref_batch;
}
