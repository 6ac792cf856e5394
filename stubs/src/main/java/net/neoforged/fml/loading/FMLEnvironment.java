// Stand-in for net.neoforged.fml.loading.FMLEnvironment: the physical side, from system property "fml.dist" (default CLIENT).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * FML takes the side from its loader; here a "fml.dist" value naming no Dist fails class
     * initialization.
     */
    public static final Dist dist = Dist.valueOf(System.getProperty("fml.dist", Dist.CLIENT.name()));
}
