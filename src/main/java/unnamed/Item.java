/*
 * Holds one configurable entry whose slots are consecutive ranges of bits. readFrom parses its
 * fixed fields and slot sizes. selectSlot and setSecondSlot choose up to two slots, and
 * recomputeMask turns that choice into the mask through which getLabel and getSubLabels map a
 * position to a label index. Separate enabled and flag bit sets count progress. save and load
 * persist only the mutable selection state, and the mask is rebuilt afterwards.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Item {
    public String label;
    public String alias;
    public String tooltip;
    public String imageName;
    public String soundName;
    public String description;
    public String[] labels;
    public String[][] subLabels;
    public int faceIndex;
    public int pictureIndex;
    public boolean repeatable;
    public byte[] slotSizes;
    public int baseIndex;
    public int weight;
    public int cost;
    private int mask;
    public int slotTotal;
    public boolean loaded;
    public boolean selected;
    public byte selectedIndex;
    /**
     * Starts at -1, so no slot matches it until setSecondSlot is called; at first only
     * selectedIndex, which defaults to 0, counts.
     */
    private byte secondIndex;
    private int enabledMask;
    private int flags;

    public Item() {
        this.secondIndex = -1;
    }

    public final String[] getSubLabels( int index ) {
        return subLabels[ getSlotIndex( index ) ];
    }

    public final void setFlag( int index ) {
        flags |= 1 << index;
    }

    public final int getMask() {
        return BitUtils.bitCount( mask );
    }

    public final String getLabel( int index ) {
        return labels[ getSlotIndex( index ) ];
    }

    /**
     * The position is looked up among the mask's set bits through BitUtils.nthSetBit, so positions
     * run over the bits of the chosen slots only.
     */
    public final int getSlotIndex( int index ) {
        return BitUtils.nthSetBit( index, mask );
    }

    public final int getFlagCount() {
        return BitUtils.bitCount( flags );
    }

    public final int getEnabledCount() {
        return BitUtils.bitCount( enabledMask );
    }

    public final void clearLabels() {
        this.labels = null;
        this.subLabels = null;
    }

    /**
     * Both arrays cover every slot's range, slotTotal entries, even though getLabel and
     * getSubLabels reach only entries under the mask.
     */
    public final void allocateLabels() {
        this.labels = new String[ slotTotal ];
        this.subLabels = new String[ slotTotal ][];
    }

    /**
     * Returns true only when the bit was clear before; a repeated index returns false and leaves
     * enabledMask unchanged.
     */
    public final boolean enableBit( int index ) {
        boolean result = false;

        if ( !isBitSet( index ) ) {
            enabledMask |= 1 << index;
            result = true;
        }

        return result;
    }

    public final boolean isBitSet( int index ) {
        return ( enabledMask & ( 1 << index ) ) != 0;
    }

    /**
     * Walks the slots in order with a running offset and ORs in BitUtils.bitMask for each chosen
     * slot. Example: sizes {3,2,4} give offsets 0, 3 and 5; with selectedIndex 2 and secondIndex
     * 0, the slots at offsets 5 and 0 contribute.
     */
    private final void recomputeMask() {
        this.mask = 0;

        for ( int i = 0, offset = 0; i < slotSizes.length; i++ ) {

            if ( i == selectedIndex || i == secondIndex ) {
                mask |= BitUtils.bitMask( slotSizes[ i ], offset );
            }

            offset += slotSizes[ i ];
        }
    }

    public final void selectSlot( int index ) {
        // An index at or beyond the slot count throws; otherwise it is stored and the mask is
        // rebuilt, so label lookups follow the new choice.
        if ( index >= slotSizes.length ) {
            throw new IllegalArgumentException();
        }

        this.selectedIndex = ( byte ) index;
        recomputeMask();
    }

    public final void setSecondSlot( int index ) {
        if ( index >= slotSizes.length ) {
            throw new IllegalArgumentException();
        }

        this.secondIndex = ( byte ) index;
        recomputeMask();
    }

    /**
     * Layout is faceIndex, pictureIndex, repeatable, count, count slot sizes, then baseIndex,
     * weight and cost: 7 + count bytes, returned as consumed. slotTotal is added to, so this
     * expects a fresh Item.
     */
    public static final int readFrom( byte[] input, int index, Item item ) {
        int start = index;

        item.faceIndex = input[ index++ ];
        item.pictureIndex = input[ index++ ];
        item.repeatable = input[ index++ ] == 1;
        final byte entryCount = input[ index++ ];
        item.slotSizes = new byte[ entryCount ];

        for ( int i = 0; i < entryCount; i++ ) {
            item.slotSizes[ i ] = input[ index++ ];
            item.slotTotal += item.slotSizes[ i ];
        }

        item.baseIndex = input[ index++ ];
        item.weight = input[ index++ ];
        item.cost = input[ index++ ];

        // On a fresh Item this builds the mask from slot 0 alone, since secondIndex is still -1.
        item.recomputeMask();
        item.loaded = true;

        return index - start;
    }

    /**
     * Writes 12 bytes in the fixed order that load reads back; I/O errors become
     * IllegalArgumentException.
     */
    public final void save( DataOutputStream out ) {
        try {
            out.writeBoolean( this.loaded );
            out.writeBoolean( this.selected );
            out.writeByte( this.selectedIndex );
            out.writeByte( this.secondIndex );
            out.writeInt( this.enabledMask );
            out.writeInt( this.flags );
        } catch ( Exception e ) {
            throw new IllegalArgumentException( e.toString() );
        }
    }

    public final void load( DataInputStream in ) {
        try {
            this.loaded = in.readBoolean();
            this.selected = in.readBoolean();
            this.selectedIndex = in.readByte();
            this.secondIndex = in.readByte();
            this.enabledMask = in.readInt();
            this.flags = in.readInt();
            // The mask is not stored, so it is rebuilt from the restored slot choice; slotSizes
            // must already be set by readFrom.
            recomputeMask();

        } catch ( Exception e ) {
            throw new IllegalArgumentException( e.toString() );
        }
    }
}
