package com.talvario.sdk.tuple;

/**
 * Snapshot of the battery state. All fields are copied from the constructor arguments unchanged.
 */
public class BatteryTuple extends Tuple {
    public static final String TAG = "BatteryTuple";

    public final int level, health, plugged, scale, status, temperature, voltage;
    public final boolean present, low;
    public final String technology;
    /**
     * Boxed so a missing power-save state can be stored as null.
     */
    public final Boolean powerSave;

    public BatteryTuple(final int level,
                        final int health,
                        final int plugged,
                        final int scale,
                        final boolean present,
                        final int status,
                        final String technology,
                        final int temperature,
                        final int voltage,
                        final boolean low,
                        final Boolean powerSave
    ) {
        this.level = level;
        this.health = health;
        this.plugged = plugged;
        this.scale = scale;
        this.present = present;
        this.status = status;
        this.technology = technology;
        this.temperature = temperature;
        this.voltage = voltage;
        this.low = low;
        this.powerSave = powerSave;
    }

    /**
     * The low field is not compared. Two tuples that differ only in low are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BatteryTuple that = (BatteryTuple) o;

        if (level != that.level) return false;
        if (health != that.health) return false;
        if (plugged != that.plugged) return false;
        if (scale != that.scale) return false;
        if (present != that.present) return false;
        if (status != that.status) return false;
        if (temperature != that.temperature) return false;
        if (voltage != that.voltage) return false;
        if (technology != null ? !technology.equals(that.technology) : that.technology != null)
            return false;
        // Null-safe: two null powerSave values count as equal.
        return powerSave != null ? powerSave.equals(that.powerSave) : that.powerSave == null;
    }

    /**
     * Leaves out low, matching equals, so equal tuples still share a hash code.
     */
    @Override
    public int hashCode() {
        int result = level;
        result = 31 * result + health;
        result = 31 * result + plugged;
        result = 31 * result + scale;
        result = 31 * result + (present ? 1 : 0);
        result = 31 * result + status;
        result = 31 * result + (technology != null ? technology.hashCode() : 0);
        result = 31 * result + temperature;
        result = 31 * result + voltage;
        result = 31 * result + (powerSave != null ? powerSave.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Unlike equals and hashCode, the output includes low.
        return "BatteryTuple [level=" + level + ", health=" + health + ", scale=" + scale + ", plugged=" + plugged + ", status=" + status + ", technology=" + technology + ", temperature=" + temperature + ", voltage=" + voltage + ", low=" + low + ", power_save=" + powerSave + "]";
    }
}
