package com.talvario.sdk.types;

/**
 * How the user travelled on a trip: the user's own label or the server's classification label
 * (sent as the constant name). The local tables keep the codes of
 * {@link #getUserTransportationModeCode}; 0 (DRIVER) is the column default for the
 * classification label.
 */
public enum UserTransportationMode {
    DRIVER,
    PASSENGER,
    NOTCAR,
    BIKE,
    BOAT,
    BUS,
    FOOT,
    MOTORCYCLE,
    PLANE,
    TRAIN,
    OTHER;

    /**
     * Unknown codes give OTHER.
     */
    public static UserTransportationMode getUserTransportationMode(int code) {
        switch (code) {
            case 0:
                return DRIVER;
            case 1:
                return PASSENGER;
            case 2:
                return NOTCAR;
            case 3:
                return BIKE;
            case 4:
                return BOAT;
            case 5:
                return BUS;
            case 6:
                return FOOT;
            case 7:
                return MOTORCYCLE;
            case 8:
                return PLANE;
            case 9:
                return TRAIN;
            case 10:
            default:
                return OTHER;
        }
    }

    /**
     * A null mode gives 0, the code of DRIVER.
     */
    public static int getUserTransportationModeCode(UserTransportationMode mode) {
        if (mode == null) {
            return 0;
        }
        switch (mode) {
            case PASSENGER:
                return 1;
            case NOTCAR:
                return 2;
            case BIKE:
                return 3;
            case BOAT:
                return 4;
            case BUS:
                return 5;
            case FOOT:
                return 6;
            case MOTORCYCLE:
                return 7;
            case PLANE:
                return 8;
            case TRAIN:
                return 9;
            case OTHER:
                return 10;
            case DRIVER:
            default:
                return 0;
        }
    }
}
