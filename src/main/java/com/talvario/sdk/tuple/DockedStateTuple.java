/*
 * Holds two docking flags, isDocked and isCar, as a Tuple that compares by value.
 */
package com.talvario.sdk.tuple;

public class DockedStateTuple extends Tuple {
    public final boolean isDocked;
    public final boolean isCar;

    public DockedStateTuple(boolean isDocked, boolean isCar) {
        this.isDocked = isDocked;
        this.isCar = isCar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals a DockedStateTuple, even
        // when its flags match.
        if ((null == o) || (DockedStateTuple.class != o.getClass())) return false;

        DockedStateTuple that = (DockedStateTuple)o;

        if ((that.isDocked != isDocked) || (that.isCar != isCar)) return false;

        return true;
    }

    @Override
    public String toString() {
        return "DockedStateTuple{" +
                "isDocked=" + isDocked +
                ", isCar=" + isCar +
                '}';
    }
}
