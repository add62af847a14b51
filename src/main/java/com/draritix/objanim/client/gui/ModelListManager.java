package com.draritix.objanim.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Maneja el estado de la lista de modelos y el filtrado.
 * Mantiene una referencia a todos los modelos cargados y aplica
 * filtros basados en la búsqueda del usuario.
 */
public class ModelListManager {

    private List<ResourceLocation> allModels = Collections.emptyList();
    private List<String> filteredPaths = new ArrayList<>();
    private String currentFilter = "";

    /**
     * Establece la lista completa de modelos disponibles.
     *
     * @param models Lista de recursos de modelos
     */
    public void setAllModels(List<ResourceLocation> models) {
        // Keeps the given list itself, not a copy. Null becomes an empty list.
        this.allModels = models != null ? models : Collections.emptyList();
    }

    /**
     * Obtiene la lista completa de modelos.
     *
     * @return Lista de todos los modelos
     */
    public List<ResourceLocation> getAllModels() {
        return allModels;
    }

    /**
     * Establece el filtro de búsqueda actual.
     *
     * @param filter Término de búsqueda (será normalizado a minúsculas)
     */
    public void setFilter(String filter) {
        // Lowercased with the default locale, the same way applyFilter lowercases paths, so
        // comparisons stay consistent.
        this.currentFilter = filter != null ? filter.toLowerCase() : "";
    }

    /**
     * Obtiene el filtro de búsqueda actual.
     *
     * @return Término de búsqueda
     */
    public String getFilter() {
        return currentFilter;
    }

    /**
     * Obtiene la lista filtrada actual.
     *
     * @return Lista de rutas filtradas
     */
    public List<String> getFilteredPaths() {
        // Returns a copy, so callers cannot alter the internal list.
        return new ArrayList<>(filteredPaths);
    }

    /**
     * Aplica el filtro de búsqueda a la lista de modelos.
     * La búsqueda es case-insensitive y busca en la ruta completa del recurso.
     *
     * @return Lista de rutas filtradas
     */
    public List<String> applyFilter() {
        // The filtered list only changes here. After setAllModels or setFilter, call this before
        // reading getFilteredPaths, getFirstFilteredPath or getFilteredCount.
        filteredPaths.clear();
        for (ResourceLocation rl : allModels) {
            String path = rl.toString();
            // An empty filter keeps every model. Otherwise it does a substring match on the full
            // string form of the location.
            if (!currentFilter.isEmpty() && !path.toLowerCase().contains(currentFilter)) continue;
            filteredPaths.add(path);
        }
        return getFilteredPaths();
    }

    /**
     * Limpia todos los datos y vuelve al estado inicial.
     */
    public void clear() {
        this.allModels = Collections.emptyList();
        // Filtered paths are emptied too, so no applyFilter call is needed after clearing.
        this.filteredPaths.clear();
        this.currentFilter = "";
    }

    /**
     * Obtiene el primer modelo de la lista filtrada.
     *
     * @return Primer path filtrado o null si está vacía
     */
    public String getFirstFilteredPath() {
        return filteredPaths.isEmpty() ? null : filteredPaths.get(0);
    }

    /**
     * Verifica si hay un filtro de búsqueda activo.
     *
     * @return true si hay un filtro activo
     */
    public boolean hasFilter() {
        return !currentFilter.isEmpty();
    }

    /**
     * Obtiene el número de modelos filtrados.
     *
     * @return Cantidad de modelos visibles
     */
    public int getFilteredCount() {
        return filteredPaths.size();
    }

    /**
     * Obtiene el número total de modelos.
     *
     * @return Cantidad total de modelos cargados
     */
    public int getTotalCount() {
        return allModels.size();
    }
}
