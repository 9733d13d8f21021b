/*
 * Turns marked-up text into styled output and formats values for display. Input may mix tags such
 * as "<bold>" or "<gradient:#f00:#00f>", "&" or section-sign codes, and bare "#rrggbb" colors.
 * tokenize walks the input once with a stack of Style frames and a text buffer, and flushes the
 * buffer before each style change, so each Item keeps the style in force when its text was read.
 * The resulting Item list is read by render for section-sign strings, by components for chat
 * components, or by strip for plain text. The money, displayName and roman helpers share no state
 * with the parser.
 */
package xyz.beltevio.donutsell;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/** Static helpers for MiniMessage-style formatting, legacy compatibility, and DonutSell value display. */
public final class ColorUtil {

    /**
     * The section sign. Input accepts it like "&", and it is the only mark render writes before
     * each code.
     */
    public static final char SECTION = '\u00a7';

    /**
     * tokenize turns this opening tag into a two-stop gradient frame. A closing tag is optional,
     * because frames left open stay on the stack until the input ends.
     */
    public static final String BRAND_GRADIENT = "<gradient:#9B01F5:#E23BE8>";
    public static final String RAINBOW = "<rainbow>";

    private ColorUtil() {
    }

    /**
     * A color that matches none of the 16 palette colors exactly is written in the "§x" hex form
     * by writeColor.
     */
    public static String colorize(String input) {
        if (input == null || input.isEmpty()) return "";
        return render(tokenize(input), false);
    }

    /**
     * Uses the same parse, but every color is snapped to the nearest palette color, so the output
     * holds only single-character codes.
     */
    public static String colorizeLegacy(String input) {
        if (input == null || input.isEmpty()) return "";
        return render(tokenize(input), true);
    }

    /**
     * A gradient or rainbow run becomes one component per char, so each char can get its own
     * color. Any other run becomes one component with its color, or with no color when the run has
     * none.
     */
    public static BaseComponent[] components(String input) {
        if (input == null || input.isEmpty()) return new BaseComponent[0];
        List<BaseComponent> out = new ArrayList<>();
        for (Item item : tokenize(input)) {
            Style style = item.style;
            if (style.gradient != null || style.rainbow) {
                int n = item.text.length();
                for (int i = 0; i < n; i++) {
                    int rgb = style.rainbow ? rainbow(i, n) : gradient(style.gradient, i, n);
                    out.add(component(String.valueOf(item.text.charAt(i)), rgb, style));
                }
            } else {
                out.add(component(item.text, style.color, style));
            }
        }
        return out.toArray(new BaseComponent[0]);
    }

    /**
     * rgb is masked to 24 bits and formatted as "#rrggbb" for ChatColor.of, so 0xFF8800 becomes
     * "#ff8800". Only formats that are on get set, and the others stay unset.
     */
    private static TextComponent component(String text, Integer rgb, Style style) {
        TextComponent component = new TextComponent(text);
        if (rgb != null) {
            component.setColor(ChatColor.of(String.format("#%06x", rgb & 0xffffff)));
        }
        if (style.bold) component.setBold(Boolean.TRUE);
        if (style.italic) component.setItalic(Boolean.TRUE);
        if (style.underlined) component.setUnderlined(Boolean.TRUE);
        if (style.strikethrough) component.setStrikethrough(Boolean.TRUE);
        if (style.obfuscated) component.setObfuscated(Boolean.TRUE);
        return component;
    }

    /**
     * Tags and codes the parser recognised are dropped. Anything it left as literal, such as "&z"
     * or "<unknown>", stays in the result.
     */
    public static String strip(String input) {
        if (input == null || input.isEmpty()) return "";
        StringBuilder out = new StringBuilder(input.length());
        for (Item item : tokenize(input)) {
            out.append(item.text);
        }
        return out.toString();
    }

    /**
     * Mutable style frame. Codes change the top frame in place, while opening tags push a copy, so
     * a closing tag brings back the outer frame. color is 24-bit RGB or null. Every place that
     * sets one of color, gradient or rainbow clears the other two.
     */
    private static final class Style {
        Integer color;
        boolean bold;
        boolean italic;
        boolean underlined;
        boolean strikethrough;
        boolean obfuscated;
        int[] gradient;
        boolean rainbow;

