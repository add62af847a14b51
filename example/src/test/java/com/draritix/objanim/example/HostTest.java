package com.draritix.objanim.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostTest {
    @TempDir Path game;

    @Test
    void theStartConstructsTheModAndRunsItsCommand() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        CommandSourceStack source = Host.start();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Host.run(source, "shockwave");
        } finally {
            System.setOut(out);
        }
        assertEquals("[chat] [Shockwave] raised MACE_SMASH at strength 100%", printed.toString(StandardCharsets.UTF_8).strip());
        Host.run(source, "tick x"); // a mistyped tick count is reported, and the host goes on

        List<String> markers = Files.readAllLines(game.resolve("config/objanim/debug/early_boot.log")).stream()
                .map(line -> line.substring(line.indexOf(' ') + 1)).toList();
        assertEquals("construct:start", markers.get(0));
        assertEquals("construct:end", markers.get(markers.size() - 1));
        assertTrue(markers.stream().noneMatch(m -> m.contains("_failed") || m.contains(":fail:")), markers.toString());
    }
}
