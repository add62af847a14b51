/*
 * Has no state or behaviour; the private constructor prevents instantiation.
 */
package com.draritix.objanim.common;

public final class OBJMirrorScanner {
    private OBJMirrorScanner() {}
}
