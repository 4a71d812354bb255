/*
 * Example of the library: logs in, uploads two listings, downloads the inventory and prints it,
 * then downloads the unshipped orders and confirms them. The README gives the command that runs
 * it against the stand-in in stubs/.
 */
import com.jalriren.amazon.Order;
import com.jalriren.amazon.aim.AIMAccess;
import com.jalriren.amazon.aim.ShippingConfirmation;

import ixvodor.InventoryItem;
import ixvodor.OfferListing;
import ixvodor.SharedRecord;

import java.util.ArrayList;
import java.util.Collection;

public class ListingsExample {
	public static void main(final String[] args) throws Exception {
		AIMAccess.setup("", "");
		final OfferListing[] listings = {
			new OfferListing(null, new InventoryItem("0140449132", "The Long Walk", (byte) 0), 0, "Sealed", 12.5f, SharedRecord.getEmpty(), "BK-0141", 3, true, false),
			new OfferListing(null, new InventoryItem("0691024170", "Field Guide to Birds", (byte) 0), 3, "Worn cover", 7.25f, SharedRecord.getEmpty(), "BK-0377", 1, false, true)
		};
		final String failure = AIMAccess.modifyListings(listings);
		if (failure != null) {
			System.out.println(failure);
			return;
		}
		for (final OfferListing listing : AIMAccess.downloadInventory(1)) {
			System.out.println("Listed " + listing.getSellerLocation() + " " + listing.getItem().getID() + " condition " + listing.getConditionCode() + " price " + listing.getPrice() + " quantity " + listing.getQuantityAvailable() + " note " + listing.getNote());
		}
		final Collection<ShippingConfirmation> confirmations = new ArrayList<>();
		for (final Order order : AIMAccess.downloadUnshippedOrders()) {
			final ShippingConfirmation confirmation = new ShippingConfirmation(order);
			confirmation.setCarrierUSPS();
			confirmations.add(confirmation);
			System.out.println("Confirmed " + order.getOrderId() + " " + order.getOrderItemId() + " " + order.getItemName());
		}
		AIMAccess.confirmOrders(confirmations);
	}
}
