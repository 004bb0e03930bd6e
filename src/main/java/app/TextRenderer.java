package app;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text measuring, wrapping and drawing for the menus and HUD texts, on the device's lcdui Font.
 * The style is the font image id of the game: 10 draws in the disabled colour, any other value in
 * the enabled colour. Markup: a newline or the two characters backslash-n break a line; backslash-t,
 * a number N and a space move the pen to N space widths from the start of the text.
 */
public class TextRenderer {
    private static final int DISABLED_STYLE = 10;
    private static final int ENABLED_COLOR = 0xFFFFFF;
    private static final int DISABLED_COLOR = 0x909090;

    private static Font font;
    private static Image bufferImage;
    private static int[] bufferPixels;

    public static void init() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static int getLineHeight() {
        return font.getHeight();
    }

    public static int getAscent() {
        return font.getBaselinePosition();
    }

    public static int charWidth(char c) {
        return font.charWidth(c);
    }

    public static int stringWidth(String text) {
        return layout(text, 0, text.length(), null, 0, 0);
    }

    /**
     * end is exclusive.
     */
    public static int substringWidth(String text, int begin, int end) {
        return layout(text, begin, end, null, 0, 0);
    }

    public static void drawString(String text, Graphics g, int x, int y, int style) {
        drawSubstring(text, g, x, y, style, 0, 0, 0, text.length());
    }

    /**
     * align 2 centres the text on x; y is the top of the text.
     */
    public static void drawStringAligned(String text, Graphics g, int x, int y, int style, int align) {
        drawSubstring(text, g, x, y, style, align, 0, 0, text.length());
    }

    public static void drawSubstring(String text, Graphics g, int x, int y, int style, int align, int yOffset, int begin, int end) {
        if (align == 2) {
            x -= substringWidth(text, begin, end) >> 1;
        }
        g.setColor(style == DISABLED_STYLE ? DISABLED_COLOR : ENABLED_COLOR);
        layout(text, begin, end, g, x, y + yOffset);
    }

    /**
     * Draws lines from firstLine on, moved up by pixelOffset, while they start within height.
     * leftAligned false centres each line in width.
     */
    public static void drawLines(String[] lines, int firstLine, int pixelOffset, Graphics g, int x, int y, int width, int height, int style, boolean leftAligned) {
        int lineY = y - pixelOffset;
        for (int i = firstLine; i < lines.length && lineY < y + height; i++) {
            int lineX = leftAligned ? x : x + ((width - stringWidth(lines[i])) >> 1);
            drawString(lines[i], g, lineX, lineY, style);
            lineY += getLineHeight();
        }
    }

    /**
     * argb holds one text row of bufWidth pixels; y is the row in it. Text pixels take the colour
     * of the same pixel in texture.
     */
    public static void drawTextToBuffer(String text, int[] argb, int bufWidth, int x, int y, int style, int[] texture) {
        renderToBuffer(text, argb, bufWidth, x, y, texture, 0);
    }

    public static void drawTextToBuffer(String text, int[] argb, int bufWidth, int x, int y, int style, int color) {
        renderToBuffer(text, argb, bufWidth, x, y, null, color);
    }

    /**
     * Cuts characters from the end and appends ellipsis until the text fits maxWidth.
     */
    public static String truncateText(String text, int maxWidth, String ellipsis) {
        if (stringWidth(text) <= maxWidth) {
            return text;
        }
        int end = text.length();
        while (end > 0 && substringWidth(text, 0, end) + stringWidth(ellipsis) > maxWidth) {
            end--;
        }
        return new StringBuffer(text.substring(0, end)).append(ellipsis).toString();
    }

    /**
     * Breaks at newlines, then between words so that no line is wider than width. A word wider
     * than width stays whole on its own line.
     */
    public static String[] wrapText(String text, int width) {
        Vector result = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int newline = text.indexOf('\n', start);
            int escaped = text.indexOf("\\n", start);
            int end = newline;
            int skip = 1;
            if (escaped != -1 && (end == -1 || escaped < end)) {
                end = escaped;
                skip = 2;
            }
            if (end == -1) {
                end = text.length();
            }
            wrapParagraph(text.substring(start, end), width, result);
            start = end + skip;
        }
        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    private static void wrapParagraph(String text, int width, Vector result) {
        int lineStart = 0;
        int lastBreak = -1;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ' ') {
                if (lastBreak > lineStart && substringWidth(text, lineStart, i) > width) {
                    result.addElement(text.substring(lineStart, lastBreak));
                    lineStart = lastBreak + 1;
                }
                lastBreak = i;
            }
        }
        result.addElement(text.substring(lineStart));
    }

    /**
     * Walks the text from begin to end, drawing it when g is not null, and returns its width.
     */
    private static int layout(String text, int begin, int end, Graphics g, int x, int y) {
        int pen = 0;
        int runStart = begin;
        int i = begin;
        while (i < end) {
            if (text.charAt(i) == '\\' && i + 1 < end && text.charAt(i + 1) == 't') {
                pen += drawRun(text, runStart, i, g, x + pen, y);
                int number = i + 2;
                int stop = number;
                while (stop < end && text.charAt(stop) != ' ') {
                    stop++;
                }
                pen = Math.max(pen, Integer.parseInt(text.substring(number, stop)) * font.charWidth(' '));
                i = stop + 1;
                runStart = i;
            } else {
                i++;
            }
        }
        return pen + drawRun(text, runStart, Math.min(i, end), g, x + pen, y);
    }

    private static int drawRun(String text, int begin, int end, Graphics g, int x, int y) {
        if (end <= begin) {
            return 0;
        }
        if (g != null) {
            g.drawSubstring(text, begin, end - begin, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return font.substringWidth(text, begin, end - begin);
    }

    /**
     * Draws black text on a white mutable image and copies the dark pixels into argb.
     */
    private static void renderToBuffer(String text, int[] argb, int bufWidth, int x, int y, int[] texture, int color) {
        int height = argb.length / bufWidth;
        if (bufferImage == null || bufferImage.getWidth() != bufWidth || bufferImage.getHeight() != height) {
            bufferImage = Image.createImage(bufWidth, height);
            bufferPixels = new int[bufWidth * height];
        }
        Graphics g = bufferImage.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, bufWidth, height);
        g.setColor(0x000000);
        layout(text, 0, text.length(), g, x, y);
        bufferImage.getRGB(bufferPixels, 0, bufWidth, 0, 0, bufWidth, height);
        for (int i = 0; i < bufferPixels.length; i++) {
            if ((bufferPixels[i] & 0xFF) < 0x80) {
                argb[i] = texture != null ? texture[i] : color;
            }
        }
    }
}
