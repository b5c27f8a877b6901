/*
 * Draws text from one strip image that holds the glyphs side by side. charOrder lists the
 * characters in the strip and charOffsets gives each glyph's start x, so a glyph's width is the
 * gap to the next offset, or to the image's right edge for the last one. Measuring (charWidth,
 * stringWidth) and drawing (drawChar, drawString) each repeat that lookup. Drawing clips the
 * Graphics to one glyph's box and draws the whole image shifted left, so only that glyph shows,
 * then resets the clip to the full Menu screen. wrap returns a Vector laid out as [width, total
 * height, line, line...], which getTextWidth, getTextHeight and drawLines read back.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image font loader
final class ImageFont 
{
    /**
     * Start x of each glyph in the image, indexed like charOrder; a glyph's width is the next
     * entry minus this one.
     */
    int[] charOffsets;
    Image image;

    /**
     * Advance for ' ', which is handled without a glyph in the strip.
     */
    int   spaceWidth;
    int   charSpacing;
    int   baseline = 0;
        
    /**
     * Image size; height is also the line height used for every glyph and every wrapped line.
     */
    int   width;
    int   height;

    String charOrder;
    /**
     * Widest entry from charWidth, so it includes charSpacing; wrap's maxWidth parameter shadows
     * this field.
     */
    int maxWidth = 0;
    

    /**
     * Constructor - load the font image and compute the widest character
     */
    public ImageFont(String imgPath, String order, int[] offsets, int charSpace, int spaceW)
            throws IllegalArgumentException, IOException, NullPointerException {
        charSpacing = charSpace;
        spaceWidth = spaceW;
        charOrder =  order;

        // The image is loaded before the length check, so a mismatched offsets array still costs a
        // load before the exception.
        image = Mid.loadImage(imgPath);
        height = image.getHeight();
        width = image.getWidth();

        charOffsets = offsets;

        if(charOffsets.length != charOrder.length()) {
            // throw an error because the two arrays should match
            throw new IllegalArgumentException(
                "The length of the 'charOffset' array (" +
                charOffsets.length + ") does not match the length of the " +
                "'charOrder' String (" + charOrder.length() + ")"
            );
        }
        // Must run after width is set, since the last glyph's width is measured to the image's
        // right edge.
        computeMaxWidth();
    }

    /**
     * Draws a single label centered within a box starting at (x, y)
     */
    void drawLabel(Graphics g, String label, int x, int y, int boxWidth, int boxHeight)
    {
        // Centres vertically: box height 20 and font height 12 put the text 4 pixels below y.
        int labelY = ((boxHeight - height) >> 1) + y;
        int width = stringWidth(label);
        // The label is drawn with a trailing space, and spaceWidth is added before halving: box
        // 100, text 60, space 4 gives x + 22.
        int labelX = x + ((boxWidth - width + spaceWidth) >> 1);
        drawString(g, (new StringBuffer().append(label).append(" ").toString()), labelX, labelY, Graphics.LEFT);
    }

    /**
     * Compute the largest width of any character in the image
     */
    private void computeMaxWidth()
    {
        int width;

        for(int i = 0; i < charOrder.length(); ++i) {
            width = charWidth(charOrder.charAt(i));
            if(width > maxWidth) {
                maxWidth = width;
            }
        }
    }

    /**
     * Get the width of a single character
     */
    int charWidth(char c)
    {
        // A space always gets spaceWidth plus spacing, even when ' ' is absent from charOrder.
        if(c == ' ')
            return spaceWidth + charSpacing;
        
        int x = 0, charWidth;

        // For Character to be Mapped
        int idx = charOrder.indexOf(c);
        if(idx > -1) {
            int srcX = 0;
            // Offsets {0,7,15} in a 20-pixel image give widths 7, 8 and 5; the last glyph runs to
            // the image edge.
            if(idx != (charOffsets.length-1))	// i.e. 0->last-1
                srcX = charOffsets[idx+1] - charOffsets[idx];
            else
                srcX = width - charOffsets[idx];
            charWidth = srcX;
            charWidth += charSpacing;
            x += charWidth;
        }

        // Characters not in charOrder give 0 instead of an error.
        return x;

    }

    static int getTextHeight(Vector vector) {
        // Index 1 holds the total height that wrap inserts; a Vector with fewer than two entries
        // gives 0.
        if(vector.size() < 2) {
            return 0;
        } else {
            return ((Integer)vector.elementAt(1)).intValue();
        }
    }

    static int getTextWidth(Vector vector) {
        if(vector.size() < 2) {
            return 0;
        } else {
            // Index 0 holds the maxWidth passed to wrap, not the widest measured line.
            return ((Integer)vector.elementAt(0)).intValue();
        }
    }

    int stringWidth(String str)
    {
        if("" == str) return 0;
        
        // Starting at minus the spacing drops the gap after the last glyph: widths 5 and 6 with
        // spacing 1 give -1+6+7 = 12.
        int x = -charSpacing;
        int charWidth;

        int idx = -1, strlen = str.length();

        for(int i = 0; i < strlen; i++) {
            idx = charOrder.indexOf(str.charAt(i));
            if(idx > -1) {
                int srcX = 0;
                if(idx != charOffsets.length-1)	// i.e. 0->last-1
                    srcX = charOffsets[idx+1] - charOffsets[idx];
                else
                    srcX = width - charOffsets[idx];
                            
                charWidth = srcX;
                x += (charWidth + charSpacing);
            } else {
                if( str.charAt(i) == ' ') {
                    // Here a space adds spaceWidth without charSpacing, unlike charWidth.
                    x += spaceWidth;
                } else {
                    // Any character that is neither in charOrder nor a space makes the whole
                    // measure -1.
                    return -1;
                }
            }
        }
		
        return x;
    }
    
    /**
     * Wrap a string
     */
    Vector wrap(String string, int maxWidth)
    {
        StringBuffer line = new StringBuffer(128);
        StringBuffer word = new StringBuffer(128);

        line.delete(0, 128);
        word.delete(0, 128);

        int idx = 0;
        int len = string.length();
        Vector size = new Vector();

        // Element 0 is the requested width; the height is inserted at index 1 after the loop, once
        // the line count is known.
        size.addElement(new Integer(maxWidth));

        for ( ; idx < len; idx++) {
            char c = string.charAt(idx);
            if (c == '\r')
                continue;
            if (c != ' ' && c != '\n' && c != '\t') {
                word.append(c);
            } else {
                // Measures the pending word together with the current line. spaceWidth is
                // subtracted to discount the line's trailing separator. On overflow the line is
                // flushed without the word, which then starts the next line. A newline with no
                // word before it leaves the line to the flush below.
                if ((c != '\n' || word.length() > 0)
                        && stringWidth(word.toString() + line.toString()) - spaceWidth >= maxWidth) {  /* detect line full */
                    size.addElement(line.toString());
                    line.delete(0, line.length());
                }

                line.append(word);
                // A newline is not stored; it ends the line after the word. A space or tab stays
                // as the line's last character, so drawing a tab needs '\t' in charOrder.
                if (c != '\n') {
                    line.append(c);
                } else {
                    size.addElement(line.toString());
                    line.delete(0, line.length());
                }
                word.delete(0, word.length());
            }
        }

        // Final flush: if the last word does not fit, the line and the word become two separate
        // entries, and the line may be empty.
        if (stringWidth(word.toString() + line.toString()) > maxWidth) {
            size.addElement(line.toString());
            size.addElement(word.toString());
        } else {
            line.append(word);
            size.addElement(line.toString());
        }

        // The line count is size minus one because only the width sits ahead of the lines yet:
        // three lines at height 12 give 36.
        int textHeight = height * (size.size() - 1);

        // Inserting at index 1 shifts the lines to start at index 2, where drawLines begins.
        size.insertElementAt(new Integer(textHeight), 1);

        return size;
    }

    /**
     * Draw a String centered in the x-direction
     */
    void drawCentered(Graphics g, String str, int x, int y)
    {
        /* save the current clip */
        int xSave = g.getClipX();
        // The clip is saved here because drawString leaves it at the full screen rather than at
        // the caller's clip.
        int ySave = g.getClipY();
        int wSave = g.getClipWidth();
        int hSave = g.getClipHeight();

        // x is the centre, so the text starts half its measured width to the left.
        drawString(g, str, x - (stringWidth(str) / 2), y, Graphics.LEFT);

        /* restore the old clip */
        g.setClip(xSave, ySave, wSave, hSave);
    }

    /**
     * Draws a character
     */
    int drawChar(Graphics g, char ch, int xPos, int yPos) throws IllegalArgumentException
    {
        int srcX = -1, charWidth;
        int w = xPos;

        // For Chacter to be Mapped
        int idx = charOrder.indexOf(ch);
        if(idx > -1) {
            if(idx != (charOffsets.length-1))	// i.e. 0->last-1
                srcX = charOffsets[idx+1] - charOffsets[idx];
            else
                srcX = width - charOffsets[idx];
            charWidth = srcX;

            // Clipping to the glyph's box and drawing the image shifted left by the glyph's offset
            // puts only that glyph at xPos.
            g.setClip(xPos, yPos, charWidth, height);
            g.drawImage(image, xPos - charOffsets[idx], yPos, Graphics.LEFT | Graphics.TOP);
            // Resets to the whole screen, not to the clip that was set before the call.
            g.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
            xPos += charWidth;	// increase x-position on destination
            xPos += charSpacing;
        } else  {
            if(ch == ' ')
                xPos += spaceWidth + charSpacing;
            else if (ch == '\n' || ch == '\r')
                xPos += 0;
            else
                throw new IllegalArgumentException("The character '" + ch + "' (" +
						(int)ch + ") is not supported by this font");
        }

        // Returns the advance: glyph width plus spacing, spaceWidth plus spacing for a space, and
        // 0 for '\n' or '\r'.
        return xPos - w;
    }

    /**
     * Draw multi lines of text at a time
     */
    void drawLines(Graphics g, Vector text, int x, int y, int align)
    {
        // A Vector from wrap always has at least three entries; one with only two draws nothing
        // because the loop starts at 2.
        if (text.isEmpty())
            return;

        int textWidth = 0;

        int i, lines;

        if (align == Graphics.HCENTER) {
            // With HCENTER each line is centred in a box as wide as the width wrap stored at index
            // 0.
            textWidth = ImageFont.getTextWidth(text);
        }

        lines = text.size();
        
        // Line i is drawn at y + (i - 2) * height, so the first text line sits at y.
        for (i = 2; i < lines; i++) {
            if (align == Graphics.HCENTER) {
                drawLabel(g, (String)text.elementAt(i), x, y +(i - 2) * height, textWidth, height);
            } else {
                drawString(g, (String)text.elementAt(i), x, y +(i - 2) * height, align);
            }
        }
    }

    int drawString(Graphics g, String str, int xPos, int yPos) throws IllegalArgumentException
    {
        return drawString(g, str, xPos, yPos, Graphics.LEFT);
    }

    int drawString(Graphics g, String str, int xPos, int yPos, int align) throws IllegalArgumentException
    {
        // An empty string draws nothing and reports zero advance.
        if("" == str) return 0;
        
        /* cache the string's length */
        int strlen = str.length();

        /* the cursor starts at the given x position */
        int srcX = 0, charWidth, cursor = xPos;

        // Right alignment walks the string backwards, and xPos is treated as the right edge.
        if (align == Graphics.RIGHT) {
            for (int i = strlen - 1; i > -1; i--) {
                char ch =  str.charAt(i);
                int idx = charOrder.indexOf(ch);
                if (idx > -1) {
                    if (idx != (charOffsets.length - 1))    //more-than-one pos
                        srcX = charOffsets[idx + 1] - charOffsets[idx];
                    else
                        srcX = width - charOffsets[idx];
                    charWidth = srcX;

                    g.setClip(cursor - charWidth, yPos, charWidth, height);
                    // The glyph's right edge lands on the cursor, so the image is shifted by its
                    // offset plus its width.
                    g.drawImage(image, cursor - charOffsets[idx] -charWidth, yPos, Graphics.LEFT | Graphics.TOP);
                    cursor -= charWidth + charSpacing;
                } else {
                    // As in stringWidth, a space moves the cursor by spaceWidth without
                    // charSpacing.
                    if( ch == ' ')
                        cursor -= spaceWidth;
                    else if (ch == '\n' || ch == '\r')
                        cursor -= 0;
                    else
                        throw new IllegalArgumentException("The character '" + ch + "' (" +
                            (int)ch + ") is not supported by this font");
                }
            }
        }else {
            for (int i = 0; i < strlen; i++) {
                char ch = str.charAt(i);
                int idx = charOrder.indexOf(ch);
                if (idx > -1) {
                    if(idx != (charOffsets.length - 1))    //more-than-one pos
                       srcX = charOffsets[idx + 1] - charOffsets[idx];
                    else
                       srcX = width - charOffsets[idx];

                    charWidth = srcX;

                    g.setClip(cursor, yPos, charWidth, height);
                    g.drawImage(image, cursor - charOffsets[idx], yPos, Graphics.LEFT | Graphics.TOP);
                    cursor += charWidth + charSpacing;
                } else {
                    if( ch == ' ') {
                        cursor += spaceWidth;
                    } else if (ch == '\n' || ch == '\r') {
                        cursor += 0;
                    } else {
                        throw new IllegalArgumentException("The character '" + ch + "' (" +
                            (int)ch + ") is not supported by this font");
                    }
                }
            }
        }
        // The clip is left at the full screen, not at what the caller had set.
        g.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);

        // Both branches return a positive advance: how far the cursor travelled from xPos.
        if (align == Graphics.RIGHT) {
            return xPos - cursor;
        } else {
            return cursor - xPos;
        }
    }
}
