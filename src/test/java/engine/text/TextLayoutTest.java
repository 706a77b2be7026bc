/*
 * Lays out tagged text with TextLayout in the device's UI font and checks the runs, styles, icon
 * positions, line breaks and block width it returns. Harness.start must run first so
 * Screen.getUiFont has a device font; the helpers read a line's runs back as a string, with '@'
 * for each icon.
 */
package engine.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.core.Rect;
import engine.core.Screen;
import game.Harness;

/** Tagged text: styles and icons after a backslash, wrapping at the width and at '\n'. */
public class TextLayoutTest {

    private static Font font;

    @BeforeClass
    public static void device() {
        Harness.start();
        font = Screen.getUiFont();
    }

    private static TextBlock.Line line(TextBlock block, int i) {
        return (TextBlock.Line) block.lines.elementAt(i);
    }

    private static String text(TextBlock block, int i) {
        StringBuffer sb = new StringBuffer();
        TextBlock.Line line = line(block, i);
        for (int r = 0; r < line.runs.length; r++) {
            sb.append(line.runs[r] instanceof Icon ? "@" : (String) line.runs[r]);
        }
        return sb.toString();
    }

    @Test
    public void tagsSwitchColourAndPlaceIconsUnknownTagsStayText() {
        Markup markup = new Markup();
        markup.addStyles(new Style[]{Markup.style("y1", 0xff0000, (byte) 0), Markup.style("y12", 0x00ff00, (byte) 0)});
        markup.addIcons(new Icon[]{new Icon("hp", 0, new Rect(0, 0, 10, 40)), null});
        // Traced: "ab" has no style, \y1 turns red, \zz matches no style or icon and stays in
        // "cd\zz", \hp places the icon, "e" keeps red and \y12 turns green, which gives 5 runs.
        TextBlock block = new TextLayout(markup, font, 0, 2).layout("ab\\y1cd\\zz\\hpe\\y12f", 1000);
        assertEquals(1, block.lines.size());
        TextBlock.Line line = line(block, 0);
        assertEquals(5, line.runs.length);
        assertEquals("ab", line.runs[0]);
        assertNull(line.styles[0]);
        assertEquals("cd\\zz", line.runs[1]);
        assertEquals(0xff0000, line.styles[1].color);
        assertEquals("hp", ((Icon) line.runs[2]).id);
        // The icon's x is the width of the text before it with known tags removed, so "\zz" counts
        // but "\y1" does not.
        assertEquals(font.stringWidth("abcd\\zz"), line.xs[2]);
        assertEquals("e", line.runs[3]);
        assertSame(line.styles[1], line.styles[3]);
        // the longest tag wins
        assertEquals(0x00ff00, line.styles[4].color);
        // 42 equals the icon's height of 40 plus 2, the layout's last constructor argument.
        assertEquals(42, line.height);
    }

    @Test
    public void chineseWrapsAtTheWidthWordsAtSpacesAndNewlinesBreak() {
        TextLayout layout = new TextLayout(new Markup(), font, 0, 0);
        // The width fits three CJK characters and one pixel more, so seven characters break 3, 3,
        // 1, and the second '\n' yields an empty line.
        TextBlock block = layout.layout("一二三四五六七\n\n八", 3 * font.charWidth('一') + 1);
        assertEquals(5, block.lines.size());
        assertEquals("一二三", text(block, 0));
        assertEquals("四五六", text(block, 1));
        assertEquals("七", text(block, 2));
        assertEquals("", text(block, 3));
        assertEquals("八", text(block, 4));
        // a line may end after a CJK character even inside a run of letters
        block = layout.layout("一二ab", 2 * font.charWidth('一') + font.charWidth('a') + 1);
        assertEquals("一二", text(block, 0));
        assertEquals("ab", text(block, 1));
        // "abc def" is one pixel too wide for this width, so the line breaks at the space; the
        // block is as wide as its widest line, "abc".
        block = layout.layout("abc def", font.stringWidth("abc de"));
        assertEquals(2, block.lines.size());
        assertEquals("abc", text(block, 0));
        assertEquals("def", text(block, 1));
        assertEquals(font.stringWidth("abc"), block.getSize().width);
    }

    @Test
    public void nullMarkupKeepsTagsAsPlainText() {
        // With no markup, "\y1" stays in the text and the run has no style.
        TextBlock block = new TextLayout(null, font, 0, 0).layout("\\y1ab", 1000);
        assertEquals("\\y1ab", text(block, 0));
        assertNull(line(block, 0).styles[0]);
    }
}
