/*
 * Wraps one task tag in an immutable request.
 */
package com.talvario.sdk.types;

public class RemoteTaskRequest {
    public final String tag;

    public RemoteTaskRequest(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Printed under the label TaskCompleted rather than the class name.
        return "TaskCompleted{" +
                "tag='" + tag + '\'' +
                '}';
    }
}
