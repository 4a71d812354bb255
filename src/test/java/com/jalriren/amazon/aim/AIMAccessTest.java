/*
 * Drives AIMAccess's static calls end to end against a separate server process. Each test starts
 * that process with its own orders file and optional Basic credentials, so listings, reports and
 * shipped orders never carry over between tests. startStub has to run before any AIMAccess call,
 * because it blocks until the process says it is listening. stopStub ends the process after each
 * test. One test binds its own in-process HTTPS server instead, and that server answers every
 * request with a cancelled report.
 */
package com.jalriren.amazon.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalriren.amazon.Order;

import ixvodor.InventoryItem;
import ixvodor.OfferListing;
import ixvodor.SharedRecord;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Each job of AIMAccess against the stand-in stubs/AmazonStub.java, started anew for each test;
 * surefire points the hosts, the trust store and the key store at stubs/.
 */
public class AIMAccessTest {
	/**
	 * These are the columns the stub copies into each unshipped-orders report. ORDERS holds two
	 * items, 9001 and 9002, of the one order 111-1, and the second has an empty ship-address-2
	 * between two tabs.
	 */
	private static final String HEADER = "order-id\torder-item-id\tpurchase-date\tbuyer-name\titem-name\tsku\tquantity-purchased\tship-method\trecipient-name\tship-address-1\tship-address-2\tship-city\tship-state\tship-zip\tship-country\n";
	private static final String ORDERS = HEADER
		+ "111-1\t9001\t2026-12-01 10:00:00 PST\tAnn Buyer\tFirst Book\tSKU-1\t2\tStandard\tAnn Lee\t1 Main St\tUnit 4\tSalem\tOR\t97301\tUS\n"
		+ "111-1\t9002\t2026-12-01 10:00:00 PST\tAnn Buyer\tSecond Book\tSKU-2\t1\tExpedited\tAnn Lee\t1 Main St\t\tSalem\tOR\t97301\tUS\n";

	/**
	 * Null until startStub runs. cancelledReportIsAnError never calls startStub, which is why
	 * stopStub checks for null.
	 */
	private Process stub;

