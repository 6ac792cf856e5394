// Stand-in for net.minecraft.world.level.biome.Biome: climate held as data (temperature noise is not modelled).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;

    public Biome(boolean hasPrecipitation, float temperature) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getTemperature(BlockPos pos) {
        return pos.getY() > 80 ? temperature - (pos.getY() - 80.0F) * 0.05F / 40.0F : temperature;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) {
            return Precipitation.NONE;
        }
        return getTemperature(pos) >= 0.15F ? Precipitation.RAIN : Precipitation.SNOW;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
