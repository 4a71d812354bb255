/*
 * Stand-in for the part of Amazon's seller servers that AIMAccess calls: no machine here reaches
 * Amazon. It is written from AIMAccess's own requests and parsers, keeps its orders, listings and
 * reports in memory and computes every reply from them.
 *
 * Start it from the project's root: java stubs/AmazonStub.java ORDERS_FILE [USER PASSWORD]
 * It serves HTTPS on 127.0.0.1:443 with stubs/stub.jks and asks for Basic credentials USER:PASSWORD
 * (both empty by default). A client reaches it with
 * -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stub.jks
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps the orders from the file, uploaded listings, generated reports and shipped keys in static
 * fields that last only as long as the process. handle is synchronized, so requests read and
 * change them one at a time, and each report is complete as soon as it is generated.
 */
public class AmazonStub {
	private static final String SELLER_ADMIN = "/exec/panama/seller-admin/";
	private static final String[] LISTING_COLUMNS = {"listing-id", "product-id", "item-name", "open-date", "item-condition", "item-note", "price", "seller-sku", "quantity", "will-ship-internationally", "expedited-shipping"};

	private static String authorization;
	private static String ordersHeader;
	private static final List<String> orderLines = new ArrayList<>();
	private static final List<String> orderKeys = new ArrayList<>();
	private static final Set<String> shipped = new HashSet<>();
	private static final Map<String, List<String>> orderReports = new HashMap<>();
	private static final Map<String, Map<String, String>> listings = new LinkedHashMap<>();
	/** Listings reports, newest first: id, end time, text. */
	private static final LinkedList<String[]> listingReports = new LinkedList<>();
	private static int nextId = 1;

