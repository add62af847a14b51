/*
 * Holds shared layout sizes, ARGB colors, zoom and rotation limits, cache sizes and timing values
 * as compile-time constants. The private constructor stops the class from being instantiated.
 */
package com.draritix.objanim.client.gui;

public final class UIConstants {
    
    // Spacing & Sizing
    public static final int MARGIN = 8;
    /**
     * Pixel sizes; BUTTON_HEIGHT and LIST_ROW_HEIGHT are both 20, while EDIT_BOX_HEIGHT is 2
     * smaller at 18.
     */
    public static final int PADDING = 4;
    public static final int SPACING = 6;
    public static final int BUTTON_HEIGHT = 20;
    public static final int BUTTON_WIDTH = 80;
    public static final int EDIT_BOX_HEIGHT = 18;
    public static final int LIST_ROW_HEIGHT = 20;
    public static final float BUTTON_SCALE = 0.7f;
    public static final float LABEL_SCALE = 0.8f;
    
    // Colors - Panel
    public static final int COLOR_PANEL_BG = 0x66000000;
    public static final int COLOR_PANEL_BORDER = 0xFFFFFFFF;
    
    // Colors - Text
    public static final int COLOR_TEXT_WHITE = 0xFFFFFF;
    public static final int COLOR_TEXT_GRAY = 0xC0C0C0;
    public static final int COLOR_TEXT_GREEN = 0x00FF00;
    public static final int COLOR_TEXT_RED = 0xFF0000;
    public static final int COLOR_TEXT_YELLOW = 0xFFFF00;
    
    // Colors - Highlights
    public static final int COLOR_SELECTED = 0xFFFFA000;
    public static final int COLOR_HOVER = 0xFF80FF80;
    
    // Colors - Mesh/Vertices
    public static final int COLOR_MESH_INACTIVE = 0x8081FFFF;
    public static final int COLOR_MESH_ACTIVE = 0x80FF80FF;
    public static final int COLOR_FACE_SELECTED = 0xFFFFFF00;
    public static final int COLOR_VERTEX = 0xFFFFFFFF;
    public static final int COLOR_VERTEX_SELECTED = 0xFFFFA000;
    
    // Colors - Gizmo
    public static final int COLOR_AXIS_X = 0xFFFF4040;
    public static final int COLOR_AXIS_Y = 0xFF40FF40;
    public static final int COLOR_AXIS_Z = 0xFF4040FF;
    
    // Colors - UV Editor
    public static final int COLOR_UV_EDGE = 0xFFFFFFFF;
    public static final int COLOR_UV_EDGE_INACTIVE = 0xFF808080;
    public static final int COLOR_UV_HANDLE = 0xFFB0B0B0;
    public static final int COLOR_UV_HANDLE_SELECTED = 0xFFFFA000;
    
    // Colors - Progress
    public static final int COLOR_PROGRESS_BG = 0xFF202020;
    public static final int COLOR_PROGRESS_FILL = 0xFF3FB950;
    public static final int COLOR_PROGRESS_BORDER = 0xFFFFFFFF;
    
    // Vertex/Handle Sizes
    public static final int VERTEX_RADIUS = 3;
    public static final int UV_VERTEX_SIZE = 3;
    public static final int UV_VERTEX_SIZE_SELECTED = 4;
    
    // Gizmo
    public static final int GIZMO_MIN_SIZE = 40;
    public static final int GIZMO_MAX_SIZE = 80;
    public static final int GIZMO_AXIS_THICKNESS = 3;
    public static final int GIZMO_PICK_RADIUS = 8;
    
    // Grid & Rendering
    public static final int GRID_MAX_LINES = 256;
    public static final int CHECKERBOARD_TILE_SIZE = 8;
    
    // UV Editor
    public static final float DEFAULT_ZOOM = 0.2f;
    public static final float MIN_ZOOM = 0.05f;
    public static final float MAX_ZOOM = 5.0f;
    public static final float ZOOM_SPEED = 1.1f;
    
    // 3D Viewport
    public static final float ROTATION_SPEED = 0.35f;
    /**
     * Pitch limits stop one degree short of straight up and straight down, at ±89.
     */
    public static final float MAX_PITCH = 89.0f;
    public static final float MIN_PITCH = -89.0f;
    
    // Input Validation
    public static final float MIN_ROTATION = -360.0f;
    public static final float MAX_ROTATION = 360.0f;
    public static final float MIN_OFFSET = -5.0f;
    public static final float MAX_OFFSET = 5.0f;
    public static final int MAX_VALUE_BOX_LENGTH = 6; // For 3-digit rotation/offset (e.g., "-360.0")
    
    // Cache Limits
    public static final int THUMBNAIL_CACHE_SIZE = 64;
    public static final int MODEL_CACHE_SIZE = 100;
    public static final int MAX_TEXTURE_UPLOADS_PER_FRAME = 4;
    public static final int CACHE_CLEANUP_INTERVAL = 300;
    
    // Timing
    public static final long DOUBLE_CLICK_MS = 300;
    /**
     * 16_666_666 ns is one second divided by 60, that is, one frame at 60 fps.
     */
    public static final long TEXTURE_UPLOAD_INTERVAL_NANOS = 16_666_666; // ~60fps
    
    // Grid Texture Selector
    public static final int GRID_TILES_PER_PAGE = 25;
    public static final int GRID_COLUMNS = 5;
    public static final int GRID_ROWS = 5;
    
    private UIConstants() {}
}
