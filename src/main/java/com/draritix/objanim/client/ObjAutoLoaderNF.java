/*
 * Collects the .obj model resources of the objanim namespace into a static set for client-side
 * model handling. The reload-preparation method clears FOUND_OBJ and refills it through
 * scanForObj, which lists everything under the models directory and keeps paths ending in .obj.
 * That work runs on the calling thread and an already-completed future is handed back, so the
 * barrier and both executors go unused. withoutObjSuffix turns such a location into its
 * suffix-less form. The static set and maps are plain, non-concurrent collections shared by every
 * caller.
 */
package com.draritix.objanim.client;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ObjAutoLoaderNF {

    /**
     * Holds full resource locations, including the models/ prefix and the .obj suffix, for example
     * objanim:models/entity/fox.obj; it is filled only by prepareFoundObjScan.
     */
    private static final Set<ResourceLocation>               FOUND_OBJ   = new HashSet<>();
    private static final Map<ResourceLocation, ResourceLocation> REPLACEMENTS = new Object2ObjectOpenHashMap<>();
    private static final Map<ResourceLocation, BakedModel>   BAKED_CACHE = new Object2ObjectOpenHashMap<>();

    private ObjAutoLoaderNF() {}

    /* ================= events ================= */

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent e) {
    }

    @SubscribeEvent
    public static void onRegisterAdditional(ModelEvent.RegisterAdditional event) {
    }

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
    }


    /* ================= helpers ================= */

    private static void scanForObj(ResourceManager rm, String modid, Set<ResourceLocation> out) {
        // The predicate sees the full location, so both the suffix test and the namespace test
        // happen while listing; each match is rebuilt from its namespace and path, and the set
        // collapses duplicates.
        rm.listResources("models", rl -> rl.getPath().endsWith(".obj") && rl.getNamespace().equals(modid))
          .forEach((rl, res) -> out.add(ResourceLocation.parse(rl.getNamespace() + ":" + rl.getPath())));
    }

    private static ResourceLocation withoutObjSuffix(ResourceLocation rl) {
        String p = rl.getPath();
        // Strips the four characters of ".obj", so objanim:models/fox.obj becomes
        // objanim:models/fox; a location without that suffix is returned as the same instance.
        return p.endsWith(".obj")
                ? ResourceLocation.parse(rl.getNamespace() + ":" + p.substring(0, p.length() - 4))
                : rl;
    }

    // Rescans this mod's model resources for .obj files.
    private static CompletableFuture prepareFoundObjScan(PreparableReloadListener.PreparationBarrier barrier,
                                                         ResourceManager manager,
                                                         ProfilerFiller prepProfiler,
                                                         ProfilerFiller reloadProfiler,
                                                         Executor backgroundExecutor,
                                                         Executor gameExecutor) {
        // Clearing first keeps files removed since the previous reload from lingering in the set.
        FOUND_OBJ.clear();
        scanForObj(manager, "objanim", FOUND_OBJ);
        return CompletableFuture.completedFuture(null);
    }
}
