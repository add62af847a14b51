package com.draritix.objanim.client.armor;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Genera y renderiza mallas deformables para piezas de armadura.
 * Usa grillas de vértices que se deforman según el wobble.
 */
public class DeformableArmorMesh {
    
    // Configuración de resolución de grillas
    public static final int HELMET_GRID = 4;      // 4x4 celdas
    public static final int CHEST_GRID_X = 6;     // 6x8 celdas
    public static final int CHEST_GRID_Y = 8;
    public static final int LEGS_GRID_X = 4;      // 4x6 celdas
    public static final int LEGS_GRID_Y = 6;
    public static final int BOOTS_GRID = 4;
    
    /**
     * All per-vertex arrays are row-major: idx = gy * (gridX + 1) + gx.
     */
    private final Vector3f[] vertices;      // Posiciones actuales de los vértices
    private final Vector3f[] normals;        // Normales para iluminación
    private final float[] u;                 // UV coordinates
    private final float[] v;
    private final int gridX;
    private final int gridY;
    private final Vector3f[] restPositions;  // Posiciones en reposo (sin wobble)
    
    /**
     * Crea una nueva malla deformable de tamaño especificado.
     * 
     * @param gridX Resolución en X (número de columnas - 1)
     * @param gridY Resolución en Y (número de filas - 1)
     * @param sizeX Anchura física en metros
     * @param sizeY Altura física en metros
     * @param u0 Coordenadas UV de la esquina superior izquierda
     * @param v0 
     * @param u1 Coordenadas UV de la esquina inferior derecha
     * @param v1
     */
    public DeformableArmorMesh(int gridX, int gridY, float sizeX, float sizeY,
                               float u0, float v0, float u1, float v1) {
        this.gridX = gridX;
        this.gridY = gridY;
        
        // A 6x8 cell grid gives 7 * 9 = 63 vertices and 48 cells.
        int totalVertices = (gridX + 1) * (gridY + 1);
        this.vertices = new Vector3f[totalVertices];
        this.restPositions = new Vector3f[totalVertices];
        this.normals = new Vector3f[totalVertices];
        this.u = new float[totalVertices];
        this.v = new float[totalVertices];
        
        // Generar vértices en la grilla
        for (int gy = 0; gy <= gridY; gy++) {
            for (int gx = 0; gx <= gridX; gx++) {
                int idx = gy * (gridX + 1) + gx;
                
                // Normalizar coordenadas de grilla (0 a 1)
                float normX = (float) gx / gridX;
                float normY = (float) gy / gridY;
                
                // Calcular posición con offset (centrado en origen)
                float posX = (normX - 0.5f) * sizeX;
                // Centred on the origin. A sizeX of 0.5 spans x from -0.25 to 0.25.
                float posY = (normY - 0.5f) * sizeY;
                
                vertices[idx] = new Vector3f(posX, posY, 0);
                // The rest positions are separate instances, so deforming the vertices never
                // changes them.
                restPositions[idx] = new Vector3f(posX, posY, 0);
                normals[idx] = new Vector3f(0, 0, 1);  // Frente por defecto
                
                // Interpolar UV
                u[idx] = Mth.lerp(normX, u0, u1);
                // Row gy = 0 is the lowest one (y = -sizeY/2) and gets v0. The top row gets v1.
                v[idx] = Mth.lerp(normY, v0, v1);
            }
        }
    }
    
    /**
     * Resetea la malla a su posición en reposo
     */
    public void reset() {
        for (int i = 0; i < vertices.length; i++) {
            vertices[i].set(restPositions[i]);
            normals[i].set(0, 0, 1);
        }
    }
    
    /**
     * Aplica deformación flexible al estilo Flash.
     * Los bordes (arriba/abajo) se mueven más, el centro es más rígido.
     * 
     * @param wobbleX Valor de wobble en X (rotación lateral)
     * @param wobbleZ Valor de wobble en Z (rotación frente/atrás)
     * @param phase Fase de la animación
     * @param flexibility Qué tan flexible es el material (0-1)
     */
    public void applyWaveDeformation(float wobbleX, float wobbleZ, float phase, float flexibility) {
        // Near-zero wobble snaps the mesh back to rest instead of keeping the last deformation.
        if (Math.abs(wobbleX) < 0.001f && Math.abs(wobbleZ) < 0.001f) {
            reset();
            return;
        }
        
        for (int gy = 0; gy <= gridY; gy++) {
            for (int gx = 0; gx <= gridX; gx++) {
                int idx = gy * (gridX + 1) + gx;
                
                // Factor de importancia (los bordes tienen más movimiento)
                float normX = (float) gx / gridX;
                float normY = (float) gy / gridY;
                
                // Los extremos (0 y 1) tienen más movimiento, el centro es estable
                float edgeFactorX = Math.abs(normX - 0.5f) * 2f;
                float edgeFactorY = Math.abs(normY - 0.5f) * 2f;
                
                // Mayor normY = más movimiento
                float gravityFactor = normY;
                
                // Calcular deformación en Z basada en wobble
                // Esto simula que la tela se mueve hacia adelante/atrás
                float deformX = Mth.sin(phase + normX * 3.14159f) * wobbleX * edgeFactorX;
                // Only Z is displaced here; x and y always stay at their rest values.
                float deformY = Mth.sin(phase * 0.7f + normY * 3.14159f) * wobbleZ * edgeFactorY;
                
                // Aplicar flexibilidad - menos flexible = menos movimiento
                float combinedDeform = (deformX + deformY) * flexibility * (0.3f + gravityFactor * 0.7f);
                
                // Aplicar al vértice (mover en Z para simular profundidad)
                vertices[idx].set(
                    restPositions[idx].x,
                    restPositions[idx].y,
                    restPositions[idx].z + combinedDeform
                );
            }
        }
        
        // Actualizar normal para iluminación
        updateNormals();
    }
    
