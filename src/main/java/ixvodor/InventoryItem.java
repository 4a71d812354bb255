/*
 * An inventory record with offered ID, listing ID, SKU, quantity, title, price and flags, kept in
 * step with newer copies through the IUpdatable pair shouldUpdate and copy. shouldUpdate compares
 * this item with another and reports whether the other carries anything to take over. copy merges
 * the other in without checking shouldUpdate itself. equals and hashCode depend only on the
 * offered ID, which is a public field that copy overwrites.
 */
package ixvodor;

import com.jalriren.util.IUpdatable;
import com.jalriren.util.ObservableIDCollection;

/**
 * INVENTORY ITEM
 * 
 * Identified by its offered ID or, when that is missing, by its listing ID.
 */
public final class InventoryItem implements IUpdatable {
	
	// the byte argument only selects this constructor
	public InventoryItem(final String offeredID, final String title, final byte unused) {
		this(offeredID, title);
	}

	/**
	 * Quantity starts at 0, not at the -1 that copy and shouldUpdate treat as unknown.
	 */
	private InventoryItem(final String offeredID, final String title) {
		offeredID_internal = offeredID;
		this.title = title;
		flags = 0;
	}

	public InventoryItem() {
	}
	
	public final String toString() {
		return
		new StringBuilder(String.valueOf(offeredID_internal)).
		append('\t').append(listingID).append('\t').append(flags).append('\t').
		append(price).append('\t').append(title).toString();
	}
	
	/**
	 * equality is by offered ID; a String is compared with the offered ID directly
	 */
	public final boolean equals(final Object other) {
		// An item without an offered ID equals nothing, not even itself, even when it has a
		// listing ID.
		if( other == null || offeredID_internal == null )
			return false;
		// A String argument is compared with the offered ID, so item.equals("A1") can be true
		// while "A1".equals(item) is false.
		if( other instanceof String )
			return offeredID_internal.equals(other);
		else
		if( other instanceof InventoryItem )
			return offeredID_internal.equals(((InventoryItem)other).offeredID_internal);
		return false;
	}
	
	public final int hashCode() {
		return (offeredID_internal != null) ? offeredID_internal.hashCode() : 0;
	}
	
	/**
	 * offered ID if one exists, otherwise listing ID
	 */
	public final String getID() { return ((offeredID_internal != null) ? offeredID_internal : listingID); }
	
	/**
	 * Listing ID, SKU, quantity and flags are taken only when the other holds a value (non-null,
	 * not -1, not 0). Offered ID, title and price are always overwritten, even with null or 0.
	 * Anything that is not an InventoryItem is ignored.
	 */
	public final void copy(final Object obj) {
		if( ! (obj instanceof InventoryItem))
			return;
		// InventoryItem
		final InventoryItem other = ((InventoryItem)obj);
		if( other.listingID != null )
			listingID = other.listingID;
		offeredID_internal = other.offeredID_internal;
		
		if( other.sku != null )
			sku = other.sku;
		if( other.quantity != -1 )
			quantity = other.quantity;
		if( other.flags != 0 )
			flags = other.flags;
		title = other.title;
		price = other.price;
	}
	
	/**
	 * A clash between two non-null IDs returns false at once. Examples: listing "L1" here and "L2"
	 * there gives false; null here and "L1" there gives true. Any price difference gives true,
	 * even when the other's price is 0. A quantity of -1 or flags of 0 on the other never trigger
	 * an update.
	 */
	public final boolean shouldUpdate(final Object obj) {
		if( obj == null )
			return false;
		if( ! (obj instanceof InventoryItem))
			return false;
		// InventoryItem
		final InventoryItem other = ((InventoryItem)obj);
		// check listingID
		if( listingID == null ) {
			if( other.listingID != null)
				return true;
		} else
		if( ! listingID.equals(other.listingID) ) {
			if( other.listingID != null)
				return false;
		}
		// check offeredID
		if( offeredID_internal == null ) {
			if( other.offeredID_internal != null)
				return true;
		} else
		if( ! offeredID_internal.equals(other.offeredID_internal) ) {
			if( other.offeredID_internal != null)
				return false;
		}
		// check details
		if( ObservableIDCollection.shouldUpdate(sku, other.sku) )
			return true;
		if( ObservableIDCollection.shouldUpdate(title, other.title) )
			return true;
		if( quantity != other.quantity ) {
			if( other.quantity != -1 )
			return true;
		}
		if( price != other.price )
			return true;
		// check flags
		if( flags != other.flags ) {
			if( other.flags != 0 )
			return true;
		}
		return false;
	}
	
	// data
	
	private String listingID;
	/**
	 * Public, so outside code can change the value that equals and hashCode rely on.
	 */
	public String offeredID_internal;
	private String sku;
	private int quantity;
	private String title;
	private int price;
	private int flags = 0;

}
