/*
 * Holds one mutable boolean flag, false until setEnabled changes it.
 */
package com.talvario.sdk;

public class FlagHolder {
    public boolean enabled = false;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
