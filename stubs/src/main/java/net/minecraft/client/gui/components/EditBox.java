// Stand-in for Minecraft's EditBox (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = Math.min(cursorPos, maxLength);
            changed();
        }
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setHint(Component hint) { this.hint = hint; }

    private void insertText(String text) {
        String next = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursorPos += text.length();
        changed();
    }

    private void delete(int from, int to) {
        if (from < 0 || to > value.length() || from >= to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() { return visible && active && isFocused(); }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Only control characters and DEL are refused; Minecraft's EditBox also refuses the
        // section sign through its allowed-chat-character check.
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only cursor moves and single-character deletion are handled; Minecraft's EditBox also
        // handles select-all, copy, cut, paste and Ctrl word deletion, which this stub passes up
        // by returning false.
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> delete(cursorPos - 1, cursorPos);
            case InputConstants.KEY_DELETE -> delete(cursorPos, cursorPos + 1);
            case InputConstants.KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case InputConstants.KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case InputConstants.KEY_HOME -> cursorPos = 0;
            case InputConstants.KEY_END -> cursorPos = value.length();
            default -> { return false; }
        }
        return true;
    }
}
