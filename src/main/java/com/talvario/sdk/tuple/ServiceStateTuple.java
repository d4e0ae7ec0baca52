/*
 * Holds a service state together with a foreground flag and the app importance, as a Tuple that
 * prints itself for logs.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.ServiceState;

public class ServiceStateTuple extends Tuple {
    public final boolean isForeground;
    public final ServiceState state;
    public final AppImportance appImportance;

    public ServiceStateTuple(boolean isForeground, ServiceState state, AppImportance appImportance) {
        this.isForeground = isForeground;
        this.state = state;
        this.appImportance = appImportance;
    }

    @Override
    public String toString() {
        // A null state or importance prints as null.
        return "ServiceStateTuple{" +
                "isForeground=" + isForeground +
                ", state=" + state +
                ", appImportance=" + appImportance +
                '}';
    }
}
