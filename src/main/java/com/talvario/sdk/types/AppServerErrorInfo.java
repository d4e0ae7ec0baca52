/*
 * Extra server error detail listing the names of fields that caused a conflict.
 */
package com.talvario.sdk.types;

import java.util.List;

public class AppServerErrorInfo {
    public List<String> conflictFields;

    @Override
    public String toString() {
        return "AppServerErrorInfo{" +
                "conflictFields=" + conflictFields +
                '}';
    }
}
