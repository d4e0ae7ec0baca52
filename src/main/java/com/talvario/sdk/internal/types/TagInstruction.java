/*
 * Pairs a characteristic identifier with a data string for one instruction to the tag. Both are
 * stored as given and printed by toString.
 */
package com.talvario.sdk.internal.types;

public class TagInstruction {
    public final String characteristic;
    public final String data;

    public TagInstruction(String characteristic, String data) {
        this.characteristic = characteristic;
        this.data = data;
    }

    @Override
    public String toString() {
        return "TagInstruction{" +
                "characteristic='" + characteristic + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
