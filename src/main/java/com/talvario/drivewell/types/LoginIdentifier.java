/*
 * Maps login identifier kinds to integer codes and back, with EMAIL as 0 and SMS as 1. A static
 * block fills map from values() when the enum loads, and identifierFrom looks codes up there.
 */
package com.talvario.drivewell.types;

import java.util.HashMap;
import java.util.Map;

public enum LoginIdentifier {

    EMAIL(0), SMS(1);

    public int value;
    public static Map map = new HashMap<Integer, LoginIdentifier>();

    private LoginIdentifier(int value) {
        this.value = value;
    }

    static {
        for (LoginIdentifier pageType : LoginIdentifier.values()) {
            map.put(pageType.value, pageType);
        }
    }

    public static LoginIdentifier identifierFrom(int val) {
        // An unknown code such as 2 throws IllegalArgumentException instead of returning null.
        if (map.get(val) == null) {
            throw new IllegalArgumentException(String.format("LoginIdentifier does not accept value %d", val));
        } else {
            return (LoginIdentifier) map.get(val);
        }
    }

    public int getValue() {
        return value;
    }
}
