package org.bralevan.axodtc.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Renders message texts that mix legacy '&' codes with MiniMessage tags, such as
 * "&8&m---&r <gradient:#d755ff:#00e5ff>&lNUCLEO</gradient>".
 */
public final class TextUtil {
    private static final Pattern LEGACY_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final String[] COLORS = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };

    private TextUtil() {
    }

    /**
     * Each legacy code becomes its MiniMessage tag before parsing. A colour code also resets the
     * formatting before it, as it does in legacy text.
     */
    public static Component component(String text) {
        Matcher matcher = LEGACY_CODE.matcher(text == null ? "" : text);
        String tagged = matcher.replaceAll(match -> Matcher.quoteReplacement(tag(match.group(1).toLowerCase(Locale.ROOT).charAt(0))));
        return MiniMessage.miniMessage().deserialize(tagged);
    }

    private static String tag(char code) {
        int color = Character.digit(code, 16);
        if (color >= 0) {
            return "<reset><" + COLORS[color] + ">";
        }
        return switch (code) {
            case 'k' -> "<obfuscated>";
            case 'l' -> "<bold>";
            case 'm' -> "<strikethrough>";
            case 'n' -> "<underlined>";
            case 'o' -> "<italic>";
            default -> "<reset>";
        };
    }
}
