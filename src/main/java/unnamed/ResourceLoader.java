/*
 * Loads the game's packed resources, images and saved records. readResource parses a resource file
 * into an array of String or byte arrays; the getters and initialize pick entries out of it,
 * rereading the file on every call. loadConfig builds the Stage and Item graph from conf and lp,
 * and loadItemText later fills a stage's active item labels from qa. Images come from plain PNG
 * resources or from .img frame streams decoded by the shared PngFrameReader. readRecord and
 * writeRecord exchange raw bytes with the csidata record store that initialize creates.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ResourceLoader {
    /**
     * owner.font wraps the item descriptions in loadItemText.
     */
    private final GameController owner;
    private PngFrameReader frameReader;
    public String[] labels;
    public String[][] wrappedText;
    public String[] menuItems;
    public String[] menuLabels;
    public byte[] typeMap;
    public byte[] lengthMap;
    public byte[] mapDimensions;
    /**
     * Menu texts from entry 1 of main, held by initialize until wrapMenuText wraps them and clears
     * this field.
     */
    private Object[] pendingText;

    public ResourceLoader( GameController owner ) {
        // Store reference to main game owner
        this.owner = owner;

        // Initialize PNG frame reader for sprite loading
        this.frameReader = new PngFrameReader();
    }

    public final Object[] loadTexts() {
        return readResource( "gt" );
    }

    public final Object[] loadFontData() {
        return readResource( "fd" );
    }

    /**
     * Entry 0 of fi is the frame stream; styles 2 and 3 take the palette from entries 1 and 2, and
     * any other style keeps the stream's own palette. Only the first decoded frame is returned.
     */
    public final Image getImageVariant( byte style ) {
        byte[] colorTable = null;

        Object[] resources = readResource( "fi" );
        Image[] images;

        switch ( style ) {
            case 2:
                colorTable = ( byte[] ) resources[ 1 ];
                break;
            case 3:
                colorTable = ( byte[] ) resources[ 2 ];
                break;
        }

        images = decodeImages( new ByteArrayInputStream( ( byte[] ) resources[ 0 ] ), colorTable );

        return images[ 0 ];
    }

    /**
     * Each of these getters parses its whole resource file anew, so each help getter loads hlp
     * separately.
     */
    public final String[] getHelpTitles() {
        return ( ( String[] ) readResource( "hlp" )[ 0 ] );
    }

    public final String[] getHelpTexts() {
        return ( ( String[] ) readResource( "hlp" )[ 1 ] );
    }

    public final String getString( int index ) {
        return ( ( String[] ) readResource( "fs" )[ 0 ] )[ index ];
    }

    public final String getIntroText( int index ) {
        return ( ( String[] ) readResource( "intro" )[ 0 ] )[ index ];
    }

    public final String[] getMenuPages() {
        return ( ( String[] ) readResource( "mp" )[ 0 ] );
    }

    public void clearCache() {
        this.frameReader.clearBuffers();
    }

    /**
     * Fills the public tables from the seven entries of main in fixed order, then makes sure the
     * record store exists.
     */
    public void initialize( int languageId ) {
        Object[] result = readResource( "main" );
        labels = ( String[] ) result[ 0 ];
        pendingText = ( Object[] ) result[ 1 ];
        menuItems = ( String[] ) result[ 2 ];
        menuLabels = ( String[] ) result[ 3 ];
        typeMap = ( byte[] ) result[ 4 ];
        lengthMap = ( byte[] ) result[ 5 ];
        mapDimensions = ( byte[] ) result[ 6 ];

        // Initialize RecordStore
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore( "csidata", true );

            // A new store gets two one-byte records holding 1 and 0; MIDP numbers records from 1,
            // so these become records 1 and 2 for readRecord and writeRecord.
            if ( recordStore.getNumRecords() == 0 ) {
                byte[] initialData = new byte[ 1 ];
                initialData[ 0 ] = 1;
                recordStore.addRecord( initialData, 0, initialData.length );

                initialData[ 0 ] = 0;
                recordStore.addRecord( initialData, 0, initialData.length );
            }
        } catch ( Exception e ) {
            // Handle exception, log it, and throw IllegalStateException
            e.printStackTrace();
            throw new IllegalStateException( e.toString() );
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch ( Exception e ) {
            }
        }
    }

    /**
     * Opens without creating, so initialize must have run first. The record's bytes are wrapped in
     * a stream so the store can be closed before the caller reads them. A missing store or record
     * id becomes IllegalStateException.
     */
    public final DataInputStream readRecord( int index ) {
        RecordStore recordStore = null;

        try {
            // Open the existing record store
            recordStore = RecordStore.openRecordStore( "csidata", false );

            byte[] data = recordStore.getRecord( index );

            return new DataInputStream( new ByteArrayInputStream( data ) );
        } catch ( Exception e ) {
            // Handle exception and throw IllegalStateException
            throw new IllegalStateException( e.toString() );
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch ( Exception ignored ) {
            }
        }
    }

    /**
     * setRecord replaces the whole content of an existing record id; it never adds a record.
     */
    public final void writeRecord( byte[] data, int index ) {
        RecordStore recordStore = null;

        try {
            // Open the existing record store
            recordStore = RecordStore.openRecordStore( "csidata", false );
            recordStore.setRecord( index, data, 0, data.length );
        } catch ( Exception e ) {
            // Handle exception and throw IllegalStateException
            throw new IllegalStateException( e.toString() );
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch ( Exception ignored ) {
            }
        }
    }

    /**
     * Fixed shape: 19 items and 12 stages. Each item consumes 7 + slot-count bytes from conf entry
     * 0 and six strings from lp entry 0. Each stage consumes six bytes from conf entry 1 and one
     * name from lp entry 1.
     */
    public final Stage[] loadConfig() {

        int index;
        int textIndex;
        byte count;
        Stage[] stages = new Stage[ 12 ];

        try {
            Object[] confData = readResource( "conf" );
            Object[] result = readResource( "lp" );

            String[] stringData = ( String[] ) result[ 0 ];

            Item[] items = new Item[ 19 ];

            index = 0;
            textIndex = 0;
            byte[] bytes = ( byte[] ) confData[ 0 ];

            for ( int i = 0; i < items.length; i++ ) {
                Item item = items[ i ] = new Item();
                index += Item.readFrom( bytes, index, item );

                item.label = stringData[ textIndex++ ];
                item.alias = stringData[ textIndex++ ];
                item.tooltip = stringData[ textIndex++ ];
                item.imageName = stringData[ textIndex++ ];
                item.soundName = stringData[ textIndex++ ];
                item.description = stringData[ textIndex++ ];
            }

            index = 0;
            stringData = ( String[] ) result[ 1 ];
            bytes = ( byte[] ) confData[ 1 ];

            for ( int i = 0; i < 12; i++ ) {
                Stage stage = stages[ i ] = new Stage();
                index += Stage.readFields( bytes, index, stage );
                stage.name = stringData[ i ];
            }

            index = 0;
            bytes = ( byte[] ) confData[ 2 ];

            // For each stage, conf entry 2 holds a count byte and that many item indices. Items
            // are shared objects, so one item can belong to several stages. Example: bytes 2, 0,
            // 5, 0 give stage 0 items 0 and 5, and give stage 1 none, leaving its items null.
            for ( int i = 0; i < stages.length; i++ ) {
                count = bytes[ index++ ];

                if ( count > 0 ) {
                    Item[] subset = new Item[ count ];

                    for ( int j = 0; j < count; j++ ) {
                        subset[ j ] = items[ bytes[ index++ ] ];
                    }

                    stages[ i ].setItems( subset );
                }
            }

        } catch ( Exception e ) {
            throw new IllegalStateException( e.toString() );
        }

        return stages;
    }

    /**
     * Runs once per stage until Stage.reset clears loaded. Only active items (selected and loaded)
     * receive labels. Each takes slotTotal titles from qa entry 0 starting at baseIndex, plus the
     * matching descriptions from entry 1 wrapped to 76 pixels in style 2.
     */
    public final void loadItemText( Stage stage ) {
        if ( !stage.loaded ) {
            int count = stage.getActiveCount();

            if ( count > 0 ) {
                Object[] result = readResource( "qa" );
                String[] titles = ( String[] ) result[ 0 ];
                String[] descriptions = ( String[] ) result[ 1 ];

                // Process sub - labels for items
                for ( int i = 0; i < count; i++ ) {
                    Item item = stage.getItem( i );

                    int baseIndex = item.baseIndex;
                    item.allocateLabels();
                    System.arraycopy( titles, baseIndex, item.labels, 0, item.labels.length );

                    for ( int j = 0; j < item.subLabels.length; j++ ) {
                        item.subLabels[ j ] = owner.font.wrapText( descriptions[ baseIndex + j ], 76, ( byte ) 2 );
                    }
                }
            }

            // Set even when no item is active, so qa is not read again for this stage.
            stage.loaded = true;
        }
    }

    /**
     * Requires initialize first and works once; pendingText is cleared, so a second call fails on
     * the null array.
     */
    public final void wrapMenuText( TextRenderer renderer ) {
        String[] texts = ( String[] ) pendingText;
        pendingText = null;

        wrappedText = new String[ texts.length ][];

        for ( int i = 0; i < wrappedText.length; i++ ) {
            wrappedText[ i ] = renderer.wrapText( texts[ i ], 76, ( byte ) 2 );
        }
    }

    public Image getCheckImage() {
        return loadPng( "ch" );
    }

    public Image getMainImage() {
        return loadPng( "m" );
    }

    /**
     * Loads /name.png from the class path; a missing or unreadable file becomes
     * IllegalArgumentException.
     */
    public Image loadPng( String pngName ) {
        Image image = null;

        try {
            image = Image.createImage( "/" + pngName + ".png" );
        } catch ( Exception e ) {
            throw new IllegalArgumentException( e.toString() );
        }

        return image;
    }

    public Image getProgressImage() {
        return loadImageSet( "pr" )[ 0 ];
    }

    // Returns an image frame from the button texture for a given button index
    public Image getButtonImage( int buttonIndex ) {
        // Each atlas holds ten buttons in two columns of 80 by 38 pixel cells and is reloaded on
        // every call. Example: index 13 uses b2 with local index 3. The atlas is drawn shifted so
        // the cell at x 80, y 38 lands at the origin, and the 80 by 38 image clips the rest.
        String key = "b1"; // Default texture key for first bank
        int localIndex = buttonIndex;

        // If index exceeds 9, switch to the second texture bank
        if ( buttonIndex >= 10 ) {
            key = "b2"; // Use second texture atlas
            localIndex -= 10; // Adjust index for second bank
        }

        // Compute pixel offsets based on the 2 - column layout
        final int xOffset = ( localIndex % 2 ) * 80;
        final int yOffset = ( localIndex / 2 ) * 38;

        // Create a new fixed - size image (80 x38 px)
        Image buttonImage = Image.createImage( 80, 38 );
        Graphics g = buttonImage.getGraphics();

        // Draw only the portion of the atlas corresponding to this button
        g.drawImage( loadPng( key ), -xOffset, -yOffset, Graphics.LEFT | Graphics.TOP );

        // Draw a border
        g.setColor( 0xCCCCCC );
        // MIDP drawRect covers width + 1 by height + 1 pixels, so 79 and 37 outline exactly the 80
        // by 38 image.
        g.drawRect( 0, 0, 79, 37 );

        return buttonImage;
    }

    public Image[] loadIcons() {
        // Load category icons from the sprite sheet: "c.img"
        Image[] result = loadImageSet( "c" );

        // Entries 9 and 13 are replaced by standalone PNGs. Any failure is ignored, including a
        // sheet with fewer than 14 frames, and a replacement already made stays.
        try {
            // Override specific entries with standalone PNGs
            result[ 9 ] = Image.createImage( "/Icon-pda.png" ); // Index 9: PDA icon
            result[ 13 ] = Image.createImage( "/Icon-ok.png" ); // Index 13: OK icon
        } catch ( Exception e ) {
            // Keep the sprite sheet images if loading fails
        }

        return result;
    }

    public Image[] getPdaImages() {
        return loadImageSet( "pda" );
    }

    /**
     * Reads /name.img and decodes it with the palette stored in the stream.
     */
    public Image[] loadImageSet( String resourceName ) {
        Image[] result;
        InputStream stream;

        // Retrieve the sprite - sheet resource as an InputStream
        stream = getClass().getResourceAsStream( "/" + resourceName + ".img" );

        // Decode and slice images using the custom frame reader
        result = decodeImages( stream, null );

        return result;
    }

    /**
     * The frame reader's buffers, including the CRC table, are dropped after every decode, so each
     * call rebuilds the table. loadImages catches its own read errors, so the result may be null
     * or partly filled rather than an exception.
     */
    private Image[] decodeImages( InputStream stream, byte[] colorTable ) {
        Image[] result = null;

        try {
            result = this.frameReader.loadImages( stream, colorTable );
            this.frameReader.clearBuffers();
        } catch ( Exception e ) {
            // Wrap any exception in IllegalStateException with descriptive message
            throw new IllegalStateException( e.toString() );
        }

        return result;
    }

    /**
     * Format: a count byte, then for each entry a four-byte length and a type byte. Type 0 means
     * that many modified-UTF strings; any other type means that many raw bytes. The path is / plus
     * the bare name, with no extension.
     */
    private Object[] readResource( String name ) {
        byte count;
        Object result = null;
        Object[] results = null;
        int length;
        DataInputStream in = null;

        try {
            in = new DataInputStream( getClass().getResourceAsStream( "/" + name ) );
            count = in.readByte();

            results = new Object[ count ];

            for ( int i = 0; i < count; i++ ) {
                length = in.readInt();

                switch ( in.readByte() ) {
                    case 0:
                        result = new String[ length ];
                        results[ i ] = result;

                        for ( int k = 0; k < length; k++ ) {
                            ( ( String[] ) result )[ k ] = in.readUTF();
                        }

                        break;
                    default:
                        result = new byte[ length ];
                        results[ i ] = result;

                        for ( int k = 0; k < length; k++ ) {
                            ( ( byte[] ) result )[ k ] = in.readByte();
                        }

                        break;
                }
            }
        } catch ( Exception ex ) {
            // Any read error, including a missing resource, becomes IllegalStateException.
            throw new IllegalStateException( ex.toString() );
        } finally {
            try {
                in.close();
            } catch ( Exception exx ) {
            }
        }

        return results;
    }
}
