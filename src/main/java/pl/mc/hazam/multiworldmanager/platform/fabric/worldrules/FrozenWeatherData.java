/*
 * Keeps a per-level copy of the five vanilla weather counters plus a flag that marks an open
 * freeze, stored as saved data through a codec. Calling freeze while unfrozen captures the given
 * weather and sets the flag; later calls return that same capture unchanged until release clears
 * the flag. A weather command overwrites the capture whether or not a freeze is open. Each state
 * change calls setDirty so the data is written on the next save.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.worldrules;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.saveddata.WeatherData;

/** Persisted vanilla weather counters plus the frozen flag from one freeze boundary. */
public final class FrozenWeatherData extends SavedData {
    /**
     * Encodes the flag and the five weather values as six named fields; decoding builds a fresh
     * WeatherData from the five counters.
     */
    public static final Codec<FrozenWeatherData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("frozen").forGetter(value -> value.frozen),
            Codec.INT.fieldOf("clear_weather_time").forGetter(value -> value.weather.getClearWeatherTime()),
            Codec.INT.fieldOf("rain_time").forGetter(value -> value.weather.getRainTime()),
            Codec.INT.fieldOf("thunder_time").forGetter(value -> value.weather.getThunderTime()),
            Codec.BOOL.fieldOf("raining").forGetter(value -> value.weather.isRaining()),
            Codec.BOOL.fieldOf("thundering").forGetter(value -> value.weather.isThundering())
    ).apply(instance, (frozen, clear, rain, thunder, raining, thundering) ->
            new FrozenWeatherData(frozen, new WeatherData(clear, rain, thunder, raining, thundering))));

    /**
     * Registered under hworld:frozen_weather with weather data fixes; when nothing is stored yet,
     * the no-argument constructor supplies an unfrozen default.
     */
    public static final SavedDataType<FrozenWeatherData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("hworld", "frozen_weather"),
            FrozenWeatherData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_WEATHER);

    private boolean frozen;
    private WeatherData weather;

    public FrozenWeatherData() {
        this(false, new WeatherData());
    }

    private FrozenWeatherData(boolean frozen, WeatherData weather) {
        this.frozen = frozen;
        this.weather = weather;
    }

    public boolean frozen() {
        return frozen;
    }

    /**
     * Returns weather that must be restored before ticking. Capturing is idempotent, so an open
     * freeze keeps the weather captured when it began.
     */
    public WeatherData freeze(WeatherData current) {
        if (!frozen) {
            // Builds a new WeatherData from the current values, so later changes to the live
            // object do not reach the snapshot.
            weather = new WeatherData(
                    current.getClearWeatherTime(),
                    current.getRainTime(),
                    current.getThunderTime(),
                    current.isRaining(),
                    current.isThundering()
            );
            frozen = true;
            setDirty();
        }
        return weather;
    }

    /**
     * Only the flag is cleared and the captured counters stay; the next freeze replaces them with
     * fresh values.
     */
    public void release() {
        if (frozen) {
            frozen = false;
            setDirty();
        }
    }

    /** A weather command made during a freeze replaces the frozen weather. */
    public void command(int clear, int duration, boolean raining, boolean thundering) {
        // One duration fills both the rain and the thunder time. For example, command(0, 6000,
        // true, false) stores a rain time of 6000 and a thunder time of 6000.
        weather = new WeatherData(clear, duration, duration, raining, thundering);
        setDirty();
    }
}
