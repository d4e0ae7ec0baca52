/*
 * Names two app events: new drive results and an initial location push.
 */
package com.talvario.sdk.types;

public enum AppEvent {
  NEW_DRIVE_RESULTS,
  PUSHED_INITIAL_LOCATION,
}
