/*
 * Server response wrapping a list of driving tips.
 */
package com.talvario.sdk.types;

import java.util.List;

public class DrivingTips extends AppServerResponse {
    public List<DrivingTip> tips;

    public DrivingTips(){}

    public DrivingTips(List<DrivingTip> tips) {
        this.tips = tips;
    }

    /**
     * Requires tips to be set; after the no-argument constructor it stays null until assigned.
     */
    public int size(){
        return tips.size();
    }

    @Override
    public String toString() {
        return new StringBuilder("DrivingTips{tips=").append(tips).append("} ").append(super.toString()).toString();
    }
}
