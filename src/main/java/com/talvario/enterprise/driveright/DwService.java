/*
 * Declares a service type for this build that inherits all base service behavior unchanged.
 */
package com.talvario.enterprise.driveright;

public class DwService extends com.talvario.drivewell.app.DwService {
}
