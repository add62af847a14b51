/*
 * Holds one 2D texture coordinate, copied in rather than shared.
 */
package com.draritix.objanim.workbench.editor;

import org.joml.Vector2f;

public class UV { public final Vector2f uv = new Vector2f(); public UV(){} public UV(Vector2f v){ uv.set(v); } }
