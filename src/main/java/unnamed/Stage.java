/*
 * Groups the items a stage offers and keeps indices and two minimums in step with them. Whenever
 * items or their selected and loaded flags change through this class, updateTotals rebuilds
 * indices from the items that are both. It also sums those items' cost and weight into minCostSum
 * and minCountSum, which isSatisfied compares with their flag and enabled bits. save and load
 * handle type, forced and each item's state in item order, so load must run on a stage given the
 * same items by setItems.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

// A stage holding a set of items. Tracks which items are active and the totals
// that isSatisfied() checks against.
public class Stage {
    public String name;
    public boolean loaded;
    public int icon;
    public int mapX;
    public int mapY;
    public int type;
    public byte mapCell;
    // If set, 'forced' must also be true for isSatisfied()
    private boolean overrideFlag;
    private byte minCostSum;
    private byte minCountSum;
    public boolean forced;
    private Item[] items;
    // Array of active item indices (items both selected and loaded)
    private byte[] indices;

    public Stage() {
        // Starts empty, so getActiveCount and isSatisfied work before setItems.
        indices = new byte[ 0 ];
    }

    // Checks that the active items' flag counts reach 'minCostSum' and their enabled
    // counts reach 'minCountSum'.
    public boolean isSatisfied() {
        boolean result = true;

        if ( overrideFlag ) result = forced;

        int costSum = 0;
        int countSum = 0;
        Item item;

        if ( items != null ) {
            for ( int i = 0; i < indices.length; i++ ) {
                item = items[ indices[ i ] ];
                costSum += item.getFlagCount();
                countSum += item.getEnabledCount();
            }
        }

        // Example: two active items with cost 1 and 2 need at least three flag bits set across
        // both. With no active item both minimums are zero, so only overrideFlag and forced
        // decide.
        if ( costSum < minCostSum || countSum < minCountSum ) {
            result = false;
        }

        return result;
    }

    /**
     * Drops every item's labels so the next loadItemText reloads them; items shared with other
     * stages lose their labels too.
     */
    public void reset() {
        if ( items != null ) {
            for ( int i = 0; i < items.length; i++ ) {
                items[ i ].clearLabels();
            }
        }

        loaded = false;
    }

    /**
     * Compares by identity and returns the position in the full items array, not in the active
     * list; returns -1 when the item is absent or items is null.
     */
    public int indexOf( Item item ) {
        int result = -1;

        if ( items != null ) {
            for ( int i = 0; i < items.length; i++ ) {
                if ( items[ i ] == item ) return i;
            }
        }

        return result;
    }

    /**
     * Sets both flags, so every item becomes active.
     */
    public final void enableAll() {
        if ( items != null ) {
            for ( int i = 0; i < items.length; i++ ) {
                items[ i ].selected = true;
                items[ i ].loaded = true;
            }

            updateTotals();
        }
    }

    /**
     * Sets only selected; the item becomes active only if loaded is already true.
     */
    public final void enable( int index ) {
        items[ index ].selected = true;
        updateTotals();
    }

    public void disableAll() {
        for ( byte i = 0; i < items.length; i++ ) {
            items[ i ].loaded = false;
        }

        updateTotals();
    }

    /**
     * Clears only loaded, which is enough to drop the item from the active list.
     */
    public void disable( int index ) {
        items[ index ].loaded = false;
        updateTotals();
    }

    /**
     * The index counts active items only, in items order.
     */
    public Item getItem( int index ) {
        return items[ indices[ index ] ];
    }

    public Item[] getItems() {
        return items;
    }

    /**
     * Example: with three items where only item 1 is unloaded, indices becomes {0, 2}, trimmed
     * from length 3 to 2. The minimums then sum the cost and weight of items 0 and 2. Positions
     * are stored as bytes.
     */
    private void updateTotals() {
        byte[] buffer;
        minCostSum = 0;
        minCountSum = 0;
        int count;

        if ( items != null ) {
            count = 0;
            indices = new byte[ items.length ];

            // Accumulate totals
            for ( byte i = 0; i < items.length; i++ ) {
                if ( items[ i ].selected && items[ i ].loaded ) {
                    indices[ count++ ] = i;
                    minCostSum += items[ i ].cost;
                    minCountSum += items[ i ].weight;
                }
            }

            // Quick trimming
            if ( items.length > count ) {
                buffer = new byte[ count ];
                System.arraycopy( indices, 0, buffer, 0, count );
                indices = buffer;
            }
        }
    }

    public void setItems( Item items[] ) {
        this.items = items;
        updateTotals();
    }

    public int getActiveCount() {
        return indices.length;
    }

    /**
     * Reads 6 bytes: icon, type, mapCell and the flag as signed, mapX and mapY as unsigned. Returns
     * the count consumed.
     */
    public static final int readFields( byte[] data, int index, Stage stage ) {
        int start = index;

        stage.icon = data[ index++ ];
        stage.mapX = data[ index++ ] & 0xFF;
        stage.mapY = data[ index++ ] & 0xFF;
        stage.type = data[ index++ ];
        stage.mapCell = data[ index++ ];
        // Only the exact value 1 sets the flag.
        stage.overrideFlag = data[ index++ ] == 1;

        return index - start;
    }

    /**
     * Writes two bytes for type and forced, then 12 bytes per item from Item.save; exceptions
     * become IllegalArgumentException.
     */
    public void save( DataOutputStream out ) {
        try {
            out.writeByte( type );
            out.writeBoolean( forced );

            if ( items != null ) {
                for ( int i = 0; i < items.length; i++ ) {
                    items[ i ].save( out );
                }
            }
        } catch ( Exception e ) {
            throw new IllegalArgumentException( e.toString() );
        }
    }

    public void load( DataInputStream in ) {
        try {
            type = in.readByte();
            forced = in.readBoolean();

            if ( items != null ) {
                for ( int i = 0; i < items.length; i++ ) {
                    items[ i ].load( in );
                }
            }

            // Restored selected and loaded flags change which items are active, so the totals are
            // rebuilt.
            updateTotals();
        } catch ( Exception e ) {
            throw new IllegalArgumentException( e.toString() );
        }
    }
}
