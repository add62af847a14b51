// Stand-in for NeoForge's ModelEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;

public abstract class ModelEvent extends net.neoforged.bus.api.Event {
    public static class BakingCompleted extends ModelEvent {
        private final Map<ModelResourceLocation, BakedModel> models;

        public BakingCompleted(Map<ModelResourceLocation, BakedModel> models) { this.models = models; }

        public Map<ModelResourceLocation, BakedModel> getModels() { return models; }
    }
    /**
     * Empty in this stub, while NeoForge's ModifyBakingResult exposes the baked models for
     * changing.
     */
    public static class ModifyBakingResult extends ModelEvent {
    }
    public static class RegisterAdditional extends ModelEvent {
    }
}
