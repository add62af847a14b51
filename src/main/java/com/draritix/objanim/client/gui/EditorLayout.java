package com.draritix.objanim.client.gui;

/**
 * Maneja el layout y posicionamiento de componentes en la GUI.
 * Calcula posiciones basadas en las dimensiones de pantalla.
 */
public class EditorLayout {

    /**
     * Gap in pixels kept between the screen edges and the list, and between the preview and the
     * right edge.
     */
    public static final int MARGIN = 8;
    public static final float BUTTON_SCALE = 0.7f;

    public final int screenWidth;
    public final int screenHeight;
    public final int fontHeight;

    // Posiciones calculadas
    public final int listWidth;
    public final int listLeft;
    public final int listTop;
    public final int controlsHeight;
    public final int previewX;
    public final int previewY;
    public final int previewWidth;
    public final int previewHeight;

    public EditorLayout(int screenWidth, int screenHeight, int fontHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.fontHeight = fontHeight;

        // Calcula dimensiones compactas
        this.listWidth = Math.max(150, Math.min(240, (int) (screenWidth * 0.22f)));
        // Buttons are scaled-down text rows, never shorter than 16. With fontHeight 9: max(18, 15)
        // = 18, times 0.7 = 12.6, rounded to 13, raised to 16.
        this.controlsHeight = Math.max(16, Math.round(Math.max(18, fontHeight + 6) * BUTTON_SCALE));
        this.listLeft = MARGIN;
        this.listTop = MARGIN;

        // Altura de la lista descontando márgenes y controles
        int availableListHeight = screenHeight - listTop - MARGIN;
        // Reserves three control rows; the floor of 80 wins even when the screen is shorter than
        // that.
        this.listHeight = Math.max(80, availableListHeight - (controlsHeight * 3));

        // Preview compacto centrado en pantalla
        int leftUsedForPreview = listLeft + listWidth + 8;
        int availableWidth = screenWidth - leftUsedForPreview - MARGIN * 2;
        // The 240 floor takes precedence over the width left beside the list.
        this.previewWidth = Math.max(240, Math.min((int) (screenWidth * 0.50f), availableWidth));
        this.previewHeight = Math.max(160, Math.min((int) (screenHeight * 0.45f), screenHeight - (controlsHeight * 4) - 32));
        int centeredY = (screenHeight / 2) - (this.previewHeight / 2);
        int minY = listTop + controlsHeight + 4;
        int maxY = screenHeight - MARGIN - this.previewHeight - (controlsHeight + 24);
        // minY is applied last, so it wins if maxY falls below it. It keeps room above for the top
        // button row, and maxY keeps room below for the bottom row.
        this.previewY = Math.max(minY, Math.min(maxY, centeredY));
        // The left bound beside the list is applied last, so it wins over the right margin.
        this.previewX = Math.max(listLeft + listWidth + 8, Math.min(screenWidth - MARGIN - this.previewWidth, (screenWidth / 2) - (this.previewWidth / 2)));
    }

    /**
     * Obtiene la posición Y del campo de búsqueda.
     */
    public int getSearchBoxY() {
        return listTop;
    }

    /**
     * Obtiene la posición Y de los botones de búsqueda/limpiar.
     */
    public int getSearchButtonY() {
        return listTop + controlsHeight + 4;
    }

    /**
     * Obtiene la posición Y de la lista de modelos.
     */
    public int getModelListY() {
        // Skips the search box row and the search/clear button row, plus a 10 px gap.
        return listTop + (controlsHeight * 2) + 10;
    }

    /**
     * Obtiene la altura de la lista de modelos.
     */
    public int getModelListHeight() {
        // Subtracts the two control rows that sit above the list.
        return listHeight - (controlsHeight * 2);
    }

    /**
     * Obtiene la posición Y del campo de ruta de modelo.
     */
    public int getPathBoxY() {
        return getModelListY() + getModelListHeight() + 10;
    }

    /**
     * Obtiene la posición Y del botón de editor de modelo.
     */
    public int getModelEditorButtonY() {
        return getPathBoxY() + controlsHeight + 6;
    }

    public int getPreviewTopButtonsY() {
        return previewY - controlsHeight - 6;
    }

    public int getPreviewBottomButtonsY() {
        return previewY + previewHeight + 6;
    }
    public final int listHeight;
}
