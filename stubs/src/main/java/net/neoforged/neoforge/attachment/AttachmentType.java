// Stand-in for NeoForge's AttachmentType (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.attachment;

public final class AttachmentType<T> {
    public static class Builder<T> {
    }
}