        /**
         * Shallow copy that shares the gradient array, which holds because nothing here writes
         * into a stop array after parseStops builds it.
         */
        Style copy() {
            Style next = new Style();
            next.color = color;
            next.bold = bold;
            next.italic = italic;
            next.underlined = underlined;
            next.strikethrough = strikethrough;
            next.obfuscated = obfuscated;
            next.gradient = gradient;
            next.rainbow = rainbow;
            return next;
        }

        /**
         * True when the style has nothing to write. render then emits only a reset, or nothing at
         * all at the start of the output.
         */
        boolean plain() {
            return color == null && !bold && !italic && !underlined && !strikethrough && !obfuscated
                    && gradient == null && !rainbow;
        }
    }

    /**
     * A run of literal text with the snapshot that flush took, so later in-place changes to a
     * stack frame do not reach it.
     */
    private static final class Item {
        final String text;
        final Style style;

        Item(String text, Style style) {
            this.text = text;
            this.style = style;
        }
    }

    /**
     * Splits input into runs of text, each paired with a snapshot of its style. The stack base is
     * always present, since pops in the tag and code paths each undo a push, are followed by a
     * push or are guarded by size. At each position, codes are tried first, then a bare hex
     * color, then tags. A character none of them claims becomes literal text.
     */
    private static List<Item> tokenize(String input) {
        List<Item> items = new ArrayList<>();
        Deque<Style> stack = new ArrayDeque<>();
        stack.push(new Style());
        StringBuilder buffer = new StringBuilder();
        int length = input.length();
        // The index advances by the count a reader consumed, or by one when every reader returned
        // 0.
        for (int i = 0; i < length; ) {
            char c = input.charAt(i);
            // The bound check lets readCode read the char after the mark. An unrecognised pair
            // returns 0, so the mark drops through to the text branch and "&z" stays literal.
            if ((c == '&' || c == SECTION) && i + 1 < length) {
                int consumed = readCode(input, i, buffer, stack, items);
                if (consumed > 0) {
                    i += consumed;
                    continue;
                }
            }
            if (c == '#') {
                int consumed = readBareHex(input, i, buffer, stack, items);
                if (consumed > 0) {
                    i += consumed;
                    continue;
                }
            }
            if (c == '<') {
                int consumed = readTag(input, i, buffer, stack, items);
                if (consumed > 0) {
                    i += consumed;
                    continue;
                }
            }
            buffer.append(c);
            i++;
        }
        // Text left in the buffer takes whatever frame is on top, so unclosed tags still style it.
        flush(buffer, stack.peek(), items);
        return items;
    }

    /**
     * Returns the chars consumed, or 0 when the pair is not a code. The forms are tried in this
     * order: "&#rrggbb" (8 chars), "&x&r&r&g&g&b&b" (14 chars), a palette color 0-f, then the
     * formats k, l, m, n, o and the reset r. The code char is lower-cased, so "&A" acts like "&a".
     */
    private static int readCode(String input, int start, StringBuilder buffer, Deque<Style> stack, List<Item> items) {
        char mark = input.charAt(start);
        char code = Character.toLowerCase(input.charAt(start + 1));
        // "start + 7 < length" ensures all six digits exist. For example, "&#ff8800" sets 0xFF8800
        // and consumes 8 chars.
        if (code == '#' && start + 7 < input.length() && isHex(input.substring(start + 2, start + 8))) {
            flush(buffer, stack.peek(), items);
            applyColor(stack.peek(), Integer.parseInt(input.substring(start + 2, start + 8), 16));
            return 8;
        }
        // For example, "&x&f&f&0&0&0&0" sets 0xFF0000. The mark chars may mix "&" and the section
        // sign.
        if (code == 'x' && isBukkitHex(input, start)) {
            flush(buffer, stack.peek(), items);
            applyColor(stack.peek(), parseBukkitHex(input, start));
            return 14;
        }
        // A code's position in LEGACY_CODES is also its row in LEGACY_RGB, so "&c" gives row 12,
        // which is 0xFF5555. applyColor also clears the frame's formats, so in "&lA&cB" the B is
        // red but not bold.
        int legacy = LEGACY_CODES.indexOf(code);
        if (legacy >= 0 && (mark == '&' || mark == SECTION)) {
            flush(buffer, stack.peek(), items);
            applyColor(stack.peek(), legacyRgb(legacy));
            return 2;
        }
        // A format code sets a flag on the top frame in place and keeps its color. The buffer is
        // flushed first so earlier text keeps the old flags.
        Style style = stack.peek();
        switch (code) {
            case 'k':
                flush(buffer, style, items);
                style.obfuscated = true;
                return 2;
            case 'l':
                flush(buffer, style, items);
                style.bold = true;
                return 2;
            case 'm':
                flush(buffer, style, items);
                style.strikethrough = true;
                return 2;
            case 'n':
                flush(buffer, style, items);
                style.underlined = true;
                return 2;
            case 'o':
                flush(buffer, style, items);
                style.italic = true;
                return 2;
            // Replaces only the top frame with a blank one. Outer frames stay, so a later closing
            // tag can still bring back their style.
            case 'r': {
                flush(buffer, style, items);
                stack.pop();
                stack.push(new Style());
                return 2;
            }
            default:
                return 0;
        }
    }

