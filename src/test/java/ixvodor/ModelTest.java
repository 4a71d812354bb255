/*
 * Checks the merge and equality rules of InventoryItem, SharedRecord and OfferListing, along with
 * CodeMapper and AmazonCredentialsProvider. Private fields that have no setter are written and
 * read by reflection through with and get, so shouldUpdate and copy can be tested on values the
 * constructors do not take.
 */
package ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.junit.Test;

public class ModelTest {

	/** Sets a private field: the merge rules read fields that have no setter. */
	private static <T> T with(final T object, final String name, final Object value) throws Exception {
		final Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
		return object;
	}

	private static Object get(final Object object, final String name) throws Exception {
		final Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static InventoryItem item(final String offeredID, final String title) {
		return new InventoryItem(offeredID, title, (byte) 0);
	}

	/**
	 * Nests four with calls to set id, name, active and rank.
	 */
	private static SharedRecord record(final String id, final String name, final boolean active, final int rank) throws Exception {
		return with(with(with(with(new SharedRecord(), "id", id), "name", name), "active", active), "rank", rank);
	}

	/**
	 * Condition 3, product B1 and SKU S1 stay fixed; only the ID and the price vary.
	 */
	private static OfferListing listing(final String id, final float price) {
		return new OfferListing(id, item("B1", "Title"), 3, null, price, SharedRecord.getEmpty(), "S1", 1, false, false);
	}

	/**
	 * An update needs the same offered ID, or fills a missing one, plus at least one new detail. A
	 * changed title or price counts, but a null or equal title and quantity -1 do not. Differing
	 * listing IDs block the update.
	 */
	@Test
	public void inventoryItemUpdatesOnlyFromTheSameItemWithNewDetails() throws Exception {
		assertTrue(item("B1", "Title").shouldUpdate(item("B1", "New title")));
		assertFalse("a null title brings nothing", item("B1", "Title").shouldUpdate(item("B1", null)));
		assertFalse(item("B1", "Title").shouldUpdate(item("B1", "Title")));
		assertFalse("other offered ID", item("B1", "Title").shouldUpdate(item("B2", "New title")));
		assertTrue("fills a missing offered ID", new InventoryItem().shouldUpdate(item("B1", null)));
		assertFalse("other listing ID", with(item("B1", "Title"), "listingID", "L1").shouldUpdate(with(item("B1", "New"), "listingID", "L2")));
		assertFalse("quantity -1 is ignored", with(item("B1", "Title"), "quantity", 5).shouldUpdate(with(item("B1", "Title"), "quantity", -1)));
		assertTrue("any price difference", item("B1", "Title").shouldUpdate(with(item("B1", "Title"), "price", 250)));
		assertFalse(item("B1", "Title").shouldUpdate("B1"));
	}

	/**
	 * copy keeps listingID, sku and quantity when the source has null or -1. It still takes a
	 * different offered ID, and it overwrites the title even with null.
	 */
	@Test
	public void inventoryItemCopyKeepsWhatTheSourceLacks() throws Exception {
		final InventoryItem target = with(with(with(item("B1", "Title"), "listingID", "L1"), "sku", "S1"), "quantity", 5);
		target.copy(with(item("B2", null), "quantity", -1));
		assertEquals("L1", get(target, "listingID"));
		assertEquals("S1", get(target, "sku"));
		assertEquals(5, get(target, "quantity"));
		assertEquals("B2", target.getID());
		assertNull("the title is always overwritten", get(target, "title"));
	}

	/**
	 * An item without an offered ID is not equal even to itself.
	 */
	@Test
	public void inventoryItemEqualityIsByOfferedID() {
		assertEquals(item("B1", "Title"), item("B1", "Other"));
		assertTrue(item("B1", "Title").equals("B1"));
		assertFalse(item("B1", "Title").equals(item("B2", "Title")));
		final InventoryItem noID = new InventoryItem();
		assertFalse(noID.equals(noID));
	}

	/**
	 * Name null and rank -1 bring nothing. A new rank or active true does, another id blocks the
	 * update, and a missing id is filled.
	 */
	@Test
	public void sharedRecordUpdatesOnlyFromTheSameRecordWithNewDetails() throws Exception {
		assertTrue(record("P1", "Name", false, 1).shouldUpdate(record("P1", "New name", false, 1)));
		assertFalse(record("P1", "Name", false, 1).shouldUpdate(record("P1", null, false, -1)));
		assertTrue("rank", record("P1", "Name", false, 1).shouldUpdate(record("P1", null, false, 2)));
		assertTrue("active", record("P1", "Name", false, 1).shouldUpdate(record("P1", null, true, -1)));
		assertFalse("other id", record("P1", "Name", false, 1).shouldUpdate(record("P2", "New name", true, 2)));
		assertTrue("fills a missing id", record(null, "Name", false, 1).shouldUpdate(record("P1", null, false, -1)));
	}

	/**
	 * Equality needs the same id and the same active flag. Two id-less records with the same flag
	 * still meet in a hash set, despite different names and ranks.
	 */
	@Test
	public void sharedRecordCopyKeepsWhatTheSourceLacksAndEqualityNeedsTheSameActiveFlag() throws Exception {
		final SharedRecord target = record("P1", "Name", false, 4);
		target.copy(record(null, null, true, -1));
		assertEquals("Name", target.toString());
		assertEquals(4, get(target, "rank"));
		assertEquals(record("P1", "Other", true, 1), target);
		assertFalse(record("P1", "Name", false, 1).equals(target));
		assertTrue(target.equals("P1"));
		assertFalse("an id-less record", target.equals(record(null, "Name", true, 4)));
		assertTrue("id-less records in a hash set", new HashSet<>(Arrays.asList(record(null, "A", true, 1))).contains(record(null, "B", true, 2)));
	}

	/**
	 * Prices compare by whole cents: 2.501 and 2.509 both fall to 250 and compare as 0. Listings
	 * are equal by ID, or by product when neither has one.
	 */
	@Test
	public void offerListingsSortByWholeCentsAndAreEqualByID() {
		final List<OfferListing> listings = new ArrayList<>(Arrays.asList(listing("a", 3f), listing("b", 2.509f), listing("c", 1.25f)));
		Collections.sort(listings);
		assertEquals("c", listings.get(0).getID());
		assertEquals("a", listings.get(2).getID());
		assertEquals(0, listing("x", 2.501f).compareTo(listing("y", 2.509f)));

		assertEquals(listing("a", 1f), listing("a", 2f));
		assertFalse(listing("a", 1f).equals(listing("b", 1f)));
		assertFalse(listing("a", 1f).equals(listing(null, 1f)));
		assertEquals("without IDs, by product", listing(null, 1f), listing(null, 2f));
		assertTrue(listing("a", 1f).toString().startsWith("Used, Good"));
	}

	/**
	 * Internal 0 and external 11 swap, and each code from 1 to 9 survives the round trip.
	 */
	@Test
	public void codeMapperSwapsNewBetweenReportAndListing() {
		assertEquals(11, CodeMapper.toExternalCode(0));
		assertEquals(0, CodeMapper.toInternalCode(11));
		for (int code = 1; code <= 9; ++code) {
			assertEquals(code, CodeMapper.toInternalCode(CodeMapper.toExternalCode(code)));
		}
	}

	@Test
	public void credentialsProviderAnswersOnlyForWwwAmazonCom() throws Exception {
		final AmazonCredentialsProvider provider = new AmazonCredentialsProvider("seller", "secret");
		assertEquals("seller", ((UsernamePasswordCredentials) provider.getCredentials(new BasicScheme(), "www.amazon.com", 443, false)).getUserName());
		assertNull(provider.getCredentials(new BasicScheme(), "secure.amazon.com", 443, false));
		assertNull(provider.getCredentials(null, "www.amazon.com", 443, false));
	}
}
