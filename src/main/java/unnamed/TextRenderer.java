package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    // Text rendering attributes and defaults
    public Font font;
    public int color;
    public int lineHeight;

    // References to dependent modules / external helpers
    private final ResourceLoader loader;

    // Cached data and rendering state
    private Image cachedImage;
    private byte[] charWidths;
    private int[] charOffsets;
    private byte currentStyle;
    private String charset;

    /**
     * fontData[0] holds per-character widths and fontData[1][0] the character string they are
     * indexed by.
     */
    public TextRenderer( ResourceLoader loader ) {
        // Store reference to resource loader and initialize rendering state
        this.font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        this.color = 0xFF00;
        this.lineHeight = 12;
        this.loader = loader;

        // Load font metrics and charset information
        Object[] fontData = loader.loadFontData();
        charWidths = ( byte[] ) fontData[ 0 ];
        charset = ( ( String[] ) fontData[ 1 ] )[ 0 ];

        // Pre-compute character offsets
        charOffsets = new int[ charWidths.length ];

        // charOffsets are prefix sums of the widths: widths 3, 5, 4 give offsets 0, 3, 8.
        for ( int i = 0, index = 0; i < charWidths.length; i++ ) {
            charOffsets[ i ] = index;
            index += charWidths[ i ];
        }
    }

    // Replace '@' placeholders in the input text with substitute strings
    public String fillPlaceholders( String text, String[] replacements ) {

        // Mutable buffer for text replacement
        StringBuffer buffer = new StringBuffer( text );
        int searchIndex = 0;
        int offset = 0;

        // Iterate through all replacements, inserting each one sequentially
        for ( int i = 0; i < replacements.length; i++ ) {
            // '@' is searched in the original text, and offset maps it into the buffer, so an '@'
            // inside a replacement is never expanded. For example, "a@b@" with {"xy","z"} gives
            // "axyb@" with offset 1, then "axybz". Extra replacements are ignored and extra '@'
            // remain.
            searchIndex = text.indexOf( '@', searchIndex );

            if ( searchIndex != -1 ) {
                // Remove '@' and insert substitute text
                buffer.deleteCharAt( searchIndex + offset );
                buffer.insert( searchIndex + offset, replacements[ i ] );

                searchIndex++;
                offset += replacements[ i ].length() - 1;
            }
        }

        // Return final formatted string
        return buffer.toString();
    }

    private final String getCharset() {
        return charset;
    }

    /**
     * The image variant is reloaded only when the style changes, but the colour is set on every
     * call. Styles other than 1 to 3 keep the previous colour, and since the style starts at 0,
     * setStyle(0) loads nothing at first.
     */
    public final void setStyle( byte style ) {
        // Set current style selector

        if ( this.currentStyle != style ) {
            this.currentStyle = style;
            this.cachedImage = loader.getImageVariant( style );
            lineHeight = 12;
        }

        // Set font color based on style

        if ( style == 1 ) {
            this.color = 0xFFFFFF;
        } else if ( style == 2 ) {
            this.color = 0x000000;
        } else if ( style == 3 ) {
            this.color = 0xF0F0F0;
        }
    }

    // Render a string into a new image filled with the background color
    public Image renderToImage( String text, int bgColor, int width, int height, int textX ) {
        // A width of -1 sizes the image to the text's measured width.
        int textWidth;
        int textHeight;
        int yOffset = 0;
        Image resultImage;
        Graphics g;

        // Calculate dimensions if not provided
        textWidth = width == -1 ? measureWidth( text, charset ) : width;

        // A height of -1 means one line tall; otherwise the text is centred vertically, so a
        // height of 20 gives a yOffset of (20 - 12) / 2 = 4.
        if ( height == -1 ) {
            textHeight = lineHeight;
        } else {
            textHeight = height;
            yOffset = ( textHeight - lineHeight ) / 2;
        }

        // Create the target image
        resultImage = Image.createImage( textWidth, textHeight );
        g = resultImage.getGraphics();

        // Fill background
        g.setColor( bgColor );
        g.fillRect( 0, 0, textWidth, textHeight );

        // Draw the text
        g.setColor( color );
        g.setFont( font );
        g.drawString( text, textX, yOffset, Graphics.TOP | Graphics.LEFT );

        return resultImage;
    }

    // Draw a string with the current font and color, optionally restoring the clip afterwards
    public void drawText( String text, int xPos, int yPos, boolean restoreClip, Graphics g ) {
        // With restoreClip set, the clip is put back to the values it had on entry.
        int savedClipX = 0;
        int savedClipY = 0;
        int savedClipWidth = 0;
        int savedClipHeight = 0;

        if ( restoreClip ) {
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            savedClipWidth = g.getClipWidth();
            savedClipHeight = g.getClipHeight();
        }

        g.setColor( color );
        g.setFont( font );
        g.drawString( text, xPos, yPos, Graphics.TOP | Graphics.LEFT );

        // Restore clipping region if previously changed
        if ( restoreClip ) {
            g.setClip( savedClipX, savedClipY, savedClipWidth, savedClipHeight );
        }
    }

    // Measure the pixel width of a text string with the current font
    private final int measureWidth( String text, String charset ) {
        // The charset argument is not used; the width comes from the current font.
        return font.stringWidth( text );
    }

    // Measure the pixel width of a text string
    public int getTextWidth( String text ) {
        return measureWidth( text, getCharset() );
    }

    // Wrap text into multiple lines based on max pixel width
    public String[] wrapText( String text, int maxWidth, byte style ) {
        // Configure font rendering parameters (e.g., font sheet, color, etc.)
        setStyle( style );

        // Lines are built greedily, counting one extra pixel per character. Width is checked
        // before the next character is added, so a line breaks only after reaching maxWidth.
        // Returns null when no line is produced, e.g. for empty text.
        String[] result;
        Vector lines = new Vector();
        StringBuffer buffer = new StringBuffer();

        int currentWidth = 0;
        int estimatedLines = 0;
        int lastSpace = 0;
        int index = 0;

        // Iterate through text and wrap manually
        while ( index < text.length() ) {
            if ( currentWidth >= maxWidth && buffer.length() > 0 ) {

                if ( lastSpace > 0 ) {
                    // buffer holds the characters since the line start, so this end is lastSpace
                    // minus the line start. The line is cut at the last space and the scan
                    // restarts just after it.
                    lines.addElement( buffer.toString().substring( 0, buffer.length() - index + lastSpace ).trim() );
                    index = lastSpace + 1;
                } else if ( buffer.length() > 1 ) {
                    // With no space on the line, its last character is dropped and read again at
                    // the start of the next line. A space at text index 0 counts as none.
                    index--;
                    lines.addElement( buffer.toString().substring( 0, buffer.length() - 1 ).trim() );
                } else {
                    // A single character as wide as maxWidth keeps a line of its own.
                    lines.addElement( buffer.toString().trim() );
                }

                buffer.delete( 0, buffer.length() );
                currentWidth = lastSpace = 0;

                continue;
            } else {
                char ch = text.charAt( index );

                // A newline ends the line without adding width and is not kept in the output.
                if ( ch == '\n' ) {
                    lines.addElement( buffer.toString().trim() );
                    buffer.delete( 0, buffer.length() );
                    currentWidth = lastSpace = 0;
                } else {
                    buffer.append( ch );
                    currentWidth += font.charWidth( ch ) + 1;

                    if ( ch == ' ' ) lastSpace = index;
                }
            }

            index++;
        }

        if ( buffer.length() > 0 ) lines.addElement( buffer.toString().trim() );

        if ( lines.size() > 0 ) {
            result = new String[ lines.size() ];
            lines.copyInto( result );
        } else result = null;

        return result;
    }

    /**
     * Character widths come from charWidths, while the suffix width comes from the font. The
     * character that reaches maxWidth together with the suffix is replaced by the suffix; text
     * that fits is returned unchanged.
     */
    public String truncateText( String text, int maxWidth, String suffix ) {
        StringBuffer buffer = new StringBuffer( text.length() + 1 );
        String cs = getCharset();
        int suffixLen = measureWidth( suffix, cs );

        char ch;
        int charIndex;
        int currentLen = 0;

        // Iterate through each character in the input text
        for ( int i = 0, length = text.length(); i < length; i++ ) {
            ch = text.charAt( i );

            // Get index of character in font data and fetch its render width
            charIndex = indexOfChar( ch, cs );
            currentLen += charWidths[ charIndex ];

            // Check if adding this character exceeds the maximum allowed width
            if ( currentLen + suffixLen >= maxWidth ) {
                // Append the suffix to indicate truncation
                buffer.append( suffix );
                break; // Stop building the line
            } else buffer.append( ch );
        }

        return buffer.toString();
    }

    /**
     * Characters missing from charset are measured as a space.
     */
    private final int indexOfChar( char ch, String charset ) {
        int result = charset.indexOf( ch );

        if ( result == -1 ) result = charset.indexOf( ' ' );

        return result;
    }
}
