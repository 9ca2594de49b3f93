/*
 * Byte codes for MMI actions, grouped by the existing comments into phone call, media,
 * pass-through, ANC, hardware-test, AP, Tile and RWS sets. Every member is a public static final
 * byte initialised from a literal, so each is a compile-time constant copied into the code that
 * uses it; the class holds no state and needs no call order. Codes at or above 0x80 need a (byte)
 * cast and read back negative. Some members share one value, so code that compares a received byte
 * cannot tell those members apart.
 */
package com.realsil.sdk.bbpro.params;

public final class Mmi {
    public static final byte AU_MMI_NULL = (byte) 0x00;

    /* Phone Call MMI list */
    public static final byte AU_MMI_ADD_REMOVE_SCO = (byte) 0x01;
    public static final byte AU_MMI_FORCE_END_OUTGOING_CALL = (byte) 0x02;
    public static final byte AU_MMI_ANSWER_CALL = (byte) 0x03;
    public static final byte AU_MMI_REJECT_CALL = (byte) 0x04;
    public static final byte AU_MMI_END_ACTIVE_CALL = (byte) 0x05;

    public static final byte AU_MMI_DEV_MIC_MUTE_TOGGLE = (byte) 0x06;
    public static final byte AU_MMI_DEV_MIC_MUTE = (byte) 0x07;
    public static final byte AU_MMI_DEV_MIC_UNMUTE = (byte) 0x08;
    public static final byte AU_MMI_INITIATE_VOICE_DIAL = (byte) 0x09;
    public static final byte AU_MMI_CANCEL_VOICE_DIAL = (byte) 0x0a;
    public static final byte AU_MMI_LAST_NUMBER_REDIAL = (byte) 0x0b;
    public static final byte AU_MMI_SWITCH_TO_SECOND_CALL = (byte) 0x0c;
    public static final byte AU_MMI_TRANSFER_TO_PHONE = (byte) 0x0d;
    public static final byte AU_MMI_QUERY_CURRENT_CALL_LIST = (byte) 0x0e;
    public static final byte AU_MMI_JOIN_TWO_CALLS = (byte) 0x0f;
    public static final byte AU_MMI_RELEASE_HELD_OR_WAITING_CALL = (byte) 0x10;
    public static final byte AU_MMI_RELEASE_ACTIVE_CALL_ACCEPT_HELD_OR_WAITING_CALL = (byte) 0x11;
    public static final byte AU_MMI_CONNECT_HF_LINK = (byte) 0x12;
    public static final byte AU_MMI_DISCONNECT_HF_LINK = (byte) 0x13;
    //Update Phonecall Indicator via MMI
    public static final byte AU_MMI_UPDATE_INDICATOR = (byte) 0x14;

    public static final byte AU_MMI_DEV_MIC_VOL_UP = (byte) 0x15;
    public static final byte AU_MMI_DEV_MIC_VOL_DOWN = (byte) 0x16;

    /**
     * These two codes are declared out of numeric order. They sit between AU_MMI_NFC_DETECT at
     * 0x62 and AU_MMI_AUDIO_PASS_THROUGH at 0x65.
     */
    public static final byte AU_MMI_AUDIO_EFFECT_NEXT = (byte) 0x63;
    public static final byte AU_MMI_AUDIO_EFFECT_PREVIOUS = (byte) 0x64;

    /**
     * 0x38 and 0x39 fill the gap after AU_MMI_AV_REWIND at 0x37. 0x3A, the next code, is used by
     * AU_MMI_DISCONNECT_AV_LINK, which is written in decimal as 58.
     */
    public static final byte AU_MMI_AV_EQ_MODE_UP = (byte) 0x38;
    public static final byte AU_MMI_AV_EQ_MODE_DOWN = (byte) 0x39;
    /**
     * Literals up to 0x7F fit in a signed byte, so this line and others like it need no cast.
     */
    public static final byte AU_MMI_AUDIO_EQ_NEXT = 0x60;
    public static final byte AU_MMI_AUDIO_EQ_PREVIOUS = 0x61;
    public static final byte AU_MMI_AUDIO_EQ_SWITCH = 0x6B;
    public static final byte AU_MMI_NFC_DETECT = 0x62;


    public static final byte AU_MMI_HF_VENDOR_CMD_1 = (byte) 0x20;
    public static final byte AU_MMI_HF_VENDOR_CMD_2 = (byte) 0x21;

    /* Media play control MMI list */
    public static final byte AU_MMI_VOL_UP = (byte) 0x30;
    public static final byte AU_MMI_VOL_DOWN = (byte) 0x31;
    public static final byte AU_MMI_AV_PLAY_PAUSE = (byte) 0x32;
    public static final byte AU_MMI_AV_STOP = (byte) 0x33;
    public static final byte AU_MMAU_MMI_AV_FWD = (byte) 0x34;
    public static final byte AU_MMI_AV_BWD = (byte) 0x35;
    public static final byte AU_MMI_AV_FASTFORWARD = (byte) 0x36;
    public static final byte AU_MMI_AV_REWIND = (byte) 0x37;
    public static final byte AU_MMI_AV_FASTFORWARD_RELEASE = (byte) 0x3b;
    public static final byte AU_MMI_AV_REWIND_RELEASE = (byte) 0x3C;

