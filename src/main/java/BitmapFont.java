/*
 * Draws text from one horizontal strip image with the glyphs side by side. charOrder gives each
 * glyph's slot and charOffsets its starting x, so a glyph's width is the gap to the next offset,
 * or to the image's right edge for the last glyph. Each glyph is drawn by clipping to its width
 * and shifting the whole strip so only that slice shows, then the clip is reset to the full screen
 * size read from Menu. stringWidth measures with the same widths. wrapText returns a Vector whose
 * first two slots hold the wrap width and total height, which drawWrappedText and the static
 * getters read.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    /**
     * The strip's height becomes the line height, and its width closes the last glyph.
     */
    Image image;
    /**
     * Parallel to charOrder: glyph i covers x from charOffsets[i] up to charOffsets[i + 1].
     */
    int[] charOffsets;
    /**
     * Looked up with indexOf, so a repeated character always resolves to its first slot;
     * drawString and stringWidth uppercase their input before the lookup.
     */
    String charOrder;
    int spaceWidth;
    /**
     * Gap added after every drawn glyph.
     */
    int letterSpacing;
    int lineHeight;
    int imageWidth;
    /**
     * Largest charWidth over charOrder, letterSpacing included; set only by the constructor.
     */
    int maxCharWidth = 0;

    public BitmapFont(String imagePath, String charOrder, int[] charOffsets, int letterSpacing, int spaceWidth) throws IllegalArgumentException, IOException, NullPointerException {
        this.letterSpacing = letterSpacing;
        this.spaceWidth = spaceWidth;
        this.charOrder = charOrder;
        this.image = Mid.loadImage(imagePath);
        this.lineHeight = this.image.getHeight();
        this.imageWidth = this.image.getWidth();
        this.charOffsets = charOffsets;
        // If charOffsets were shorter than charOrder, the width lookup would index past its end.
        if (this.charOffsets.length != charOrder.length()) {
            throw new IllegalArgumentException("The length of the 'charOffset' array (" + charOffsets.length + ") does not match the length of the 'charOrder' String (" + charOrder.length() + ")");
        }
        // Must run after charOrder, charOffsets, imageWidth and letterSpacing are assigned, since
        // charWidth reads them all.
        computeMaxCharWidth();
    }

    /**
     * This returns the advance in pixels. A space advances spaceWidth plus letterSpacing, and CR,
     * LF or a character the font lacks return 0 without drawing.
     */
    final int drawChar(Graphics g, char ch, int x, int y) throws IllegalArgumentException {
        int dw = x;
        int width = -1;

        int index;
        // Example: with charOffsets {0, 5, 12} and a 20-pixel-wide image, glyph 1 is 12 - 5 = 7
        // wide and glyph 2, the last, is 20 - 12 = 8.
        if ((index = this.charOrder.indexOf(ch)) > -1) {
            if (index != this.charOffsets.length - 1) {
                width = this.charOffsets[index + 1] - this.charOffsets[index];
            } else {
                width = this.imageWidth - this.charOffsets[index];
            }
        } else {
            // Reached only when the font has no space glyph; a space listed in charOrder is drawn
            // as a glyph instead.
            if (ch == ' ') {
                return this.spaceWidth + this.letterSpacing;
            }

            if (ch == '\n' || ch == '\r') {
                return 0;
            }

            // A character the font lacks is skipped, as drawString does.
            return 0;
        }

        // Clipping to the glyph's width and shifting the strip left by its offset makes only this
        // glyph's slice visible.
        g.setClip(dw, y, width, this.lineHeight);
        g.drawImage(this.image, dw - this.charOffsets[index], y, Graphics.TOP | Graphics.LEFT);
        // This discards any clip the caller had set.
        g.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
        return width + this.letterSpacing;
    }

    final int drawString(Graphics g, String text, int x, int y, int anchor) throws IllegalArgumentException {
        // A reference comparison, so an empty string that is a different object falls through; it
        // then loops zero times and still returns 0.
        if ("" == text) {
            return 0;
        } else {
            String upper = text.toUpperCase();
            int dw = x;
            int width = 0;
            int index;
            int length;
            int i;
            char[] chars;
            // Graphics.RIGHT draws right to left, ending at x
            if (anchor == Graphics.RIGHT) {
                length = (chars = upper.toCharArray()).length;

                for (i = length - 1; i > -1; --i) {
                    char ch = chars[i];
                    if ((index = this.charOrder.indexOf(ch)) > -1) {
                        if (index != this.charOffsets.length - 1) {
                            width = this.charOffsets[index + 1] - this.charOffsets[index];
                        } else {
                            width = this.imageWidth - this.charOffsets[index];
                        }

                        // The clip spans dw - width up to dw, and the strip is shifted so the
                        // glyph's left edge lands at dw - width.
                        g.setClip(dw - width, y, width, this.lineHeight);
                        g.drawImage(this.image, dw - this.charOffsets[index] - width, y, Graphics.TOP | Graphics.LEFT);
                        dw -= width;
                        dw -= this.letterSpacing;
                    } else if (ch == ' ') {
                        // A space adds spaceWidth only, without letterSpacing, in both directions.
                        dw -= this.spaceWidth;
                    }
                }
            } else {
                length = (chars = upper.toCharArray()).length;

                for (i = 0; i < length; ++i) {
                    char ch = chars[i];
                    if ((index = this.charOrder.indexOf(ch)) > -1) {
                        if (index != this.charOffsets.length - 1) {
                            width = this.charOffsets[index + 1] - this.charOffsets[index];
                        } else {
                            width = this.imageWidth - this.charOffsets[index];
                        }

                        g.setClip(dw, y, width, this.lineHeight);
                        g.drawImage(this.image, dw - this.charOffsets[index], y, Graphics.TOP | Graphics.LEFT);
                        dw += width;
                        dw += this.letterSpacing;
                    } else if (ch == ' ') {
                        dw += this.spaceWidth;
                    }
                }
            }

            g.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
            // Both branches give a positive advance: drawing left to right from x = 10 and ending
            // at dw = 40 returns 30, which includes the letterSpacing after the last glyph.
            return anchor == Graphics.RIGHT ? x - dw : dw - x;
        }
    }

    private void drawLineCentered(Graphics g, String text, int x, int y, int w, int h) {
        int lineY = (h - this.lineHeight >> 1) + y;
        // The >> binds looser than - and +, so it halves the whole difference. Example: w = 100, a
        // 40-pixel text and spaceWidth 4 put the line at x + 32. The appended space is drawn but
        // is invisible.
        int lineX = (w - this.stringWidth(text) + this.spaceWidth >> 1) + x;
        this.drawString(g, text + " ", lineX, lineY, Graphics.LEFT);
    }

    // A character the font lacks adds nothing, as drawString skips it.
    final int stringWidth(String text) {
        if ("" == text) {
            return 0;
        } else {
            String upper = text.toUpperCase();
            // Starting at -letterSpacing drops the gap after the last glyph: "AB" with widths 5
            // and 6 and spacing 1 measures 12, while drawString advances 13.
            int width = 0 - this.letterSpacing;
            int length = upper.length();
            for (int i = 0; i < length; ++i) {
                int index;
                if ((index = this.charOrder.indexOf(upper.charAt(i))) > -1) {
                    if (index != this.charOffsets.length - 1) {
                        width += this.charOffsets[index + 1] - this.charOffsets[index];
                    } else {
                        width += this.imageWidth - this.charOffsets[index];
                    }

                    width += this.letterSpacing;
                } else {
                    if (upper.charAt(i) != ' ') {
                        continue;
                    }

                    width += this.spaceWidth;
                }
            }

            return width;
        }
    }

    /**
     * Unlike stringWidth, this does not uppercase. A space is tested first, so it always measures
     * spaceWidth + letterSpacing, even when the font has a space glyph. A character the font lacks
     * measures 0.
     */
    final int charWidth(char ch) {
        if (ch == ' ') {
            return this.spaceWidth + this.letterSpacing;
        } else {
            int width = 0;
            int index;
            if ((index = this.charOrder.indexOf(ch)) > -1) {
                if (index != this.charOffsets.length - 1) {
                    width += this.charOffsets[index + 1] - this.charOffsets[index];
                } else {
                    width += this.imageWidth - this.charOffsets[index];
                }

                width += this.letterSpacing;
            }

            return width;
        }
    }

    private void computeMaxCharWidth() {
        for(int i = 0; i < charOrder.length(); ++i) {
            int w;
            // maxCharWidth starts at 0 from its initializer, so the result is never negative.
            if((w = charWidth(charOrder.charAt(i))) > maxCharWidth) {
                maxCharWidth = w;
            }
        }
    }

    // Result: element 0 is maxWidth, element 1 the total height, then the lines.
    final Vector wrapText(String input, int maxWidth) {
        StringBuffer line = new StringBuffer(128);
        StringBuffer word = new StringBuffer(128);
        line.delete(0, 128);
        word.delete(0, 128);
        int length = input.length();
        char ch;
        Vector lines = new Vector();
        // The total height is inserted at slot 1 only at the end, which shifts the text lines to
        // start at index 2.
        lines.addElement(new Integer(maxWidth));

        for (int i = 0; i < length; ++i) {
            // Carriage returns are dropped, so CR LF acts as a single newline.
            if ((ch = input.charAt(i)) != '\r') {
                // Spaces, tabs and newlines end a word.
                if (ch != ' ' && ch != '\n' && ch != '\t') {
                    word.append(ch);
                } else {
                    // A finished word is joined to the line. The line is emitted first if the
                    // joined text, less one space, would reach maxWidth (unless a newline ends no
                    // word), and after the word when a newline ends it. The line keeps its
                    // trailing separator.
                    if ((ch != '\n' || word.length() > 0) && this.stringWidth(word.toString() + line.toString()) - this.spaceWidth >= maxWidth) {
                        lines.addElement(line.toString());
                        line.delete(0, line.length());
                    }

                    line.append(word);
                    if (ch != '\n') {
                        // The space or tab stays on the line, so its width counts in the next fit
                        // test.
                        line.append(ch);
                    } else {
                        lines.addElement(line.toString());
                        line.delete(0, line.length());
                    }

                    word.delete(0, word.length());
                }
            }
        }

        // The last pending word is tested with a strict greater-than and no spaceWidth allowance,
        // unlike words inside the loop. If it does not fit, the line and the word are added as
        // separate lines.
        if (this.stringWidth(word.toString() + line.toString()) > maxWidth) {
            lines.addElement(line.toString());
            lines.addElement(word.toString());
        } else {
            line.append(word);
            lines.addElement(line.toString());
        }

        // Example: with {maxWidth, "A", "B"} before insertion, size - 1 = 2 text lines, so a
        // 10-pixel font gives 20.
        lines.insertElementAt(new Integer(this.lineHeight * (lines.size() - 1)), 1);
        return lines;
    }

    /**
     * Takes a Vector from wrapText and draws lines from index 2 on, each lineHeight below the
     * last, starting at y. With HCENTER each line is centred in a box as wide as the stored wrap
     * width, starting at x. Other align values go straight to drawString, where only RIGHT changes
     * direction.
     */
    final void drawWrappedText(Graphics g, Vector lines, int x, int y, int align) {
        if (lines.isEmpty()) {
            return;
        } else {
            int boxWidth = 0;
            if (align == Graphics.HCENTER) {
                boxWidth = getWrapWidth(lines);
            }

            int size = lines.size();

            for (int i = 2; i < size; ++i) {
                if (align == Graphics.HCENTER) {
                    this.drawLineCentered(g, (String) lines.elementAt(i), x, y + (i - 2) * this.lineHeight, boxWidth, this.lineHeight);
                } else {
                    this.drawString(g, (String) lines.elementAt(i), x, y + (i - 2) * this.lineHeight, align);
                }
            }

        }
    }

    private static int getWrapWidth(Vector lines) {
        // Returns 0 for a Vector with fewer than two slots; otherwise the Integer cast unboxes the
        // stored width.
        return lines.size() < 2 ? 0 : (Integer) lines.elementAt(0);
    }

    static int getTotalHeight(Vector lines) {
        return lines.size() < 2 ? 0 : (Integer) lines.elementAt(1);
    }

    /**
     * x is the horizontal centre, so the string starts half its measured width to the left. The
     * caller's clip is saved and restored because drawString resets it to the full screen.
     */
    final void drawStringCentered(Graphics g, String text, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        this.drawString(g, text, x - this.stringWidth(text) / 2, y, Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
