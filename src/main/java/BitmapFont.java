/*
 * Fonts drawn from a strip of glyph pictures. A font entry of the packed font file holds the
 * glyph height, the default spacing (signed), a palette count P and P RGB colours, one width byte
 * per glyph, and then a PNG of all glyphs side by side, white on transparent. The glyphs follow
 * the characters of sharedData, the UTF-8 text of entry 0, in order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws strings with MIDP anchors, letter and line spacing, and one tinted copy of the glyph
 * strip per palette.
 */
final class BitmapFont {
    /** UTF-8 characters the fonts hold, in glyph order; entry 0 of the packed font file. */
    static byte[] sharedData;
    /** Height in pixels of the text last passed to measure, wrapped lines and spacing included. */
    static int textHeight;
    /** sharedData decoded, built on first use. */
    private static String characters;
    /** Whether the font takes its characters from sharedData; every caller passes true. */
    private boolean shared;
    /** First character code of an extended-mode font. */
    private int firstCharacter;
    /** Pixels added after each glyph and between wrapped lines. */
    private int spacing;
    /** Spacing given by the font file, restored by resetSpacing. */
    private int defaultSpacing;
    /** Glyph height in pixels. */
    private int height;
    /** Number of palettes. */
    private int paletteCount;
    /** RGB colour of each palette. */
    private int[] colours;
    /** Width of each glyph. */
    private int[] widths;
    /** Left edge of each glyph in the strip. */
    private int[] offsets;
    /** The glyph strip as loaded, white on transparent. */
    private Image strip;
    /** Tinted strips built by initPalette, one per palette. */
    private Image[] palettes;
    /** Palette used by the drawing methods. */
    private int palette;

    /** Creates an empty font; load fills it. */
    BitmapFont(boolean shared) {
        this.shared = shared;
    }

    /** Creates an extended-mode font with its character range, spacing, height and colours. */
    BitmapFont(boolean shared, int firstCharacter, int spacing, int height, int paletteCount, int[] colours) {
        this.shared = shared;
        this.firstCharacter = firstCharacter;
        this.spacing = spacing;
        this.defaultSpacing = spacing;
        this.height = height;
        this.paletteCount = paletteCount;
        this.colours = colours;
    }

    /** Reads a font entry starting at offset: height, spacing, palettes, widths and the strip. */
    void load(byte[] data, int offset) {
        if(characters == null) {
            try {
                characters = new String(sharedData, "UTF-8");
            } catch(Exception e) {
                characters = new String(sharedData);
            }
        }

        int pos = offset;
        this.height = data[pos++] & 255;
        this.defaultSpacing = data[pos++];
        this.paletteCount = data[pos++] & 255;
        this.colours = new int[this.paletteCount];
        for(int i = 0; i < this.paletteCount; ++i) {
            this.colours[i] = (data[pos] & 255) << 16 | (data[pos + 1] & 255) << 8 | data[pos + 2] & 255;
            pos += 3;
        }

        int count = characters.length();
        this.widths = new int[count];
        this.offsets = new int[count];
        int x = 0;
        for(int i = 0; i < count; ++i) {
            this.widths[i] = data[pos++] & 255;
            this.offsets[i] = x;
            x += this.widths[i];
        }

        this.strip = Image.createImage(data, pos, data.length - pos);
        this.palettes = new Image[this.paletteCount];
        this.spacing = this.defaultSpacing;
    }

    /** Selects the palette the drawing methods use. */
    void setPalette(int palette) {
        this.palette = palette;
    }

    /** Builds the strip of a palette by tinting the white glyphs with the palette's colour; the last three arguments are not used. */
    void initPalette(int palette, int unusedSource, int unusedFrom, int unusedTo) {
        if(palette >= this.paletteCount) {
            return;
        }

        int w = this.strip.getWidth();
        int h = this.strip.getHeight();
        int[] pixels = new int[w * h];
        this.strip.getRGB(pixels, 0, w, 0, 0, w, h);
        int colour = this.colours[palette];
        for(int i = 0; i < pixels.length; ++i) {
            pixels[i] = pixels[i] & 0xff000000 | colour;
        }

        this.palettes[palette] = Image.createRGBImage(pixels, w, h, true);
    }