    /**
     * Aplica deformación de tela con caída (para capes y faldas)
     */
    public void applyClothDeformation(float wobbleSpeed, float phase, float weight) {
        // A weight of 1 gives damping 0, so every offset is zero and the mesh stays at rest. A
        // weight above 1 inverts the motion.
        float damping = 1.0f - weight;
        
        for (int gy = 0; gy <= gridY; gy++) {
            for (int gx = 0; gx <= gridX; gx++) {
                int idx = gy * (gridX + 1) + gx;
                
                float normX = (float) gx / gridX;
                float normY = (float) gy / gridY;
                
                // Mayor normY = más movimiento
                float anchorFactor = normY;
                
                // Fase de la onda desplazada a lo largo de la altura
                float wavePhase = phase - normY * 1.5f;
                
                // Onda principal
                float sway = Mth.sin(wavePhase) * wobbleSpeed * damping * anchorFactor;
                
                // Movimiento de ondulación
                float ripple = Mth.sin(wavePhase * 2f + normX * 3.14159f) * wobbleSpeed * damping * anchorFactor * 0.3f;
                
                // Combinación de movimientos
                float swingX = Mth.cos(wavePhase * 0.5f) * wobbleSpeed * damping * anchorFactor * 0.2f;
                // With speed, damping and anchor all at 1, sway is at most 1 and ripple at most
                // 0.3, so deformZ reaches 0.13. swingX is at most 0.2, so deformX reaches 0.004.
                float deformZ = (sway + ripple) * 0.1f;
                float deformX = swingX * 0.02f;
                
                vertices[idx].set(
                    restPositions[idx].x + deformX,
                    restPositions[idx].y,
                    restPositions[idx].z + deformZ
                );
            }
        }
        
        updateNormals();
    }
    
    private void updateNormals() {
        for (int gy = 0; gy <= gridY; gy++) {
            for (int gx = 0; gx <= gridX; gx++) {
                updateNormal(gy * (gridX + 1) + gx, gx, gy);
            }
        }
    }
    
    /**
     * Actualiza la normal de un vértice basándose en sus vecinos
     */
    private void updateNormal(int idx, int gx, int gy) {
        Vector3f normal = normals[idx];
        // Border vertices keep the flat normal (0,0,1).
        normal.set(0, 0, 1);
        
        // Calcular normal solo en vértices interiores
        if (gx > 0 && gx < gridX && gy > 0 && gy < gridY) {
            int left = idx - 1;
            int right = idx + 1;
            int top = idx - (gridX + 1);
            int bottom = idx + (gridX + 1);
            
            // Vector a izquierda/derecha
            Vector3f dx = new Vector3f(vertices[right]).sub(vertices[left]);
            // Vector arriba/abajo
            Vector3f dy = new Vector3f(vertices[bottom]).sub(vertices[top]);
            
            // Producto cruz para obtener la normal
            normal.set(dx).cross(dy).normalize();
        }
    }
    
    /**
     * Renderiza la malla deformable
     */
    public void render(PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer builder,
                       int packedLight, int packedOverlay, int color) {
        Matrix4f matrix = poseStack.last().pose();
        PoseStack.Pose normalPose = poseStack.last();
        
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        float a = ((color >> 24) & 0xFF) / 255f;
        // An alpha byte of 0 is treated as opaque, so a colour given as 0xRRGGBB still draws.
        if (a == 0) a = 1f;
        
        // Dibujar quads (cada celda de la grilla)
        for (int gy = 0; gy < gridY; gy++) {
            for (int gx = 0; gx < gridX; gx++) {
                int topLeft = gy * (gridX + 1) + gx;
                int topRight = topLeft + 1;
                // With gridX 6, cell (0,0) uses vertices 0, 1, 8 and 7.
                int bottomRight = (gy + 1) * (gridX + 1) + gx + 1;
                int bottomLeft = bottomRight - 1;
                
                // One quad: top-left, top-right, bottom-right, bottom-left
                renderVertex(builder, matrix, normalPose, topLeft, packedLight, packedOverlay, r, g, b, a);
                renderVertex(builder, matrix, normalPose, topRight, packedLight, packedOverlay, r, g, b, a);
                renderVertex(builder, matrix, normalPose, bottomRight, packedLight, packedOverlay, r, g, b, a);
                renderVertex(builder, matrix, normalPose, bottomLeft, packedLight, packedOverlay, r, g, b, a);
            }
        }
    }
    
    private void renderVertex(com.mojang.blaze3d.vertex.VertexConsumer builder, Matrix4f matrix,
                              PoseStack.Pose normalPose, int idx, int packedLight, int packedOverlay,
                              float r, float g, float b, float a) {
        Vector3f pos = vertices[idx];
        Vector3f norm = normals[idx];
        
        builder.addVertex(matrix, pos.x, pos.y, pos.z)
            .setColor(r, g, b, a)
            .setUv(u[idx], v[idx])
            .setOverlay(packedOverlay)
            .setLight(packedLight)
            .setNormal(normalPose, norm.x, norm.y, norm.z);
    }
    
    /**
     * Obtiene el número de vértices
     */
    public int getVertexCount() {
        return vertices.length;
    }
    
    /**
     * Obtiene el número de quads
     */
    public int getQuadCount() {
        // This counts cells. Rendering emits 4 vertices per cell.
        return gridX * gridY;
    }
}
