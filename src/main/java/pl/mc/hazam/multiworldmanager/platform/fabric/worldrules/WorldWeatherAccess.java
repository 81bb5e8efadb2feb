package pl.mc.hazam.multiworldmanager.platform.fabric.worldrules;

/** Passes a vanilla weather command on to a level's frozen weather. */
public interface WorldWeatherAccess {
    /**
     * Carries one weather command's clear time, rain time, and raining and thundering flags.
     */
    void hazam$commandWeather(int clearTime, int rainTime, boolean raining, boolean thundering);
}