	public static void main(final String[] args) throws Exception {
		final List<String> lines = Files.readAllLines(Path.of(args[0]));
		ordersHeader = lines.get(0);
		for (final String line : lines.subList(1, lines.size())) {
			if (!line.isEmpty()) {
				orderLines.add(line);
				orderKeys.add(key(rows(ordersHeader + "\n" + line).get(0)));
			}
		}
		final String credentials = (args.length > 2) ? args[1] + ":" + args[2] : ":";
		authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1));

		final char[] password = "changeit".toCharArray();
		final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("stubs/stub.jks"), password), password);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", AmazonStub::handle);
		server.start();
		System.out.println("AmazonStub listening on https://127.0.0.1:443");
	}

	private static synchronized void handle(final HttpExchange exchange) throws IOException {
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String reply;
		int status = 200;
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"seller\"");
			status = 401;
			reply = "";
		}
		else if ((reply = answer(exchange, body)) == null) {
			status = 404;
			reply = "";
		}
		final byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The reply to a request, or null for an unknown one. */
	private static String answer(final HttpExchange exchange, final String body) {
		final String path = exchange.getRequestURI().getPath();
		if (!"POST".equals(exchange.getRequestMethod())) {
			return null;
		}
		if (path.equals("/query/")) {
			return query(exchange.getRequestURI().getRawQuery(), body);
		}
		switch (path) {
			case SELLER_ADMIN + "catalog-upload/add-modify-delete":
				for (final Map<String, String> row : rows(body)) {
					final Map<String, String> old = listings.get(row.get("sku"));
					row.put("seller-sku", row.get("sku"));
					row.put("listing-id", (old != null) ? old.get("listing-id") : String.valueOf(nextId++));
					row.put("open-date", (old != null) ? old.get("open-date") : format("yyyy-MM-dd HH:mm:ss z", "GMT"));
					listings.put(row.get("sku"), row);
				}
				return "";
			case SELLER_ADMIN + "catalog-upload/modify-only":
				for (final Map<String, String> row : rows(body)) {
					final Map<String, String> listing = listings.get(row.get("sku"));
					if (listing != null) {
						listing.put("price", row.get("price"));
						listing.put("quantity", row.get("quantity"));
					}
				}
				return "";
			case SELLER_ADMIN + "manual-reports/generate-report-now":
				if (!"OpenListings".equals(exchange.getRequestHeaders().getFirst("ReportName"))) {
					return null;
				}
				final StringBuilder report = new StringBuilder(String.join("\t", LISTING_COLUMNS)).append('\n');
				for (final Map<String, String> listing : listings.values()) {
					final List<String> values = new ArrayList<>();
					for (final String column : LISTING_COLUMNS) {
						values.add(listing.getOrDefault(column, ""));
					}
					report.append(String.join("\t", values)).append('\n');
				}
				listingReports.addFirst(new String[] {String.valueOf(nextId++), format("MM-dd-yyyy:HH-mm-ss", "GMT-08:00"), report.toString()});
				return "<Status>SUCCESS</Status>";
			case SELLER_ADMIN + "manual-reports/get-report-status":
				final StringBuilder reports = new StringBuilder("<Reports>");
				for (final String[] r : listingReports) {
					reports.append("<Report>reportendtime=").append(r[1]).append(" reportid=").append(r[0]).append(" </Report>");
				}
				return reports.append("</Reports>").toString();
			case SELLER_ADMIN + "download/report":
				for (final String[] r : listingReports) {
					if (r[0].equals(exchange.getRequestHeaders().getFirst("ReportID"))) {
						return r[2];
					}
				}
				return null;
			default:
				return null;
		}
	}

	/** MerchantQueryService: the unshipped-orders reports and the shipping confirmations. */
	private static String query(final String rawQuery, final String body) {
		final Map<String, String> parameters = new HashMap<>();
		for (final String pair : String.valueOf(rawQuery).split("&")) {
			final int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		final String action = String.valueOf(parameters.get("Action"));
		switch (action) {
			case "generateReport":
				final List<String> snapshot = new ArrayList<>();
				for (int i = 0; i < orderLines.size(); ++i) {
					if (!shipped.contains(orderKeys.get(i))) {
						snapshot.add(orderLines.get(i));
					}
				}
				final String id = String.valueOf(nextId++);
				orderReports.put(id, snapshot);
				return "<Response><Report><ReportID>" + id + "</ReportID></Report></Response>";
			case "reportStatus":
				final String reportId = parameters.get("reportId");
				final List<String> lines = orderReports.get(reportId);
				if (lines == null) {
					return "<Response><ReportsList></ReportsList></Response>";
				}
				return "<Response><ReportsList><Report><ReportID>" + reportId + "</ReportID>"
					+ (lines.isEmpty() ? "<ReportStatus>_DONE_NO_DATA_</ReportStatus>"
						: "<ReportStatus>_DONE_</ReportStatus><ListOfDownloads><Download><DownloadId>" + reportId + "</DownloadId></Download></ListOfDownloads>")
					+ "</Report></ReportsList></Response>";
			case "download":
				final List<String> download = orderReports.get(parameters.get("downloadId"));
				return (download == null) ? null : ordersHeader + "\n" + String.join("\n", download) + "\n";
			case "upload":
				if (!"_POST_FLAT_FILE_FULFILLMENT_DATA_".equals(parameters.get("uploadType"))) {
					return null;
				}
				for (final Map<String, String> row : rows(body)) {
					shipped.add(key(row));
				}
				return "";
			default:
				return null;
		}
	}

	/** The rows of a tab-delimited text whose first line names the columns. */
	private static List<Map<String, String>> rows(final String text) {
		final String[] lines = text.split("\r?\n");
		final String[] columns = lines[0].split("\t", -1);
		final List<Map<String, String>> rows = new ArrayList<>();
		for (int i = 1; i < lines.length; ++i) {
			if (lines[i].isEmpty()) {
				continue;
			}
			final String[] values = lines[i].split("\t", -1);
			final Map<String, String> row = new HashMap<>();
			for (int c = 0; c < columns.length && c < values.length; ++c) {
				row.put(columns[c], values[c]);
			}
			rows.add(row);
		}
		return rows;
	}

	private static String key(final Map<String, String> row) {
		return row.get("order-id") + "\t" + row.get("order-item-id");
	}

	private static String format(final String pattern, final String zone) {
		final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.format(new Date());
	}
}
