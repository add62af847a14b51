package com.draritix.objanim.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.client.ModelIndex;
import com.draritix.objanim.common.ConfigManager;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.fml.loading.FMLPaths;
import org.lwjgl.glfw.GLFW;

/** Drives screens through their own input dispatch: presses buttons, types into fields, picks list rows. */
public final class ScreenDriver {
    private ScreenDriver() {}

    /** A client in a world, with the mod's registries bound and the game folder (and so config/) under game. */
    public static Minecraft client(Path game) {
        TestHost.bind();
        FMLPaths.loadAbsolutePaths(game);
        ConfigManager.clearConfigCache();
        ModelIndex.clearCaches();
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Tester"));
        mc.hitResult = null;
        mc.setScreen(null);
        return mc;
    }

    /** The open screen, laid out for a 960x540 GUI (a 1920x1080 window) so every control fits. */
    public static Screen current() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen.width != 960) mc.screen.resize(mc, 960, 540);
        return mc.screen;
    }

    /** The screen's controls, and those inside the rows of its lists (placed where the rows were last drawn). */
    private static Stream<AbstractWidget> controls(Screen screen) {
        return screen.children().stream().flatMap(c -> c instanceof ObjectSelectionList<?> list
                        ? Stream.concat(Stream.of(c), list.children().stream()
                                .flatMap(e -> e instanceof ContainerObjectSelectionList.Entry<?> row ? row.children().stream() : Stream.empty()))
                        : Stream.of(c))
                .filter(c -> c instanceof AbstractWidget w && w.visible).map(c -> (AbstractWidget) c);
    }

    public static AbstractWidget widget(Screen screen, String label) {
        return controls(screen).filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no control " + label));
    }

    /** The label of the visible control whose label starts with prefix (a cycle button adds its value). */
    public static String labelled(String prefix) {
        return controls(current()).map(w -> w.getMessage().getString()).filter(l -> l.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no control " + prefix));
    }

    public static void press(String label) {
        Screen screen = current();
        AbstractWidget w = widget(screen, label);
        assertTrue(screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0), "press " + label);
    }

    /** Clicks into the field, deletes what it holds and types text. */
    public static void type(String field, String text) {
        Screen screen = current();
        EditBox box = (EditBox) widget(screen, field);
        assertTrue(screen.mouseClicked(box.getX() + 1, box.getY() + 1, 0), "focus " + field);
        screen.keyPressed(GLFW.GLFW_KEY_END, 0, 0);
        for (int i = box.getValue().length(); i > 0; i--) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    private static ObjectSelectionList<?> list(Screen screen) {
        return screen.children().stream().filter(c -> c instanceof ObjectSelectionList<?>)
                .map(c -> (ObjectSelectionList<?>) c).findFirst().orElseThrow();
    }

    /** What the rows of the first list of the screen read. */
    public static List<String> rows() {
        return list(current()).children().stream().map(e -> e.getNarration().getString()).toList();
    }

    /** Clicks the row that reads label in the first list of the screen. */
    public static void pick(String label) {
        Screen screen = current();
        ObjectSelectionList<?> list = list(screen);
        int row = rows().indexOf(label);
        assertTrue(row >= 0, "no row " + label);
        assertTrue(screen.mouseClicked(list.getRowLeft() + 1, list.getY() + 5 + row * list.getItemHeight(), 0), "pick " + label);
        screen.tick();
    }
}
