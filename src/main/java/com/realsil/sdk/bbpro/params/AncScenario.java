/*
 * Integer codes for ANC scenarios: 0 is none, 1 to 8 name specific scenarios, and 255 marks an
 * unknown one.
 */
package com.realsil.sdk.bbpro.params;

public final class AncScenario {
    /**
     * 255 lies outside the 0 to 8 range used by the other codes.
     */
    public static final int UNKNOWN = 255;
    public static final int NA = 0;
    public static final int HIGH_ANC_MODE = 1;
    public static final int LOW_ANC_MODE = 2;
    public static final int FAMILY_MODE = 3;
    public static final int LIBRARY_MODE = 4;
    public static final int AIRPLANE_MODE = 5;
    public static final int SUBWAY_MODE = 6;
    public static final int OUTDOOR_MODE = 7;
    public static final int RUNNING_MODE = 8;
}