    /**
     * The cast wraps values above 0x7F into negative numbers: 0xF9 is stored as -7 and 0xF8 as -8.
     */
    public static final byte AU_MMI_AV_RESUME = (byte) 0xF9;
    public static final byte AU_MMI_AV_PAUSE = (byte) 0xF8;

    /**
     * These reuse 0x30 and 0x31 from AU_MMI_VOL_UP and AU_MMI_VOL_DOWN, so a switch statement
     * cannot list a code from each pair as separate case labels.
     */
    public static final byte AU_MMI_DEV_SPK_VOL_UP = (byte) 0x30;
    public static final byte AU_MMI_DEV_SPK_VOL_DOWN = (byte) 0x31;
    public static final byte AU_MMI_DEV_SPK_MUTE = (byte) 0x3D;
    public static final byte AU_MMI_DEV_SPK_UNMUTE = (byte) 0x3E;

    public static final byte AU_MMI_AUDIO_PASS_THROUGH = (byte) 0x65;
    public static final byte AU_MMI_OUTPUT_INDICATION_1 = (byte) 0x67;
    public static final byte AU_MMI_OUTPUT_INDICATION_2 = (byte) 0x68;
    public static final byte AU_MMI_OUTPUT_INDICATION_3 = (byte) 0x69;
    public static final byte AU_MMI_SWITCH_NEXT_VOICE_PROMPT_LANGUAGE = (byte) 0x66;

    /**
     * 0x84 to 0x86 form one run with AU_MMI_AUDIO_PASS_THROUGH_NR_SWITCH, and 0x92 to 0x94 form a
     * second run.
     */
    public static final byte AU_MMI_AUDIO_PASS_THROUGH_VOL_UP = (byte) 0x85;
    public static final byte AU_MMI_AUDIO_PASS_THROUGH_VOL_DOWN = (byte) 0x86;
    public static final byte AU_MMI_AUDIO_PASS_THROUGH_NR_SWITCH = (byte) 0x84;
    public static final byte AU_MMI_AUDIO_APT_VOL_UP = (byte) 0x92;
    public static final byte AU_MMI_AUDIO_APT_VOL_DOWN = (byte) 0x93;
    public static final byte AU_MMI_AUDIO_APT_VOICE_FOCUS = (byte) 0x94;
    public static final byte AU_MMI_AUDIO_ANC_APT_ALL_OFF = (byte) 0x83;
    public static final byte AU_MMI_AUDIO_DUAL_EFFECT_SWITCH = (byte) 0x89;
    public static final byte AU_MMI_AUDIO_VAD_CLOSE = (byte) 0x88;
    public static final byte AU_MMI_GAMING_MODE_SWITCH = (byte) 0x80;

    /**
     * 0xB2 is stored as -78 (178 - 256). A comparison with an int such as 0xB2 fails unless the
     * byte is first masked with 0xFF.
     */
    public static final byte AU_MMI_XIAOAI_WAKEWORD = (byte) 0xB2;
    public static final byte AU_MMI_ALEXA_WAKEWORD = (byte) 0xB0;
    public static final byte AU_MMI_MS_TEAMS_BUTTON = (byte) 0xA9;
    /**
     * The six SD playback codes fill 0xC0 to 0xC5 without gaps, although they are declared out of
     * order.
     */
    public static final byte AU_MMI_SD_PLAYBACK_SWITCH = (byte) 0xC0;
    public static final byte AU_MMI_SD_PLAYBACK_BWD = (byte) 0xC3;
    public static final byte AU_MMI_SD_PLAYBACK_FWD = (byte) 0xC2;
    public static final byte AU_MMI_SD_PLAYBACK_BWD_PLAYLIST = (byte) 0xC5;
    public static final byte AU_MMI_SD_PLAYBACK_FWD_PLAYLIST = (byte) 0xC4;
    public static final byte AU_MMI_SD_PLAYPACK_PAUSE = (byte) 0xC1;

    /**
     * These are written in decimal: 89 is 0x59 and 58 is 0x3A, so both fall inside the hex ranges
     * used elsewhere.
     */
    public static final byte AU_MMI_DEV_DISCONNECT_ALL_LINK = 89;
    public static final byte AU_MMI_DISCONNECT_AV_LINK = 58;

