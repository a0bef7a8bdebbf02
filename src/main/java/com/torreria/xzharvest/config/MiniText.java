/*
 * Turns MiniMessage markup into Adventure components, optionally filling <name> placeholders
 * first.
 */
package com.torreria.xzharvest.config;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

public final class MiniText {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private MiniText() {
    }

    public static Component render(String input) {
        return MINI_MESSAGE.deserialize(input == null ? "" : input);
    }

    /**
     * Placeholders are replaced as plain text before parsing, so markup inside a value is parsed
     * too. Null input renders as an empty component.
     */
    public static Component render(String input, Map<String, String> placeholders) {
        String output = input == null ? "" : input;
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            output = output.replace("<" + placeholder.getKey() + ">", placeholder.getValue());
        }
        return render(output);
    }
}
