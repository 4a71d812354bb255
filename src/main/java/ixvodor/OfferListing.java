/*
 * An offer made of a listing ID, the inventory item it belongs to, a condition code, note, price,
 * product record, seller location, available quantity and two flags. All of these are set only by
 * the constructor and read through getters. Offers sort by price in whole cents. They compare
 * equal by ID, and fall back to the product record only when both IDs are null.
 */
package ixvodor;

import com.jalriren.util.IFactoryEntry;

/**
 * OFFER LISTING
 * 
 * An offer with its condition, price, product and seller details.
 */
public final class OfferListing implements IFactoryEntry, Comparable {
	
	
	private String id;
	private InventoryItem item;
	public final InventoryItem getItem() {return item;}
	private int conditionCode;
	/**
	 * Indexed by conditionCode, so codes 0 to 9 map to names, with 9 as the unknown entry.
	 * toString throws ArrayIndexOutOfBoundsException for any other code.
	 */
	private static String []CONDITION_NAMES = {
		"New",
		"Used, Like New",
		"Used, Very Good",
		"Used, Good",
		"Used, Acceptable",
		"Collectible, Like New",
		"Collectible, Very Good",
		"Collectible, Good",
		"Collectible, Acceptable",
		"Unknown"
	};
	private String note;
	private float price;
	private SharedRecord product;
	private String sellerLocation;
	private int quantityAvailable;
	private boolean primeEligible;
	private boolean newCondition;
	
	public OfferListing(final String id, final InventoryItem item,
			final int conditionCode, final String note, final float cost, final SharedRecord product,
			final String sellerLocation, final int quantity, final boolean primeEligible, final boolean newCondition) {
		this.id = id;
		this.item = item;
		this.conditionCode = conditionCode;
		this.note = note;
		this.price = cost;
		this.product = product;
		this.sellerLocation = sellerLocation;
		this.quantityAvailable = quantity;
		this.primeEligible = primeEligible;
		this.newCondition = newCondition;
	}

	public final boolean equals(final Object obj) {
		if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof OfferListing)) {
            return false;
        }
        if (((OfferListing)obj).getID() != null) {
		    return ((OfferListing)obj).getID().equals(getID());
        }
        if (getID() != null) {
            return false;
        }
        if (product == null) {
            return false;
        }
        return product.equals(((OfferListing)obj).product);
	}
	
	/**
	 * Joins condition name, price, product and note with no separators. For example, New, 12.5 and
	 * a product named Lamp print as "New12.5Lamp" followed by the note, or by null if there is
	 * none.
	 */
	public final String toString() {
		return
		new StringBuilder(CONDITION_NAMES[conditionCode]).
		append(price).append(product).append(note).toString();
	}
	
	public final int getConditionCode() {return conditionCode;}
	/**
	 * The cast truncates toward zero, so 19.999 becomes 1999 cents, and compareTo works in these
	 * units.
	 */
	private int priceCents() {return ((int)(price * 100));}
	public final float getPrice() {return price;}
	public final String getID() { return id; }
	public final String getNote() { return note; }
	public final boolean isNewCondition() {return newCondition;}
	public final boolean isPrimeEligible() {return primeEligible;}
	public final int getQuantityAvailable() {return quantityAvailable;}
	public final String getSellerLocation() {return sellerLocation;}
	public final int hashCode() {
		if( getID() != null )
			return getID().hashCode();
		return "".hashCode();
	}
	// sort by price
	public final int compareTo(final Object arg) {
		final OfferListing other = (OfferListing) arg;
		if( other.priceCents() < priceCents() )
			return 1;
		if( other.priceCents() > priceCents() )
			return -1;
		return 0;
	}

}