	/**
	 * Runs the stub as a single source file with this JVM's own java launcher. With no
	 * credentials, the stub expects an empty user and password, and AIMAccess.setup("", "") sends
	 * exactly that.
	 */
	private void startStub(final String orders, final String... credentials) throws Exception {
		final File file = File.createTempFile("orders", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), orders.getBytes("UTF-8"));
		final List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/AmazonStub.java", file.getPath()));
		command.addAll(Arrays.asList(credentials));
		stub = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Blocks until the stub prints its first line, so no request goes out before the server is
		// bound. A process that exits first gives null and fails the assertion, with any error
		// text merged into the message.
		final String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		assertTrue("stand-in did not start: " + line, line != null && line.contains("listening"));
	}

	@After
	public void stopStub() throws Exception {
		if (stub != null) {
			stub.destroy();
			stub.waitFor();
		}
	}

	/**
	 * Builds a listing with no ID and an item with no title. The round trip below shows the
	 * international flag returning through isPrimeEligible and the expedited flag through
	 * isNewCondition.
	 */
	private static OfferListing listing(final String productId, final int condition, final String note, final float price, final String sku, final int quantity, final boolean international, final boolean expedited) {
		return new OfferListing(null, new InventoryItem(productId, null, (byte) 0), condition, note, price, SharedRecord.getEmpty(), sku, quantity, international, expedited);
	}

	/** The listings of a new listings report, taken step by step. */
	private static List<OfferListing> newListingsReport() throws Exception {
		// Requests a new listings report and downloads it by the label of the latest report info,
		// copying it into a list for indexed access.
		assertTrue(AIMAccess.requestInventory());
		return new ArrayList<>(AIMAccess.downloadListingReport(AIMAccess.getLatestListingsReportInfo().label));
	}

	/**
	 * With the stub expecting seller:secret, getUsername still returns the name given to setup.
	 * Downloading orders throws, while modifyListings returns the refusal as its message.
	 */
	@Test
	public void wrongCredentialsAreRefused() throws Exception {
		startStub(ORDERS, "seller", "secret");
		AIMAccess.setup("seller", "wrong");
		assertEquals("seller", AIMAccess.getUsername());
		try {
			AIMAccess.downloadUnshippedOrders();
			fail("no LoginIncorrectException");
		}
		catch (LoginIncorrectException expected) {}
		assertEquals("Unauthorized access.", AIMAccess.modifyListings(new OfferListing[] {listing("B1", 0, "n", 1f, "S1", 1, false, false)}));
	}

	/**
	 * Listings come back in upload order, because the stub keeps them in insertion order keyed by
	 * SKU. The message on the last assertion marks argument 0 as asking for a new report.
	 */
	@Test(timeout = 30000)
	public void modifyListingsThenDownloadInventory() throws Exception {
		startStub(ORDERS, "seller", "secret");
		AIMAccess.setup("seller", "secret");
		assertNull(AIMAccess.modifyListings(new OfferListing[] {
			listing("0140449132", 0, "Sealed", 12.5f, "SKU-1", 3, true, false),
			listing("0691024170", 3, "Worn cover", 7.25f, "SKU-2", 1, false, true)}));
		final Iterator<OfferListing> listings = AIMAccess.downloadInventory(60).iterator();
		OfferListing listing = listings.next();
		assertEquals("0140449132", listing.getItem().getID());
		assertEquals(0, listing.getConditionCode());
		// A delta of 0 demands exact equality, which holds because 12.5 and 7.25 are exact binary
		// fractions.
		assertEquals(12.5f, listing.getPrice(), 0f);
		assertEquals("SKU-1", listing.getSellerLocation());
		assertEquals(3, listing.getQuantityAvailable());
		assertTrue(listing.isPrimeEligible() && !listing.isNewCondition());
		assertEquals("Sealed", listing.getNote());
		listing = listings.next();
		assertEquals("0691024170", listing.getItem().getID());
		assertEquals(3, listing.getConditionCode());
		assertEquals("SKU-2", listing.getSellerLocation());
		assertTrue(!listing.isPrimeEligible() && listing.isNewCondition());
		assertFalse(listings.hasNext());
		assertEquals("a new report", 2, AIMAccess.downloadInventory(0).size());
	}

	@Test
	public void modifyListingThenPriceAndQuantity() throws Exception {
		startStub(ORDERS);
		AIMAccess.setup("", "");
		new AIMAccess().modifyListing(listing("0140449132", 1, "Clean", 9.5f, "SKU-1", 2, false, false));
		new AIMAccess().modifyListing(listing("0691024170", 2, "Spine crease", 4f, "SKU-2", 5, false, false));
		List<OfferListing> listings = newListingsReport();
		assertEquals(2, listings.size());
		assertEquals("0140449132", listings.get(0).getItem().getID());
		assertEquals("Clean", listings.get(0).getNote());

		// These listings carry only SKU, price and quantity. The stub's modify-only upload changes
		// just the price and quantity of a known SKU, so condition 1 survives and quantity 0 is
		// accepted.
		AIMAccess.modifyListingsPriceOrQuantity(new OfferListing[] {listing(null, 0, null, 8.75f, "SKU-1", 7, false, false), listing(null, 0, null, 3f, "SKU-2", 0, false, false)});
		listings = newListingsReport();
		assertEquals(8.75f, listings.get(0).getPrice(), 0f);
		assertEquals(7, listings.get(0).getQuantityAvailable());
		assertEquals(1, listings.get(0).getConditionCode());
		assertEquals(3f, listings.get(1).getPrice(), 0f);
		assertEquals(0, listings.get(1).getQuantityAvailable());
	}

	@Test
	public void downloadUnshippedOrders() throws Exception {
		startStub(ORDERS);
		AIMAccess.setup("", "");
		final Iterator<Order> orders = AIMAccess.downloadUnshippedOrders().iterator();
		Order order = orders.next();
		assertEquals("111-1", order.getOrderId());
		assertEquals("9001", order.getOrderItemId());
		// 2026-12-01 10:00:00 PST is 18:00 UTC. 20788 days since 1970 give 1796083200 s, and
		// adding 64800 s gives 1796148000000 ms.
		assertEquals(1796148000000L, order.getPurchaseDate().getTime());
		assertEquals("Ann Buyer", order.getBuyerName());
		assertEquals("First Book", order.getItemName());
		assertEquals("SKU-1", order.getSku());
		assertEquals(2, order.getQuantity());
		assertTrue(order.isStandardShipping());
		assertEquals("Ann Lee", order.getRecipientName());
		assertEquals("1 Main St", order.getAddress1());
		assertEquals("Unit 4", order.getAddress2());
		assertEquals("Salem", order.getCity());
		assertEquals("OR", order.getState());
		assertEquals("97301", order.getZip());
		assertEquals("US", order.getCountry());
		order = orders.next();
		assertEquals("9002", order.getOrderItemId());
		assertTrue(order.isExpeditedShipping());
		assertFalse(orders.hasNext());
	}

	/**
	 * The alternative column names are product-name, ship-service-level and ship-postal-code, and
	 * ship-state is left empty. The orders are fetched in two steps: request the report, then
	 * download it by its ID.
	 */
	@Test
	public void downloadUnshippedOrdersWithTheOtherColumnNames() throws Exception {
		startStub("order-id\torder-item-id\tpurchase-date\tbuyer-name\tproduct-name\tsku\tquantity-purchased\tship-service-level\trecipient-name\tship-address-1\tship-address-2\tship-city\tship-state\tship-postal-code\tship-country\n"
			+ "222-2\t7001\t2026-12-02 11:30:00 PST\tBo Buyer\tThird Book\tSKU-3\t1\tExpedited\tBo Lin\t2 Oak Rd\t\tLeeds\t\tLS1 4AP\tGB\n");
		AIMAccess.setup("", "");
		final Order order = AIMAccess.downloadUnshippedOrders(AIMAccess.requestUnshippedOrders()).iterator().next();
		assertEquals("Third Book", order.getItemName());
		assertTrue(order.isExpeditedShipping());
		assertEquals("LS1 4AP", order.getZip());
		assertEquals("GB", order.getCountry());
	}

	/**
	 * The server takes the default SSL context, which the key store settings of the test JVM
	 * configure, and gives _CANCELLED_ for any path. Stopping it in finally frees port 443.
	 */
	@Test(timeout = 30000)
	public void cancelledReportIsAnError() throws Exception {
		final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			final byte[] reply = "<Response><ReportsList><Report><ReportID>7</ReportID><ReportStatus>_CANCELLED_</ReportStatus></Report></ReportsList></Response>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			AIMAccess.downloadUnshippedOrders("7");
			fail("no ReportErrorException");
		}
		catch (ReportErrorException expected) {}
		finally {
			server.stop(0);
		}
	}

	/**
	 * The stub marks a confirmed item as shipped by order-id plus order-item-id and leaves it out
	 * of every later report, so only 9002 remains after the first confirmation.
	 */
	@Test
	public void confirmedOrdersLeaveTheReport() throws Exception {
		startStub(ORDERS);
		AIMAccess.setup("", "");
		final List<Order> orders = new ArrayList<>(AIMAccess.downloadUnshippedOrders());
		final ShippingConfirmation first = new ShippingConfirmation(orders.get(0));
		first.setCarrierUPS();
		first.setTrackingNumer("1Z999");
		AIMAccess.confirmOrders(Arrays.asList(first));
		final Collection<Order> left = AIMAccess.downloadUnshippedOrders();
		assertEquals(1, left.size());
		assertEquals("9002", left.iterator().next().getOrderItemId());

		final ShippingConfirmation second = new ShippingConfirmation(orders.get(1));
		second.setCarrierCode("Acme Freight");
		AIMAccess.confirmOrders(Arrays.asList(second));
		// With nothing unshipped, the stub reports _DONE_NO_DATA_ without a download ID. The
		// assertions expect an empty string for the download ID and an empty collection from the
		// download.
		final String reportId = AIMAccess.requestUnshippedOrders();
		assertEquals("", AIMAccess.getUnshippedReportDownloadID(reportId));
		assertTrue(AIMAccess.downloadUnshippedOrders(reportId).isEmpty());
	}

	/**
	 * Standard output is captured and restored in finally, so later tests print normally even if
	 * main throws. The expected output is four lines: digits only, one line per order, then Done.
	 */
	@Test
	public void mainPrintsTheOrders() throws Exception {
		startStub(ORDERS);
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			AIMAccess.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		final String[] lines = printed.toString().split("\\R");
		assertEquals(4, lines.length);
		assertTrue(lines[0].matches("\\d+"));
		assertTrue(lines[1].contains("orderItemId=9001") && lines[1].contains("itemName=First Book"));
		assertTrue(lines[2].contains("orderItemId=9002"));
		assertEquals("Done", lines[3]);
	}

	/**
	 * Runs main in a child JVM under the en_GB locale, passing on the hosts file and trust store
	 * so the child reaches the stub. The whole output is read before waitFor, so the child cannot
	 * stall on a full pipe.
	 */
	@Test
	public void mainLogsInUnderAnotherLocale() throws Exception {
		startStub(ORDERS);
		final Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.language=en", "-Duser.country=GB",
			"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
			"-cp", System.getProperty("java.class.path"), AIMAccess.class.getName()).redirectErrorStream(true).start();
		final String printed = new String(main.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(printed, 0, main.waitFor());
		assertTrue(printed, printed.contains("orderItemId=9002"));
	}
}
