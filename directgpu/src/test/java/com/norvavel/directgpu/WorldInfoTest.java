/*
 * Checks the GPU's world, time, weather, moon and biome queries from Lua, against a level whose
 * day time and rain and thunder levels the tests set directly. Each test saves these three values
 * first and restores them afterwards, so the shared server level returns to its former state.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorldInfoTest {
    private final ServerLevel level = Game.GAME.level;
    private long dayTime;
    private float rain;
    private float thunder;

    @BeforeEach
    void keepWeather() {
        dayTime = level.getDayTime();
        rain = level.getRainLevel(1.0f);
        // getThunderLevel is already scaled by the rain level, so dividing by rain recovers the
        // raw value that setThunderLevel takes. With no rain that value cannot be recovered, and 0
        // is kept instead.
        thunder = rain == 0 ? 0 : level.getThunderLevel(1.0f) / rain;
    }

    @AfterEach
    void restoreWeather() {
        level.setDayTime(dayTime);
        level.setRainLevel(rain);
        level.setThunderLevel(thunder);
    }

    @Test
    void luaSeesTheLevelsTimeWeatherMoonDimensionAndBiome() {
        // Day 5 (moon phase 5), 13500 ticks into the day: 19:30, night; a thunderstorm.
        level.setDayTime(5 * 24000 + 13500);
        level.setRainLevel(1.0f);
        level.setThunderLevel(1.0f);
        // print separates its values with tabs and ends each call with a newline, which is the
        // layout the expected text uses.
        String out = Game.lua("""
                local gpu = peripheral.find("directgpu")
                local w, t, m, b = gpu.getWorldInfo(), gpu.getTimeInfo(), gpu.getMoonInfo(), gpu.getBiomeAt(0, 64, 0)
                print(w.worldTime, w.dayTime, w.timeOfDay, w.isNight, w.isRaining, w.isThundering, w.moonPhaseName, w.dimension)
                print(t.dayCount, t.hours, t.minutes, t.timeString, t.isDay)
                print(gpu.getWeather().state, gpu.getWeather().rainLevel, m.phase, m.phaseName, gpu.getDimension())
                print(b.name, b.temperature, b.hasPrecipitation, b.precipitationType)
                """);
        // worldTime is 5*24000+13500 = 133500. The hour 19 matches (13500/1000 + 6) mod 24, and
        // the remaining 500 ticks give 30 minutes at 1000 ticks per hour.
        assertEquals("""
                133500\t13500\t19:30\ttrue\ttrue\ttrue\tWaxing Crescent\tminecraft:overworld
                5\t19\t30\t19:30\tfalse
                thundering\t1\t5\tWaxing Crescent\tminecraft:overworld
                minecraft:plains\t0.8\ttrue\train
                """, out);
    }

    @Test
    void weatherStateTimeOfDayAndMoonBrightnessFollowTheirRules() {
        // The biome is read at y 700, where the expected precipitation type is snow in each case.
        String lua = """
                local gpu = peripheral.find("directgpu")
                local t, m = gpu.getTimeInfo(), gpu.getMoonInfo()
                print(gpu.getWeather().state, t.timeString, t.isDay, m.phase, m.brightness, gpu.getBiomeAt(0, 700, 0).precipitationType)
                """;
        // Rain without thunder; the last tick before dusk, still day, of a full-moon day.
        level.setRainLevel(1.0f);
        level.setThunderLevel(0.0f);
        // 8*24000+11999 falls on day 8, so moon phase 8 mod 8 = 0 at brightness 1. 11999 ticks
        // gives hour 11+6 = 17 and minute 999*60/1000, which is 59.
        level.setDayTime(8 * 24000 + 11999);
        assertEquals("raining\t17:59\ttrue\t0\t1\tsnow\n", Game.lua(lua));
        // Light rain (under 0.2) counts as clear; midnight (18000) wraps to 00:00.
        level.setRainLevel(0.1f);
        // 18000 gives hour 18+6 = 24, which wraps to 00:00.
        level.setDayTime(18000);
        assertEquals("clear\t00:00\tfalse\t0\t1\tsnow\n", Game.lua(lua));
        // Past midnight: hours wrap to the next morning; another phase is dim.
        level.setDayTime(24000 + 23999);
        assertEquals("clear\t05:59\tfalse\t1\t0.25\tsnow\n", Game.lua(lua));
    }
}