    /**
     * Tries six digits before three, so "#ff0000" is read whole. "#1234" reads "123" as 0x112233
     * and leaves "4" as text, and any "#" followed by three hex digits in plain text is taken as a
     * color.
     */
    private static int readBareHex(String input, int start, StringBuilder buffer, Deque<Style> stack, List<Item> items) {
        for (int size : new int[]{6, 3}) {
            if (start + 1 + size <= input.length()
                    && isHex(input.substring(start + 1, start + 1 + size))) {
                flush(buffer, stack.peek(), items);
                applyColor(stack.peek(), expandHex(input.substring(start + 1, start + 1 + size)));
                return 1 + size;
            }
        }
        return 0;
    }

    private static int readTag(String input, int start, StringBuilder buffer, Deque<Style> stack, List<Item> items) {
        int end = input.indexOf('>', start);
        // The result is 0 when no '>' follows (indexOf then gives -1), for "<>", and when the '>'
        // lies more than 48 chars past the '<'. A 0 result makes tokenize keep the '<' as text.
        if (end - start < 2 || end > start + 48) {
            return 0;
        }
        String raw = input.substring(start + 1, end);
        // The name is trimmed and lower-cased, so "</ Bold >" and "<RED>" are accepted.
        boolean closing = raw.startsWith("/");
        String name = (closing ? raw.substring(1) : raw).trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) {
            return 0;
        }
        int[] stops = null;
        String head = name;
        // Text after the first colon must be one to eight colon-separated hex stops. If any stop
        // fails, the whole tag stays literal.
        int colon = name.indexOf(':');
        if (colon >= 0) {
            head = name.substring(0, colon);
            stops = parseStops(name.substring(colon + 1));
            if (stops == null) {
                return 0;
            }
        }
        Integer direct = hexFromTag(head);
        // A closing tag pops the top frame whatever tag opened it, so "</bold>" after "<red>" ends
        // the red frame. It is accepted for a known name, a hex or color name, or any head with
        // valid stops.
        if (closing) {
            if (direct == null && !isKnownTag(head, stops)) {
                return 0;
            }
            flush(buffer, stack.peek(), items);
            // At the base, the frame is replaced by a blank one rather than popped, so the stack
            // never becomes empty.
            if (stack.size() > 1) {
                stack.pop();
            } else {
                stack.pop();
                stack.push(new Style());
            }
            return end - start + 1;
        }
        // Unlike "&r", which replaces only the top frame, this drops every open frame.
        if (head.equals("reset")) {
            flush(buffer, stack.peek(), items);
            stack.clear();
            stack.push(new Style());
            return end - start + 1;
        }
        // Text read so far is flushed with the outer style before the copy is pushed. The new
        // frame inherits every color and format this tag does not change.
        Style style = stack.peek();
        flush(buffer, style, items);
        stack.push(style.copy());
        Style next = stack.peek();
        switch (head) {
            case "gradient":
                // Without stops, a default two-stop gradient is used. With a single stop,
                // gradient() returns that stop for every char.
                next.gradient = stops == null ? parseStops("#A503FC:#D1B7FC") : stops;
                next.rainbow = false;
                next.color = null;
                break;
            case "rainbow":
                next.rainbow = true;
                next.gradient = null;
                next.color = null;
                break;
            case "bold":
            case "strong":
            case "b": next.bold = true; break;
            case "italic":
            case "em":
            case "i": next.italic = true; break;
            case "underlined":
            case "underline":
            case "u": next.underlined = true; break;
            case "strikethrough":
            case "crossed":
            case "strikethru":
            case "s":
            case "st": next.strikethrough = true; break;
            case "obfuscated":
            case "magic":
            case "of":
            case "o": next.obfuscated = true; break;
            case "color":
                if (stops != null && stops.length == 1) {
                    next.color = stops[0];
                    next.gradient = null;
                    next.rainbow = false;
                    break;
                }
                // "<color>" without exactly one stop is not a tag: the copied frame is popped again,
                // and the 0 return keeps '<' as text.
                stack.pop();
                return 0;
            default: {
                // Hex heads such as "<#ff8800>" or "<#f80>" are checked first, then color names
                // such as "<gold>".
                Integer named = direct != null ? direct : namedColor(head);
                if (named != null) {
                    next.color = named;
                    next.gradient = null;
                    next.rainbow = false;
                    break;
                }
                // Covers forms such as "<c:#ff0000>", where an unknown head has exactly one stop.
                if (stops != null && stops.length == 1) {
                    next.color = stops[0];
                    next.gradient = null;
                    next.rainbow = false;
                    break;
                }
                // Not a tag: undo the pushed style and keep '<' as plain text
                stack.pop();
                buffer.append('<');
                return 1;
            }
        }
        return end - start + 1;
    }

    /**
     * Accepts only "#rgb" or "#rrggbb", so "#f80" gives 0xFF8800.
     */
    private static Integer hexFromTag(String name) {
        if (name.length() != 7 && name.length() != 4) return null;
        if (name.charAt(0) != '#') return null;
        String digits = name.substring(1);
        return isHex(digits) ? expandHex(digits) : null;
    }

    /**
     * Used only for closing tags. Any head with valid stops counts as known, so "</anything:#fff>"
     * closes the top frame.
     */
    private static boolean isKnownTag(String name, int[] stops) {
        return name.equals("gradient") || name.equals("rainbow") || name.equals("reset")
                || name.equals("bold") || name.equals("strong") || name.equals("b")
                || name.equals("italic") || name.equals("em") || name.equals("i")
                || name.equals("underlined") || name.equals("underline") || name.equals("u")
                || name.equals("strikethrough") || name.equals("crossed") || name.equals("strikethru")
                || name.equals("s") || name.equals("st")
                || name.equals("obfuscated") || name.equals("magic") || name.equals("of") || name.equals("o")
                || name.equals("color") || stops != null
                || hexFromTag(name) != null || namedColor(name) != null;
    }

    /**
     * The names map onto palette values, so "<red>" (0xFF5555) is written by render as the single
     * code "§c".
     */
    private static Integer namedColor(String name) {
        switch (name) {
            case "black": return 0x000000;
            case "dark_blue": case "darkblue": return 0x0000AA;
            case "dark_green": case "darkgreen": return 0x00AA00;
            case "dark_aqua": case "darkaqua": case "dark_cyan": return 0x00AAAA;
            case "dark_red": case "darkred": return 0xAA0000;
            case "dark_purple": case "darkpurple": case "purple": return 0xAA00AA;
            case "gold": case "orange": return 0xFFAA00;
            case "gray": case "grey": return 0xAAAAAA;
            case "dark_gray": case "darkgray": case "dark_grey": case "darkgrey": return 0x555555;
            case "blue": return 0x5555FF;
            case "green": return 0x55FF55;
            case "aqua": case "cyan": return 0x55FFFF;
            case "red": return 0xFF5555;
            case "light_purple": case "lightpurple": case "pink": return 0xFF55FF;
            case "yellow": return 0xFFFF55;
            case "white": return 0xFFFFFF;
            default: return null;
        }
    }

    /**
     * Each stop may drop its "#" and may use three or six digits, so "#f00:0000ff" gives
     * {0xFF0000, 0x0000FF}. An empty stop fails isHex, so "<gradient:>" is not a tag.
     */
    private static int[] parseStops(String value) {
        String[] parts = value.split(":");
        // A lone ":" splits into no parts and is rejected. More than eight stops are rejected too.
        if (parts.length == 0 || parts.length > 8) return null;
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.startsWith("#")) part = part.substring(1);
            if (!isHex(part)) return null;
            out[i] = expandHex(part);
        }
        return out;
    }

    /**
     * Sets a solid color on the frame in place and clears the gradient, rainbow and every format,
     * as a legacy color code resets formatting.
     */
    private static void applyColor(Style style, int rgb) {
        style.color = rgb;
        style.gradient = null;
        style.rainbow = false;
        style.bold = style.italic = style.underlined = style.strikethrough = style.obfuscated = false;
    }

    /**
     * Does nothing when the buffer is empty, so back-to-back codes add no empty items.
     */
    private static void flush(StringBuilder buffer, Style style, List<Item> items) {
        if (buffer.isEmpty()) return;
        items.add(new Item(buffer.toString(), style.copy()));
        buffer.setLength(0);
    }

    /**
     * Gradient and rainbow runs are coloured per character and reset "previous", so the next run
     * always writes its style again. A run without a color of its own that follows earlier output
     * gets "§r" first, because legacy formats and colors cannot be switched off one by one.
     */
    private static String render(List<Item> items, boolean legacyOnly) {
        StringBuilder out = new StringBuilder();
        Style previous = null;
        for (Item item : items) {
            Style style = item.style;
            if (style.gradient != null || style.rainbow) {
                int n = item.text.length();
                for (int i = 0; i < n; i++) {
                    int rgb = style.rainbow ? rainbow(i, n) : gradient(style.gradient, i, n);
                    writeStyle(out, rgb, style, legacyOnly);
                    out.append(item.text.charAt(i));
                }
                previous = null;
                continue;
            }
            // Consecutive runs with an equal style share one code sequence, so two red runs "A"
            // and "B" render as "§cAB".
            if (previous == null || !same(style, previous)) {
                // A plain run needs only the reset. At the very start nothing is written, so
                // colorize of unstyled text returns it unchanged.
                if (style.plain()) {
                    if (!out.isEmpty()) out.append(SECTION).append('r');
                } else {
                    // A run with a color skips the reset, because its color code clears earlier
                    // formats. A bold run "A" followed by an italic run "B" renders as "§lA§r§oB".
                    if (style.color == null && !out.isEmpty()) out.append(SECTION).append('r');
                    writeStyle(out, style, legacyOnly);
                }
                previous = style;
            }
            out.append(item.text);
        }
        return out.toString();
    }

    /**
     * Compares only color and the format flags. Gradient and rainbow need no check, because such
     * runs never become previous.
     */
    private static boolean same(Style a, Style b) {
        return (a.color != null ? a.color.equals(b.color) : b.color == null)
                && a.bold == b.bold && a.italic == b.italic && a.underlined == b.underlined
                && a.strikethrough == b.strikethrough && a.obfuscated == b.obfuscated;
    }

    /**
     * The color is written first, because a color code written after the formats would clear them.
     */
    private static void writeStyle(StringBuilder out, Style style, boolean legacyOnly) {
        if (style.color != null) writeColor(out, style.color, legacyOnly);
        writeFormats(out, style);
    }

    /**
     * Used for gradient and rainbow chars, whose color is the per-char rgb rather than
     * style.color.
     */
    private static void writeStyle(StringBuilder out, int rgb, Style style, boolean legacyOnly) {
        writeColor(out, rgb, legacyOnly);
        writeFormats(out, style);
    }

    /**
     * An exact palette match becomes one code. Any other color becomes "§x" followed by a section
     * sign before each of the six digits, so 0x12ab34 gives "§x§1§2§a§b§3§4".
     */
    private static void writeColor(StringBuilder out, int rgb, boolean legacyOnly) {
        int code = closestLegacy(rgb);
        // In legacy-only mode, the nearest palette row replaces the hex form. 0xFF0000 is 7225
        // from dark red (170,0,0) and 14450 from red (255,85,85), so it becomes "§4".
        if (code < 0 && legacyOnly) code = nearestLegacy(rgb);
        if (code >= 0) {
            out.append(SECTION).append(LEGACY_CODES.charAt(code));
            return;
        }
        String hex = String.format("%06x", rgb & 0xffffff);
        out.append(SECTION).append('x');
        for (int i = 0; i < 6; i++) out.append(SECTION).append(hex.charAt(i));
    }

    /**
     * Formats are always written in the fixed order k, l, m, n, o.
     */
    private static void writeFormats(StringBuilder out, Style style) {
        if (style.obfuscated) out.append(SECTION).append('k');
        if (style.bold) out.append(SECTION).append('l');
        if (style.strikethrough) out.append(SECTION).append('m');
        if (style.underlined) out.append(SECTION).append('n');
        if (style.italic) out.append(SECTION).append('o');
    }

    /**
     * Returns the palette row only for an exact RGB match, and -1 otherwise.
     */
    private static int closestLegacy(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        for (int i = 0; i < LEGACY_RGB.length; i++) {
            if (LEGACY_RGB[i][0] == r && LEGACY_RGB[i][1] == g && LEGACY_RGB[i][2] == b) return i;
        }
        return -1;
    }

    /**
     * Measures the squared RGB distance to each of the 16 palette rows. The strict comparison
     * keeps the lower row on a tie.
     */
    private static int nearestLegacy(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < LEGACY_RGB.length; i++) {
            int dx = LEGACY_RGB[i][0] - r;
            int dy = LEGACY_RGB[i][1] - g;
            int dz = LEGACY_RGB[i][2] - b;
            long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Interpolates linearly between the two stops around the char's position. With stops
     * {0x000000, 0xFFFFFF} over 3 chars, index 1 maps to position 0.5, so each channel is 255 *
     * 0.5 = 127.5, cut to 127, which gives 0x7F7F7F.
     */
    private static int gradient(int[] stops, int index, int count) {
        if (stops.length == 1 || count < 2) return stops[0];
        float position = (float) index / (count - 1) * (stops.length - 1);
        // Capping at the second-last stop makes the last char use the final segment with local
        // 1.0, which lands exactly on the last stop.
        int from = Math.min((int) position, stops.length - 2);
        float local = position - from;
        int a = stops[from];
        int b = stops[from + 1];
        int r = (int) (((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * local);
        int g = (int) (((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * local);
        int bl = (int) ((a & 0xff) + ((b & 0xff) - (a & 0xff)) * local);
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(bl);
    }

    /**
     * Hue steps by 2/count, so the run passes round the hue circle twice. With 4 chars the hues
     * are 0, 0.5, 0, 0.5. Saturation is 0.85 and brightness is 1.
     */
    private static int rainbow(int index, int count) {
        float step = count > 1 ? (1f / count) : 1f;
        float hue = (index * step * 2f) % 1f;
        int rgb = Color.HSBtoRGB(hue, 0.85f, 1f);
        // HSBtoRGB sets the alpha byte, and the mask drops it.
        return rgb & 0xffffff;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Only three or six hex digits, in either case, pass. The empty string fails.
     */
    private static boolean isHex(String value) {
        if (value.length() != 6 && value.length() != 3) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = Character.toLowerCase(value.charAt(i));
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /**
     * The short form doubles each digit, so "f80" becomes "ff8800".
     */
    private static int expandHex(String value) {
        if (value.length() == 3) {
            StringBuilder full = new StringBuilder(6);
            for (int i = 0; i < 3; i++) {
                full.append(value.charAt(i)).append(value.charAt(i));
            }
            return Integer.parseInt(full.toString(), 16);
        }
        return Integer.parseInt(value, 16);
    }

    /**
     * Needs 14 chars from the mark: "x", then six pairs of a mark ("&" or the section sign) and a
     * hex digit.
     */
    private static boolean isBukkitHex(String input, int start) {
        if (start + 14 > input.length()) {
            return false;
        }
        for (int i = 0; i < 12; i += 2) {
            char mark = input.charAt(start + 2 + i);
            char digit = input.charAt(start + 3 + i);
            if (!(mark == '&' || mark == SECTION) || !isHexDigit(digit)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the digit at every second char after "x". Call it only after isBukkitHex has passed.
     */
    private static int parseBukkitHex(String input, int start) {
        StringBuilder hex = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            hex.append(Character.toLowerCase(input.charAt(start + 3 + i * 2)));
        }
        return Integer.parseInt(hex.toString(), 16);
    }

    private static boolean isHexDigit(char c) {
        char lower = Character.toLowerCase(c);
        return (lower >= '0' && lower <= '9') || (lower >= 'a' && lower <= 'f');
    }

    /**
     * Packs a palette row into 0xRRGGBB, so row 6 (255,170,0) gives 0xFFAA00.
     */
    private static int legacyRgb(int index) {
        int[] rgb = LEGACY_RGB[index];
        return (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    }

    /**
     * A code char's position here is its row in LEGACY_RGB. Both follow the order 0 to f.
     */
    private static final String LEGACY_CODES = "0123456789abcdef";

    private static final int[][] LEGACY_RGB = {
            {0, 0, 0}, {0, 0, 170}, {0, 170, 0}, {0, 170, 170},
            {170, 0, 0}, {170, 0, 170}, {255, 170, 0}, {170, 170, 170},
            {85, 85, 85}, {85, 85, 255}, {85, 255, 85}, {85, 255, 255},
            {255, 85, 85}, {255, 85, 255}, {255, 255, 85}, {255, 255, 255},
    };

    /**
     * Format a monetary value. Uses the largest whole divisor and truncates to one decimal.
     * Never rounds: 1,258 becomes 1.2K, and 1,007,296 becomes 1M.
     */
    public static String money(double amount) {
        // A negative amount shows as 0. Amounts of a thousand trillion or more keep the "T"
        // suffix, so 5e15 gives "5000T".
        if (amount < 0) amount = 0;
        String suffix = "";
        double divisor = 1.0;
        if (amount >= 1_000_000_000_000.0) { suffix = "T"; divisor = 1_000_000_000_000.0; }
        else if (amount >= 1_000_000_000.0) { suffix = "B"; divisor = 1_000_000_000.0; }
        else if (amount >= 1_000_000.0) { suffix = "M"; divisor = 1_000_000.0; }
        else if (amount >= 1_000.0) { suffix = "K"; divisor = 1_000.0; }

        double value = amount / divisor;
        // A whole amount under 1,000 prints without a decimal, so 250 gives "250". 12.75 carries
        // on past this check and gives "12.7".
        if (divisor == 1.0 && value == Math.floor(value)) {
            return String.valueOf((long) value);
        }

        double truncated = Math.floor(value * 10.0) / 10.0;
        // The regexes drop trailing zeros and then a bare dot, so "1.0" becomes "1" and "100.0"
        // becomes "100". Locale.ROOT keeps '.' as the separator, so the regexes match.
        String formatted = String.format(Locale.ROOT, "%.1f", truncated)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
        return formatted + suffix;
    }

    /**
     * Lower-cases the name, splits it on "_" and capitalises each part, so "DIAMOND_SWORD" gives
     * "Diamond Sword". Empty parts from repeated underscores are skipped, so "A__B" gives "A B".
     */
    public static String displayName(String name) {
        if (name == null || name.isEmpty()) return "";
        String[] parts = name.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Covers 1 to 10. Any other level, including 0 and negatives, comes back as its decimal
     * digits, so 11 gives "11".
     */
    public static String roman(int level) {
        switch (level) {
            case 1: return "I";
            case 2: return "II";
            case 3: return "III";
            case 4: return "IV";
            case 5: return "V";
            case 6: return "VI";
            case 7: return "VII";
            case 8: return "VIII";
            case 9: return "IX";
            case 10: return "X";
            default: return String.valueOf(level);
        }
    }

    /**
     * Inverse of roman for "I" to "X", in any case. Anything else, including the "11" that
     * roman(11) returns, gives -1.
     */
    public static int fromRoman(String value) {
        switch (value.toUpperCase(Locale.ROOT)) {
            case "I": return 1;
            case "II": return 2;
            case "III": return 3;
            case "IV": return 4;
            case "V": return 5;
            case "VI": return 6;
            case "VII": return 7;
            case "VIII": return 8;
            case "IX": return 9;
            case "X": return 10;
            default: return -1;
        }
    }
}
