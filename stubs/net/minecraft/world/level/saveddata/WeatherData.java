// Stand-in for Minecraft's net.minecraft.world.level.saveddata.WeatherData (the server's weather and its timers); not the game's code.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;

public class WeatherData extends SavedData {
    public static final Codec<WeatherData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("clear_weather_time").forGetter(WeatherData::getClearWeatherTime),
            Codec.INT.fieldOf("rain_time").forGetter(WeatherData::getRainTime),
            Codec.INT.fieldOf("thunder_time").forGetter(WeatherData::getThunderTime),
            Codec.BOOL.fieldOf("raining").forGetter(WeatherData::isRaining),
            Codec.BOOL.fieldOf("thundering").forGetter(WeatherData::isThundering)
    ).apply(instance, WeatherData::new));
    public static final SavedDataType<WeatherData> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("weather"), WeatherData::new, CODEC, DataFixTypes.SAVED_DATA_WEATHER);

    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public WeatherData() {
    }

    public WeatherData(int clearWeatherTime, int rainTime, int thunderTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearWeatherTime;
        this.rainTime = rainTime;
        this.thunderTime = thunderTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    public int getClearWeatherTime() {
        return clearWeatherTime;
    }

    public void setClearWeatherTime(int time) {
        clearWeatherTime = time;
        setDirty();
    }

    public int getRainTime() {
        return rainTime;
    }

    public void setRainTime(int time) {
        rainTime = time;
        setDirty();
    }

    public int getThunderTime() {
        return thunderTime;
    }

    public void setThunderTime(int time) {
        thunderTime = time;
        setDirty();
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
        setDirty();
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
        setDirty();
    }
}
