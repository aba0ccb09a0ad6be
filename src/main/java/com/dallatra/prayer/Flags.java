/*
 * Holds constant boolean switches for other code to test. Because they are static final, branches
 * on them are settled at compile time.
 */
package com.dallatra.prayer;

/** compile-time flags */
public class Flags {

    public static final boolean DIRECT_UPDATE = true;
    
    public static final boolean AZKAR_VERIFIED   = true; 
    public static final boolean AZKAR_OPENDUA   = false;
    public static final boolean AZKAR_TASBIH    = false;

    public static final boolean HOLD_AZKAR       = false;
    public static final boolean HOLD_UNLICENSED = false;

    public static final boolean QURAN_PD_AUDIO = false;
    public static final boolean QURAN_TAP_PLAYS_AUDIO = true;
}
