package com.draritix.objanim.common;

import com.google.gson.JsonObject;

// neoforge:obj reference found while walking a model JSON
class JsonObjRef {
    /**
     * Raw "model" string; may lack a namespace, resolved by caller.
     */
    String model;
    JsonObject textures;
    String renderType;
}