    /**
     * 81 is 0x51, 82 is 0x52 and 86 is 0x56. The value 86 is also used by
     * AU_MMI_DEV_POWER_OFF_BUTTON_PRESS.
     */
    public static final byte MMI_DEV_ENTER_PAIRING_MODE = 81;
    public static final byte MMI_DEV_EXIT_PAIRING_MODE = 82;
    public static final byte MMI_DEV_POWER_OFF = 86;
    /**
     * These aliases copy the constants above, so each alias and its source are the same byte.
     */
    public static final byte AU_MMI_DEV_ENTER_PAIRING_MODE = MMI_DEV_ENTER_PAIRING_MODE;
    public static final byte AU_MMI_DEV_EXIT_PAIRING_MODE = MMI_DEV_EXIT_PAIRING_MODE;
    /**
     * 80 is 0x50, the lowest code in this decimal 0x50 to 0x5C group.
     */
    public static final byte AU_MMI_DISC_LINK_AND_ENTER_PAIRING_MODE = 80;

    /**
     * Hardware Test MMI
     */
    public static final byte AU_MMI_UNDEFINED = (byte) 0xFF;
    /**
     * These are stored as negative bytes: 0xF1 as -15, 0xF0 as -16 and 0xA1 as -95.
     */
    public static final byte AU_MMI_ENTER_SINGLE_MODE = (byte) 0xF1;
    public static final byte AU_MMI_START_ROLESWAP = (byte) 0xF0;
    public static final byte AU_MMI_DUT_TEST_MODE = (byte) 0xA1;

    /**
     * Ancs
     */
    public static final byte AU_MMI_ANC_CYCLE = (byte) 0xD2;
    public static final byte AU_MMI_LISTENING_MODE_CYCLE = (byte) 0xD1;
    public static final byte AU_MMI_LIGHT_SENSOR_ON_OFF = (byte) 0xD3;
    public static final byte AU_MMI_AIRPLANE_MODE = (byte) 0xD4;
    public static final byte AU_MMI_ANC_ON_OFF = (byte) 0xD0;

    /**
     * AP MMI
     */
    public static final byte AU_MMI_LED2_SWITCH = 0x6D;
    public static final byte AU_MMI_FORCE_ENTER_PAIR_MODE = 0x6C;
    public static final byte AU_MMI_MIC_SWITCH = 0x6A;
    public static final byte AU_MMI_RESET_TO_UNINITIAL_STATE_BY_SPP = 0x6F;
    public static final byte AU_MMI_ENTER_DUT_FROM_SPP = 0x5C;
    public static final byte AU_MMI_RWS_BUNDLE_PAIRING = 0x75;
    public static final byte AU_MMI_DEV_FACTORY_RESET_TO_DEFAULT = 0x58;
    /**
     * 90 is 0x5A and 91 is 0x5B. Together with 0x58 and 0x5C they fill the upper part of the 0x50
     * group.
     */
    public static final byte AU_MMI_DEV_FACTORY_RESET_BY_SPP = 90;
    public static final byte AU_MMI_DEV_RWS_FACTORY_BY_SPP = 91;
    /**
     * 84 to 87 are 0x54 to 0x57. 86 also equals MMI_DEV_POWER_OFF, so a byte of 86 cannot be
     * matched to one of the two.
     */
    public static final byte AU_MMI_DEV_POWER_ON_BUTTON_PRESS = 84;
    public static final byte AU_MMI_DEV_POWER_ON_BUTTON_RELEASE = 85;
    public static final byte AU_MMI_DEV_POWER_OFF_BUTTON_PRESS = 86;
    public static final byte AU_MMI_DEV_POWER_OFF_BUTTON_RELEASE = 87;

    /**
     * Tile
     */
    public static final byte AU_MMI_ENTER_PAIRING_MODE_LONG_PRESS = 0x7A;

    /**
     * AU RWS MMI
     */
    public static final byte AU_MMI_RWS_PAIRING_MODE = 0x70;
    public static final byte AU_MMI_RWS_LINKBACK = 0x71;
    public static final byte AU_MMI_RWS_CANCEL_PAIRING = 0x72;
    public static final byte AU_MMI_RWS_DISCONNECT = 0x73;
    public static final byte AU_MMI_RWS_SWITCH_CHANNEL = 0x74;
    public static final byte AU_MMI_RWS_RESET_TO_DEFAULT = 0x76;
    public static final byte AU_MMI_RWS_POWER_OFF = 0x77;
    public static final byte AU_MMI_RWS_TO_SPK1_EXIT_SNIFF = 0x78;
    public static final byte AU_MMI_RWS_SYNC_RINGTONE = 0x79;
    public static final byte AU_MMI_RWS_SAVE_CFG = 0x7B;
    public static final byte AU_MMI_RWS_LOAD_CFG = 0x7C;
    public static final byte AU_MMI_RWS_SYNC_LK_PRI = 0x7D;
    public static final byte AU_MMI_RWS_SYNC_LK_SEC = 0x7E;

    /**
     * 0x53 is 83, inside the decimal 0x50 group above.
     */
    public static final byte AU_MMI_DEV_LINK_LAST_DEVICE = 0x53;
    /**
     * Both names hold 0xA0, which is stored as -96.
     */
    public static final byte AU_MMI_OTA_OVER_BLE_START = (byte) 0xA0;
    public static final byte APP_MMI_ENTER_ADVERTISING_MODE = (byte) 0xA0;
}
