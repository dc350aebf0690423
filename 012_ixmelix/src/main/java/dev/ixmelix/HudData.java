/*
 * Fixed indices into a snapshot of SIZE entries. SLOT, SLOT_MAX, CRES and CRES_MAX start runs:
 * SLOT covers 11 to 19 and CRES 38 to 41.
 */
package dev.ixmelix;

/** Field indices of the HUD data snapshot. */
public final class HudData {
    private HudData() {}

    public static final int ROLLED = 0, CLASS = 1, LEVEL = 2, XP = 3, NEXT = 4, MAXLVL = 5,
        RECOVER = 6, SW = 7, SW_MAX = 8, AS = 9, AS_MAX = 10, SLOT = 11, SLOT_MAX = 20,
        INDOM = 29, INDOM_MAX = 30, HINSP = 31, FREST = 32, SUB = 33, RACE = 34, RUSES = 35,
        RUSES_MAX = 36, RTIMER = 37, CRES = 38, CRES_MAX = 42, CSTATE = 46, CTIMER = 47,
        CONC = 48, RIDER = 49, SIZE = 50;
}
