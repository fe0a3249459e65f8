package com.ixtenix.funnetworks.agegate;

/**
 * Age gate answer as stored under prefs "com.ixtenix.agegate"/"ageGateResponse", with the values
 * of BaseAdManager.AGE_GATE_*. GRID_LIMIT_PENDING: the answer waits for the grid, which decides
 * the age limit.
 */
public enum AgeGateState {
    AGE_GATE_NEVER_USED(0),
    AGE_GATE_PASSED(1),
    AGE_GATE_FAILED(2),
    AGE_GATE_CANCELLED(3),
    AGE_GATE_GRID_LIMIT_PENDING(4);

    private final int value;

    AgeGateState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** An unknown stored value reads as never used. */
    public static AgeGateState fromValue(int value) {
        for (AgeGateState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return AGE_GATE_NEVER_USED;
    }
}