    /** Sets the pixels added after each glyph and between lines. */
    void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /** Restores the spacing given by the font file. */
    void resetSpacing() {
        this.spacing = this.defaultSpacing;
    }

    /** Index of a character's glyph; characters the font lacks are drawn as a space. */
    private int glyph(char c) {
        int index = characters.indexOf(c);
        return index < 0 ? 0 : index;
    }

    /** Width of a string in pixels, with the spacing between its glyphs. */
    int stringWidth(String s) {
        int width = 0;
        for(int i = 0; i < s.length(); ++i) {
            width += this.widths[this.glyph(s.charAt(i))];
        }

        return s.length() > 0 ? width + (s.length() - 1) * this.spacing : 0;
    }

    /** Draws one line at x, y placed by a MIDP anchor (LEFT, HCENTER, RIGHT with TOP, VCENTER, BOTTOM). */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if((anchor & Graphics.HCENTER) != 0) {
            x -= this.stringWidth(s) / 2;
        } else if((anchor & Graphics.RIGHT) != 0) {
            x -= this.stringWidth(s);
        }

        if((anchor & Graphics.VCENTER) != 0) {
            y -= this.height / 2;
        } else if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= this.height;
        }

        Image image = this.palettes[this.palette] != null ? this.palettes[this.palette] : this.strip;
        for(int i = 0; i < s.length(); ++i) {
            int index = this.glyph(s.charAt(i));
            if(this.widths[index] > 0) {
                g.drawRegion(image, this.offsets[index], 0, this.widths[index], this.height, 0, x, y, Graphics.LEFT | Graphics.TOP);
            }
            x += this.widths[index] + this.spacing;
        }
    }

    /** Draws text id of string table 0 as one line. */
    void drawText(Graphics g, int textId, int x, int y, int anchor) {
        this.drawString(g, TextTable.get(0, textId), x, y, anchor);
    }

    /** Splits a text into lines at "\r\n" and wherever the next word would pass maxWidth. */
    private String[] wrap(String s, int maxWidth) {
        String[] lines = new String[s.length() + 1];
        int count = 0;
        int start = 0;
        while(start <= s.length()) {
            int end = s.indexOf('\n', start);
            if(end < 0) {
                end = s.length();
            }
            String paragraph = s.substring(start, end > start && s.charAt(end - 1) == '\r' ? end - 1 : end);
            StringBuffer line = new StringBuffer();
            int from = 0;
            while(from <= paragraph.length()) {
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, space < 0 ? paragraph.length() : space);
                if(line.length() > 0 && this.stringWidth(new StringBuffer().append(line.toString()).append(' ').append(word).toString()) > maxWidth) {
                    lines[count++] = line.toString();
                    line.setLength(0);
                }
                if(line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                from = space < 0 ? paragraph.length() + 1 : space + 1;
            }
            lines[count++] = line.toString();
            start = end + 1;
        }

        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /** Height of a block of lines: each line's height and the spacing between lines. */
    private int blockHeight(int lines) {
        return lines * this.height + (lines - 1) * this.spacing;
    }

    /** Draws a text wrapped to the screen; the anchor places the whole block and each line. */
    void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        int maxWidth = 240;
        if((anchor & Graphics.HCENTER) != 0) {
            maxWidth = 2 * Math.min(x, 240 - x);
        } else if((anchor & Graphics.RIGHT) != 0) {
            maxWidth = x;
        } else {
            maxWidth = 240 - x;
        }

        String[] lines = this.wrap(s, maxWidth);
        int h = this.blockHeight(lines.length);
        if((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }

        int lineAnchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for(int i = 0; i < lines.length; ++i) {
            this.drawString(g, lines[i], x, y, lineAnchor);
            y += this.height + this.spacing;
        }
    }

    /** Draws text id of string table 0 wrapped to the screen. */
    void drawParagraph(Graphics g, int textId, int x, int y, int anchor) {
        this.drawWrapped(g, TextTable.get(0, textId), x, y, anchor);
    }

    /** Sets textHeight to the height of a text wrapped to the screen width. */
    void measure(String s) {
        textHeight = this.blockHeight(this.wrap(s, 240).length);
    }
}
