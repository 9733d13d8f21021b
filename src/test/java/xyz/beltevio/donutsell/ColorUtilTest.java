/*
 * Pins ColorUtil's text helpers to exact strings: legacy and hex colour codes, named tags,
 * gradients and rainbows, palette snapping, stripping, money formatting, display names and roman
 * numerals.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColorUtilTest {

    /**
     * Swaps the section sign for '$' so the expected strings stay printable.
     */
    private static String colorize(String text) {
        return ColorUtil.colorize(text).replace(ColorUtil.SECTION, '$');
    }

    @Test
    void codesAndHexFormsBecomeSectionCodes() {
        assertEquals("$aHi", colorize("&aHi"));
        // A hex code expands to x followed by one code per hex digit.
        assertEquals("$x$f$f$0$0$0$0R", colorize("&#ff0000R"));
        // Per this case, the spelled-out form of ff5555 comes out as the single code c.
        assertEquals("$cR", colorize("&x&f&f&5&5&5&5R"));
        assertEquals("$x$1$2$3$4$5$6z", colorize("<#123456>z"));
        assertEquals("$cx$6y", colorize("<red>x<gold>y"));
    }

    @Test
    void gradientAndRainbowColourEachCharacter() {
        // Three characters step from black through 7f7f7f to white, one colour per character.
        assertEquals("$0a$x$7$f$7$f$7$fb$fc", colorize("<gradient:#000000:#ffffff>abc</gradient>"));
        assertEquals("$x$f$f$2$6$2$6a$x$2$6$f$f$f$fb$x$f$f$2$6$2$6c$x$2$6$f$f$f$fd", colorize("<rainbow>abcd"));
        // components yields one entry per coloured character, three for "abc".
        assertEquals(3, ColorUtil.components("<rainbow>abc").length);
        // The closing tag emits a reset before the text that follows it.
        assertEquals("$0a$fb$rc", colorize("<gradient:#000000:#ffffff>ab</gradient>c"));
    }

    @Test
    void closingTagsResetAndUnknownTags() {
        assertEquals("$la$rb", colorize("<bold>a</bold>b"));
        assertEquals("$c$la$rb", colorize("<red><bold>a<reset>b"));
        // Unknown tags are left exactly as written.
        assertEquals("<foo>x</foo>", colorize("<foo>x</foo>"));
        // Closing an inner tag resets, then reapplies the tags still open: </i> becomes $r$l.
        assertEquals("$l$oa$r$lb", colorize("<b><i>a</i>b"));
        assertEquals("$l<color>a$rb", colorize("<b><color>a</b>b"));
        assertEquals("$l<foo>a$rb", colorize("<b><foo>a</b>b"));
    }

    @Test
    void legacyOutputSnapsToThePaletteAndStripRemovesWhatItKnows() {
        assertEquals("$4x$0a$fb", ColorUtil.colorizeLegacy("&#ff0001x<gradient:#000000:#ffffff>ab")
                .replace(ColorUtil.SECTION, '$'));
        // strip removes codes and known tags but keeps an unknown tag and an invalid &z code.
        assertEquals("Hello World <foo> &zq", ColorUtil.strip("&aHello <bold>World</bold> <foo> &zq"));
    }

    @Test
    void moneyTruncatesWithSuffixes() {
        // Amounts are truncated, not rounded: 12.99 gives 12.9 and 1,999,999 gives 1.9M. A
        // trailing .0 is dropped, so 1,007,296 gives 1M, and a negative amount gives 0.
        String[] expected = {"0", "12.9", "999.9", "1.2K", "1M", "1.9M", "2.5B", "3T", "0"};
        double[] amounts = {0, 12.99, 999.99, 1258, 1_007_296, 1_999_999, 2.5e9, 3e12, -5};
        for (int i = 0; i < amounts.length; i++) assertEquals(expected[i], ColorUtil.money(amounts[i]));
    }

    @Test
    void namesAndNumerals() {
        assertEquals("Diamond Sword", ColorUtil.displayName("DIAMOND_SWORD"));
        // Runs of underscores collapse into one space, and leading or trailing ones vanish.
        assertEquals("A B", ColorUtil.displayName("__A__B_"));
        assertEquals("IV", ColorUtil.roman(4));
        assertEquals("11", ColorUtil.roman(11));
        assertEquals(4, ColorUtil.fromRoman("iv"));
        assertEquals(-1, ColorUtil.fromRoman("XI"));
    }
}
