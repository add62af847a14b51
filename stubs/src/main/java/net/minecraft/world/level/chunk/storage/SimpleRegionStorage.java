// Stand-in for Minecraft's SimpleRegionStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/** Region storage in a folder, one compressed NBT file a chunk, written at once: a write of null removes the chunk. */
public class SimpleRegionStorage implements AutoCloseable {
    private final Path folder;

    public SimpleRegionStorage(Path folder) { this.folder = folder; }

    private Path file(ChunkPos pos) { return this.folder.resolve("c." + pos.x + "." + pos.z + ".nbt"); }

    public synchronized CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        try {
            Path file = this.file(pos);
            return CompletableFuture.completedFuture(Files.exists(file)
                    ? Optional.of(NbtIo.readCompressed(file, NbtAccounter.create(Long.MAX_VALUE))) : Optional.empty());
        } catch (IOException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    public synchronized CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
        try {
            if (tag == null) {
                Files.deleteIfExists(this.file(pos));
            } else {
                Files.createDirectories(this.folder);
                try (OutputStream out = Files.newOutputStream(this.file(pos))) {
                    NbtIo.writeCompressed(tag, out);
                }
            }
            return CompletableFuture.completedFuture(null);
        } catch (IOException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    /**
     * The flush argument is ignored and nothing is awaited, whereas Minecraft's waits for writes
     * queued on its IO worker.
     */
    public CompletableFuture<Void> synchronize(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }

    public void close() { }

    /** The stored chunks, read back when a level starts. */
    public java.util.List<CompoundTag> readAll() {
        // Minecraft has no such bulk read; here files come back in sorted name order, and a
        // missing folder gives an empty list.
        if (!Files.isDirectory(this.folder)) return java.util.List.of();
        try (var files = Files.list(this.folder)) {
            return files.sorted().map(file -> {
                try {
                    return NbtIo.readCompressed(file, NbtAccounter.create(Long.MAX_VALUE));
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
            }).toList();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
