/*
 * Talks to the seller service over HTTPS through one shared Commons HttpClient. It requests and
 * polls reports, downloads tab-delimited listing and unshipped-order reports, and parses them into
 * OfferListing and Order objects. It also uploads tab-delimited listing changes and shipping
 * confirmations. All state is static: the client with its preemptive Basic credentials, the
 * username stored by setup, and URLs, headers, patterns and formats built once at class load.
 * Credentials reach the client only through setup, so it has to run before requests that need
 * them. Report flows go request, then poll status until an ID appears, then download and parse by
 * that ID, and each request releases its connection in a finally block.
 */
package com.jalriren.amazon.aim;

import com.jalriren.amazon.Order;

import ixvodor.AmazonCredentialsProvider;
import ixvodor.CodeMapper;
import ixvodor.InventoryItem;
import ixvodor.ListingException;
import ixvodor.OfferListing;
import ixvodor.SharedRecord;
import ixvodor.TimestampedValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.flatpack.DataSet;
import net.sf.flatpack.brparse.BuffReaderDelimParser;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AIMAccess {
    /**
     * Shared by every method and exposed through getClient. Its connection timeout is a
     * client-wide setting that each request overwrites before executing: 10 s in most methods, 20
     * s in executeChecked.
     */
    private static final HttpClient client = new HttpClient();
    /**
     * Written only by setup and read by getUsername; it stays null until setup receives two
     * non-null arguments.
     */
    private static String username;
    
    /**
     * These URLs are built from resolveHost once, at class load, so a later change of the default
     * locale does not move them. The fallback differs from the first report URL only in its
     * downloadType, and requestUnshippedOrders uses it when the first request fails with
     * HttpException.
     */
    private static final String unshippedOrdersUrl;
    private static final String unshippedFallbackUrl;
    /**
     * Prefixes completed by appending a download ID in downloadUnshippedReport or a report ID in
     * getUnshippedReportDownloadID.
     */
    private static final String downloadUrlPrefix;
    private static final String reportStatusUrlPrefix;
    private static final String uploadUrl;
    
    /**
     * Each header row ends with this separator, so that data rows can be appended straight after
     * it.
     */
    private static final String lineSeparator;
    private static final String listingHeader;
    private static final String priceQuantityHeader;
    private static final String shippingHeader;
    
    /**
     * Reused for the XML responses of requestInventory, requestUnshippedOrders,
     * getLatestListingsReportInfo and getUnshippedReportDownloadID.
     */
    private static final SAXBuilder xmlBuilder;
    
    /**
     * Each pattern captures the non-space run after its key. In the text "reportid=42 status=ok",
     * reportIdPattern's group 1 is "42". reportEndPattern needs a trailing space after the end
     * time to match at all.
     */
    private static final Pattern reportEndPattern;
    private static final Pattern reportIdPattern;
    /**
     * reportTimeFormat reads report end times, with a zone that the caller appends. dateTimeFormat
     * parses listing open dates and order purchase dates. dateFormat writes ship dates into
     * confirmations.
     */
    private static final SimpleDateFormat reportTimeFormat;
    private static final SimpleDateFormat dateTimeFormat;
    private static final SimpleDateFormat dateFormat;

    static {
        // Limits the auth scheme priority to Basic alone and turns on preemptive authentication,
        // so the first request already carries the credentials instead of waiting for a challenge.
        final ArrayList<String> preferredAuthSchemes = new ArrayList<String>(1);
        preferredAuthSchemes.add(AuthPolicy.BASIC);
        AIMAccess.client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, preferredAuthSchemes);
        AIMAccess.client.getParams().setAuthenticationPreemptive(true);
        // resolveHost runs again for each URL, and all five use the host of the same default
        // locale.
        unshippedOrdersUrl = "https://" + resolveHost() + "/query/?Service=MerchantQueryService&Action=generateReport&downloadType=_GET_CONVERGED_FLAT_FILE_ACTIONABLE_ORDER_DATA_&startDate=2009-04-17T00:00:00-00:00";
        unshippedFallbackUrl = "https://" + resolveHost() + "/query/?Service=MerchantQueryService&Action=generateReport&downloadType=_GET_FLAT_FILE_ACTIONABLE_ORDER_DATA_&startDate=2009-04-17T00:00:00-00:00";
        downloadUrlPrefix = "https://" + resolveHost() + "/query/?Service=MerchantQueryService&Action=download&downloadId=";
        reportStatusUrlPrefix = "https://" + resolveHost() + "/query/?Service=MerchantQueryService&Action=reportStatus&reportId=";
        uploadUrl = "https://" + resolveHost() + "/query/?Service=MerchantQueryService&Action=upload&uploadType=_POST_FLAT_FILE_FULFILLMENT_DATA_";
        lineSeparator = System.getProperty("line.separator");
        // Column names are separated by tabs. formatListing writes its values in listingHeader's
        // order, modifyListingsPriceOrQuantity in priceQuantityHeader's order, and
        // appendConfirmations in shippingHeader's order.
        listingHeader = "product-id\tproduct-id-type\titem-condition\tprice\tsku\tquantity\tadd-delete\twill-ship-internationally\texpedited-shipping\titem-note\titem-is-marketplace\titem-name\titem-description\tcategory1\timage-url\tshipping-fee\tbrowse-path\tstorefront-feature\tboldface\tasin1\tasin2\tasin3" + lineSeparator;
        priceQuantityHeader = "sku\tprice\tquantity" + lineSeparator;
        shippingHeader = "order-id\torder-item-id\tquantity\tship-date\tcarrier-code\tcarrier-name\ttracking-number\tship-method" + lineSeparator;
        xmlBuilder = new SAXBuilder();
        // do not resolve external entities in responses
        xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reportEndPattern = Pattern.compile("reportendtime=(\\S*) ");
        reportIdPattern = Pattern.compile("reportid=(\\S*)\\s");
        reportTimeFormat = new SimpleDateFormat("MM-dd-yyyy:HH-mm-ss z");
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Returns the shared instance itself, so a setting a caller changes on it applies to every
     * later request.
     */
    public static final HttpClient getClient() {
        return AIMAccess.client;
    }

    /**
     * Stores the username and sets the credentials used for the Amazon host
     * @param username
     * @param password
     */
    public static final void setup(final String username, final String password) {
        // If either argument is null it returns without change, and any earlier username and
        // credentials stay in place.
        if (username == null || password == null) {
            return;
        }
        AIMAccess.username = username;

        final AmazonCredentialsProvider credentialsProvider = new AmazonCredentialsProvider(username, password);
        // The provider has scoped the credentials to secure.amazon.com, where the listing calls go;
        // this scopes them to the locale's host of the report URLs too, on port 443 in any realm.
        getClient().getState().setCredentials(new AuthScope(resolveHost(), 443, AuthScope.ANY_REALM), credentialsProvider.resolveCredentials());
    }

    /**
     * Downloads current inventory from Amazon
     * @return A collection of listings on inventory
     */
    public static Collection<OfferListing> downloadInventory(final int maxAgeMinutes) throws LoginIncorrectException, Exception {
        // Uses the newest listings report if it ended within maxAgeMinutes. Otherwise it asks for
        // a new report and waits for it. Report end times have whole seconds, so now does too.
        final long now = System.currentTimeMillis() / 1000L * 1000L;

        // Makes at most four attempts in all while the status call returns null. A status call
        // that throws ends the whole method with that exception instead of being retried.
        TimestampedValue latestListingsReportInfo = getLatestListingsReportInfo();
        for (int i = 0; i < 3 && latestListingsReportInfo == null; ++i) {
            latestListingsReportInfo = getLatestListingsReportInfo();
        }
        // A missing report counts as ending at epoch time 0, which is older than any ordinary
        // limit, so a new report is requested. For example, maxAgeMinutes of 30 gives a limit of
        // 1,800,000 ms.
        if (now - ((latestListingsReportInfo != null) ? latestListingsReportInfo.timestamp.getTime() : 0L) > maxAgeMinutes * 60 * 1000) {
            if (!requestInventory()) {
                throw new ReportErrorException("Listings report not requested");
            }

            // Polls once a second until the newest listed report ended within the limit. An
            // interrupt during the sleep is swallowed and polling goes on.
            do {
                long reportEnd = 0L;
                try {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException ex2) {}
                latestListingsReportInfo = getLatestListingsReportInfo();
                if (latestListingsReportInfo != null) {
                    reportEnd = latestListingsReportInfo.timestamp.getTime();
                }
                if (now - reportEnd <= maxAgeMinutes * 60 * 1000) {
                    break;
                }
            } while (true);
        }
        // label holds the report ID that reportIdPattern captured from the status response.
        return downloadListingReport(latestListingsReportInfo.label);
    }

    /**
     * Downloads currently unshipped orders from Amazon
     * @return A collection of unshipped orders
     */
    public static Collection<Order> downloadUnshippedOrders() throws LoginIncorrectException, ReportErrorException, IOException, Exception {
        // Requests a new report and then polls for and downloads it through the overload below.
        final String unshippedOrdersReportId = requestUnshippedOrders();
        return downloadUnshippedOrders(unshippedOrdersReportId);
    }

    public static Collection<Order> downloadUnshippedOrders(final String unshippedOrdersReportId) throws LoginIncorrectException, Exception, HttpException, IOException, ReportErrorException, InterruptedException {
        String downloadId;
        // Polls every 1.5 s for as long as the status call returns null, meaning the report is
        // pending or not listed yet. A cancelled or malformed report ends the loop with an
        // exception instead.
        for (downloadId = getUnshippedReportDownloadID(unshippedOrdersReportId); downloadId == null; downloadId = getUnshippedReportDownloadID(unshippedOrdersReportId)) {
            Thread.sleep(1500L);
        }
        // An empty ID means the report finished with no data, so an empty set comes back without
        // any download request.
        if (downloadId.length() == 0) {
            return new LinkedHashSet<Order>();
        }
        return downloadUnshippedReport(downloadId);
    }

    public static boolean requestInventory() throws LoginIncorrectException, Exception {
        // Listing calls use the fixed .com host rather than resolveHost.
        final PostMethod postMethod = createPostMethod("https://secure.amazon.com/exec/panama/seller-admin/manual-reports/generate-report-now");
        postMethod.setRequestHeader("ReportName", "OpenListings");
        boolean requested;
        Exception ex2 = null;
        try {
            getClient().getHttpConnectionManager().getParams().setConnectionTimeout(10000);
            final int status = getClient().executeMethod(postMethod);
            // A 401 or 403 becomes LoginIncorrectException, and any other status of 300 or more
            // becomes a plain Exception. Both are held in ex2 and thrown only after finally has
            // released the connection.
            if (status >= 300) {
                switch (status) {
                    case HttpStatus.SC_UNAUTHORIZED:
                    case HttpStatus.SC_FORBIDDEN: {
                        ex2 = new LoginIncorrectException();
                        break;
                    }
                    default: {
                        ex2 = new Exception("Error status: " + status);
                        break;
                    }
                }
                requested = false;
            } else {
                // A root named Status means success only when its text is exactly SUCCESS. Any
                // other root becomes an exception, and a BusinessLogicError with text
                // CUSTOMER_UNAUTHORIZED, matched without regard to case, maps to
                // LoginIncorrectException.
                final Element rootElement = AIMAccess.xmlBuilder.build(postMethod.getResponseBodyAsStream()).getRootElement();
                if (rootElement.getName().equals("Status")) {
                    requested = rootElement.getText().equals("SUCCESS");
                } else {
                    if (rootElement.getName().equalsIgnoreCase("BusinessLogicError") && rootElement.getText().equalsIgnoreCase("CUSTOMER_UNAUTHORIZED")) {
                        ex2 = new LoginIncorrectException();
                    } else {
                        ex2 = new Exception(rootElement.getName() + ": " + rootElement.getText());
                    }
                    requested = false;
                }
            }
        }
        catch (Exception ex3) {
            // Exceptions from executing or parsing are only printed and give false. They are not
            // thrown, unlike the status and response errors held in ex2.
            ex3.printStackTrace();
            requested = false;
        }
        finally {
            postMethod.releaseConnection();
        }
        if (ex2 != null) {
            throw ex2;
        }
        return requested;
    }
    
    public static String requestUnshippedOrders() throws LoginIncorrectException, Exception, HttpException, IOException, ReportErrorException {
        PostMethod postMethod = createPostMethod(AIMAccess.unshippedOrdersUrl);
        // Stays null when the root is neither Response nor ErrorResponse, so the method can return
        // null without throwing.
        String reportId = null;
        Exception ex2 = null;
        try {
            try {
            	executeChecked(postMethod);
            }
            catch (HttpException ex6) {
            	// The first request is released and the variable is reassigned so that the response
            	// is read from the fallback request and finally releases that request.
            	postMethod.releaseConnection();
            	executeChecked(postMethod = createPostMethod(AIMAccess.unshippedFallbackUrl));
            }
            // For a Response root, the ID is read from Report/ReportID. For an ErrorResponse, the
            // code InvalidAccessKeyId, compared trimmed and without regard to case, becomes
            // LoginIncorrectException, and any other code becomes ReportErrorException carrying
            // the code and the message.
            final Element rootElement = AIMAccess.xmlBuilder.build(postMethod.getResponseBodyAsStream()).getRootElement();
            if (rootElement.getName().equals("Response")) {
                reportId = rootElement.getChild("Report").getChildText("ReportID");
            }
            else if (rootElement.getName().equals("ErrorResponse")) {
                final Element child = rootElement.getChild("Error");
                if ("InvalidAccessKeyId".equalsIgnoreCase(child.getChild("Code").getTextTrim())) {
                    ex2 = new LoginIncorrectException();
                }
                else {
                    ex2 = new ReportErrorException(child.getChildText("Code") + ": " + child.getChildText("Message"));
                }
            }
        }
        catch (Exception ex7) {
            (ex2 = ex7).printStackTrace();
        }
        finally {
        	postMethod.releaseConnection();
        }
        // Every failure is thrown here after the connection is released. That covers error
        // responses, LoginIncorrectException from executeChecked, and an HttpException from the
        // fallback request.
        if (ex2 != null) {
            throw ex2;
        }
        return reportId;
    }

    public static final TimestampedValue getLatestListingsReportInfo() throws LoginIncorrectException, Exception {
        final PostMethod postMethod = createPostMethod("https://secure.amazon.com/exec/panama/seller-admin/manual-reports/get-report-status");
        postMethod.setRequestHeader("ReportName", "OpenListings");
        TimestampedValue timestampedValue = null;
        Exception ex2 = null;
        try {
            getClient().getHttpConnectionManager().getParams().setConnectionTimeout(10000);
            final int status = getClient().executeMethod(postMethod);
            // Status handling matches requestInventory: a 401 or 403 becomes
            // LoginIncorrectException, and any other status of 300 or more becomes a plain
            // Exception.
            if (status >= 300) {
                switch (status) {
                    case HttpStatus.SC_UNAUTHORIZED:
                    case HttpStatus.SC_FORBIDDEN: {
                        ex2 = new LoginIncorrectException();
                        break;
                    }
                    default: {
                        ex2 = new Exception("Error status: " + status);
                        break;
                    }
                }
                postMethod.releaseConnection();
            } else {
                final Document document = AIMAccess.xmlBuilder.build(postMethod.getResponseBodyAsStream());
                // Only a root named Reports is read. The first Report whose text contains both an
                // end time and an ID wins, so the result follows the order in which the server
                // lists reports, and downloadInventory uses it as the latest one.
                if (document.getRootElement().getName().equals("Reports")) {
                    for (final Object next : document.getRootElement().getChildren("Report")) {
                        final String text;
                        final Matcher matcher = AIMAccess.reportEndPattern.matcher(text = ((Element) next).getText());
                        final Matcher matcher2 = AIMAccess.reportIdPattern.matcher(text);
                        if (matcher.find() && matcher2.find()) {
                            // " PST" is appended so that reportTimeFormat's zone field can parse
                            // the captured MM-dd-yyyy:HH-mm-ss text as Pacific time. An unparsable
                            // time throws ParseException, which is printed and rethrown.
                            timestampedValue = new TimestampedValue(reportTimeFormat.parse(matcher.group(1) + " PST"), matcher2.group(1));
                            break;
                        }
                    }
                }
                postMethod.releaseConnection();
            }
        }
        catch (Exception ex3) {
            (ex2 = ex3).printStackTrace();
        }
        finally {
        	postMethod.releaseConnection();
        }
        if (ex2 != null) {
            throw ex2;
        }
        // Null means no listed report carried both values, and downloadInventory treats that as
        // having no report.
        return timestampedValue;
    }

    /**
     * Retrieves current inventory from Amazon
     * @return A collection of listings on inventory
     */
    public static final Collection<OfferListing> downloadListingReport(final String reportId) {
        final PostMethod postMethod = createPostMethod("https://secure.amazon.com/exec/panama/seller-admin/download/report");
        postMethod.setRequestHeader("ReportID", reportId);
        Collection<OfferListing> inventory = null;
        try {
            getClient().getHttpConnectionManager().getParams().setConnectionTimeout(10000);
            // A status of 300 or more returns null, with the connection still released by finally.
            // Exceptions are printed and also leave null, so callers see null rather than an
            // exception.
            if (getClient().executeMethod(postMethod) >= 300) {
                return null;
            }
            inventory = parseInventory(postMethod.getResponseBodyAsStream());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
        	postMethod.releaseConnection();
        }
        return inventory;
    }

    /**
     * Retrieves the unshipped orders report with the given download id from Amazon
     * @return A collection of orders
     */
    public static final Collection<Order> downloadUnshippedReport(final String id) throws LoginIncorrectException, Exception, HttpException, IOException {
        final PostMethod postMethod = createPostMethod(downloadUrlPrefix + id);
        Collection<Order> orders = null;
        Exception ex = null;
        try {
            // LoginIncorrectException from executeChecked is not an HttpException, so the general
            // catch below takes it and it is still rethrown.
            executeChecked(postMethod);
            orders = parseUnshippedOrders(postMethod.getResponseBodyAsStream());
        }
        catch (HttpException ex2) {
            (ex = ex2).printStackTrace();
        }
        catch (Exception ex3) {
            (ex = ex3).printStackTrace();
        }
        finally {
        	postMethod.releaseConnection();
        }
        // Every caught exception, parse failures included, is rethrown after the connection is
        // released. parseUnshippedOrders returns null when its parser cannot be built, so this
        // method can also return null.
        if (ex != null) {
            throw ex;
        }
        return orders;
    }

    /**
     * Returns "" for _DONE_NO_DATA_ and the DownloadId for _DONE_, and throws ReportErrorException
     * for _CANCELLED_. It returns null while the report is in any other state or is not listed.
     * Only the first report with a matching ID is examined.
     */
    public static final String getUnshippedReportDownloadID(final String unshippedOrdersReportId) throws LoginIncorrectException, Exception, HttpException, IOException, ReportErrorException {
        final PostMethod postMethod = createPostMethod(reportStatusUrlPrefix + unshippedOrdersReportId);
        String downloadId = null;
        Exception ex = null;
    	// root first holds the document root and is then reused for the matching Report element.
    	Element root;
        try {
            executeChecked(postMethod);
            // The body is read into memory first, so that it can still be read as a string below.
            if ((root = AIMAccess.xmlBuilder.build(new ByteArrayInputStream(postMethod.getResponseBody())).getRootElement()) != null && "Response".equals(root.getName())) {
                // A missing ReportsList or ReportID child causes a NullPointerException, which the
                // outer catch prints and rethrows.
                for (final Object next : root.getChild("ReportsList").getChildren("Report")) {
                    // Reassigning root to the matching Report makes the status and download
                    // lookups below read that report's own children.
                    if (next instanceof Element && unshippedOrdersReportId.equals((root = (Element)next).getChild("ReportID").getText())) {
                        final String text = root.getChild("ReportStatus").getText();
                        if ("_DONE_NO_DATA_".equals(text)) {
                            downloadId = "";
                        } else if ("_CANCELLED_".equals(text)) {
                            // This is thrown inside the try, so it is caught below, printed, and
                            // rethrown after the connection is released.
                            throw new ReportErrorException("Report cancelled");
                        } else if ("_DONE_".equals(text)) {
                            try {
                            	downloadId = root.getChild("ListOfDownloads").getChild("Download").getChildText("DownloadId");
                            }
                            catch (NullPointerException ok) {
                                // A missing ListOfDownloads or Download element shows up as a
                                // NullPointerException and becomes a ReportErrorException. The
                                // connection is released here and again in finally.
                                postMethod.releaseConnection();
                                throw new ReportErrorException("Error in report structure");
                            }
                            if (downloadId == null) {
                                postMethod.releaseConnection();
                                throw new ReportErrorException("No DownloadId present");
                            }
                            break;
                        }
                        break;
                    }
                }
            }
            else {
            	// A root other than Response makes the whole response body the error message.
            	ex = new ReportErrorException(postMethod.getResponseBodyAsString());
            }
        }
        catch (Exception ex2) {
        	ex = ex2;
        	ex.printStackTrace();
        }
        finally {
        	postMethod.releaseConnection();
        }
        if (ex != null) {
            throw ex;
        }
        return downloadId;
    }

    public static final Collection<OfferListing> parseInventory(final InputStream inputStream) throws Exception {
        // Reads a tab-delimited report whose first row names the columns, and each value is looked
        // up by that header name. The rows go into a synchronized set that keeps report order, so
        // rows that OfferListing's equality treats as the same collapse into one.
        final Collection<OfferListing> set = Collections.synchronizedSet(new LinkedHashSet<OfferListing>());
        final DataSet parse = new BuffReaderDelimParser(inputStream, '\t', '\"', false).parse();
        while (parse.next()) {
            final InventoryItem inventoryItem = new InventoryItem(parse.getString("product-id"), parse.getString("item-name"), (byte) 0);
            final String listingId = parse.getString("listing-id");
            // parsed only to validate the open date
            AIMAccess.dateTimeFormat.parse(parse.getString("open-date"));
            // The report's integer condition is mapped to the internal code, and the price is
            // parsed as a float, so a non-numeric price throws NumberFormatException. Both
            // shipping flags are true only for a lower-case "y".
            set.add(new OfferListing(listingId, inventoryItem, CodeMapper.toInternalCode(parse.getInt("item-condition")), parse.getString("item-note"), Float.parseFloat(parse.getString("price")), SharedRecord.getEmpty(), parse.getString("seller-sku"), parse.getInt("quantity"), parse.getString("will-ship-internationally").equals("y"), parse.getString("expedited-shipping").equals("y")));
        }
        return set;
    }

    private static final Collection<Order> parseUnshippedOrders(final InputStream inputStream) {
        // Columns are read by header name. Where two report formats name a column differently, the
        // second name is tried when the first throws NoSuchElementException.
        final Collection<Order> set = Collections.synchronizedSet(new LinkedHashSet<Order>());
        final DataSet parse;
        try {
            parse = new BuffReaderDelimParser(inputStream, '\t', '\"', false).parse();
        }
        catch (Exception ex7) {
            ex7.printStackTrace();
            // Returns null only when the parser cannot be built; failures inside the row loop
            // propagate instead.
            return null;
        }
        while (parse.next()) {
            final Order order = new Order();
            order.setOrderId(parse.getString("order-id"));
            order.setOrderItemId(parse.getString("order-item-id"));
            try {
                // A missing or unparsable purchase date leaves the order's purchase date unset
                // rather than failing the row.
                order.setPurchaseDate(AIMAccess.dateTimeFormat.parse(parse.getString("purchase-date")));
            }
            catch (NoSuchElementException ex2) {}
            catch (ParseException ex) {}
            order.setBuyerName(parse.getString("buyer-name"));
            try {
                // item-name is tried first and product-name second. If both are missing the item
                // name stays unset.
                order.setItemName(parse.getString("item-name"));
            }
            catch (NoSuchElementException ex4) {
                try {
                    order.setItemName(parse.getString("product-name"));
                }
                catch (Exception ex3) {}
            }
            order.setSku(parse.getString("sku"));
            // quantity-purchased has to be an integer, because a bad value throws
            // NumberFormatException out of the method.
            order.setQuantity(Integer.parseInt(parse.getString("quantity-purchased")));
            try {
                // Falls back to ship-service-level when ship-method is absent; if both are absent,
                // the exception propagates.
                order.setShipMethod(parse.getString("ship-method"));
            }
            catch (NoSuchElementException ex6) {
                order.setShipMethod(parse.getString("ship-service-level"));
            }
            order.setRecipientName(parse.getString("recipient-name"));
            order.setAddress1(parse.getString("ship-address-1"));
            order.setAddress2(parse.getString("ship-address-2"));
            order.setCity(parse.getString("ship-city"));
            order.setState(parse.getString("ship-state"));
            try {
                // Falls back to ship-postal-code when ship-zip is absent.
                order.setZip(parse.getString("ship-zip"));
            }
            catch (NoSuchElementException ex5) {
                order.setZip(parse.getString("ship-postal-code"));
            }
            order.setCountry(parse.getString("ship-country"));
            // Duplicates collapse according to Order's equality, and insertion order is kept.
            set.add(order);
        }
        return set;
    }

    public void modifyListing(final OfferListing listing) throws Exception {
        // Unlike the other methods, this one is an instance method. It sends one row after the
        // listing header, ignores the status code, and only prints exceptions, so the caller
        // cannot tell whether the change was applied.
        final PostMethod postMethod = createPostMethod("https://secure.amazon.com/exec/panama/seller-admin/catalog-upload/add-modify-delete");
        postMethod.setRequestHeader("FileFormat", "TabDelimited");
        try {
            // No line separator follows the single row. Null content type and charset are passed
            // to StringRequestEntity.
            postMethod.setRequestEntity(new StringRequestEntity(listingHeader + formatListing(listing), null, null));
            getClient().getHttpConnectionManager().getParams().setConnectionTimeout(10000);
            getClient().executeMethod(postMethod);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
        	postMethod.releaseConnection();
        }
    }

    public static String modifyListings(final OfferListing[] array) {
        // Returns null for status 200 or 202 and a message text for any other status. An exception
        // is printed and its message returned, and that message may itself be null.
        final PostMethod postMethod = createPostMethod("https://secure.amazon.com/exec/panama/seller-admin/catalog-upload/add-modify-delete");
        postMethod.setRequestHeader("FileFormat", "TabDelimited");
        // One row per listing, each ended by the line separator. An empty array sends the header
        // alone.
        final StringBuffer sb = new StringBuffer(AIMAccess.listingHeader);
        for (int i = 0; i < array.length; ++i) {
            sb.append(formatListing(array[i]));
            sb.append(AIMAccess.lineSeparator);
        }
        String message = null;
        try {
            postMethod.setRequestEntity(new StringRequestEntity(sb.toString(), null, null));
            getClient().getHttpConnectionManager().getParams().setConnectionTimeout(10000);
            final int status = getClient().executeMethod(postMethod);
            switch (status) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_ACCEPTED: {
                    break;
                }
                case HttpStatus.SC_UNAUTHORIZED: {
                    message = "Unauthorized access.";
                    break;
                }
                case HttpStatus.SC_FORBIDDEN: {
                    message = "Incorrect username or password.";
                    break;
                }
                case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED: {
                    message = "Not authorized by proxy.";
                    break;
                }
                default: {
                    message = "Error status: " + status;
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            message = ex.getMessage();
        }
        finally {
        	postMethod.releaseConnection();
        }
        return message;
    }

    private static String formatListing(final OfferListing listing) {
        final InventoryItem item = listing.getItem();
        // Values follow listingHeader's order: product-id from offeredID_internal, product-id-type
        // 1, item-condition, price, sku from getSellerLocation, then quantity. After these come an
        // empty add-delete, will-ship-internationally from isPrimeEligible, expedited-shipping
        // from isNewCondition, item-note, item-is-marketplace y, and finally 11 empty columns from
        // item-name through asin3.
        final StringBuffer sb = new StringBuffer(item.offeredID_internal + "\t1\t");
        sb.append(CodeMapper.toExternalCode(listing.getConditionCode())).append('\t');
        sb.append(listing.getPrice()).append('\t');
        sb.append(listing.getSellerLocation()).append('\t');
        sb.append(listing.getQuantityAvailable()).append('\t');
        sb.append("\t");
        sb.append(listing.isPrimeEligible() ? "y\t" : "n\t");
        sb.append(listing.isNewCondition() ? "y\t" : "n\t");
        // A null note is written as the text "null".
        sb.append(listing.getNote()).append("\ty\t\t\t\t\t\t\t\t\t\t\t");
        return sb.toString();
    }

    public static void modifyListingsPriceOrQuantity(final OfferListing[] array) throws Exception {
        // Sends rows of sku, price and quantity to the modify-only endpoint, with the sku taken
        // from getSellerLocation as in formatListing. The status is ignored and exceptions are
        // only printed.
        final PostMethod postMethod = createPostMethod("https://secure.amazon.com/exec/panama/seller-admin/catalog-upload/modify-only");
        postMethod.setRequestHeader("FileFormat", "TabDelimited");
        final StringBuffer sb = new StringBuffer(AIMAccess.priceQuantityHeader);
        for (int i = 0; i < array.length; ++i) {
            final OfferListing listing = array[i];
            sb.append(listing.getSellerLocation()).append('\t');
            sb.append(listing.getPrice()).append('\t');
            sb.append(listing.getQuantityAvailable());
            sb.append(AIMAccess.lineSeparator);
        }
        try {
            postMethod.setRequestEntity(new StringRequestEntity(sb.toString(), null, null));
            getClient().getHttpConnectionManager().getParams().setConnectionTimeout(10000);
            getClient().executeMethod(postMethod);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
        	postMethod.releaseConnection();
        }
    }

    /**
     * Confirm orders with Amazon
     * @param confirmations A list of orders
     * @throws HttpException
     * @throws IOException
     * @throws LoginIncorrectException
     */
    public static final void confirmOrders(final Collection<ShippingConfirmation> confirmations) throws ListingException, HttpException, IOException, LoginIncorrectException {
        final PostMethod postMethod = createPostMethod(AIMAccess.uploadUrl);
        final StringBuffer sb = new StringBuffer(AIMAccess.shippingHeader);
        // Rows are written straight into sb after the header.
        appendConfirmations(confirmations, sb);
        postMethod.setRequestEntity(new StringRequestEntity(sb.toString(), null, null));
        getClient().getHttpConnectionManager().getParams().setConnectionTimeout(10000);
        try {
            // Unlike most methods here, failures propagate. A status of 300 or more surfaces as
            // HttpException or LoginIncorrectException, and IO errors pass through, with the
            // connection still released.
            executeChecked(postMethod);
        }
        finally {
        	postMethod.releaseConnection();
        }
    }

    private static String appendConfirmations(final Collection<ShippingConfirmation> collection, final StringBuffer sb) {
        // Writes one row per confirmation in shippingHeader's order, and null values leave empty
        // columns. A quantity of 0 or less leaves the quantity column empty. For another carrier,
        // carrier-code is "Other" and carrier-name holds the confirmation's carrier code;
        // otherwise the code fills carrier-code and carrier-name stays empty. For example, order
        // A, item B, quantity 2, carrier X and tracking T give the tab-separated fields A, B, 2,
        // ship date, X, empty, T, then the ship method.
        for (final ShippingConfirmation next : collection) {
            appendIfPresent(sb, next.getOrderId());
            sb.append('\t');
            appendIfPresent(sb, next.getOrderItemId());
            sb.append('\t');
            if (next.getQuantity() > 0) {
                appendIfPresent(sb, Integer.toString(next.getQuantity()));
            }
            sb.append('\t');
            sb.append(AIMAccess.dateFormat.format(next.getShipDate()));
            sb.append('\t');
            if (next.isOtherCarrier()) {
                appendIfPresent(sb, "Other");
                sb.append('\t');
                appendIfPresent(sb, next.getCarrierCode());
                sb.append('\t');
            }
            else {
                appendIfPresent(sb, next.getCarrierCode());
                sb.append('\t');
                sb.append('\t');
            }
            appendIfPresent(sb, next.getTrackingNumer());
            sb.append('\t');
            appendIfPresent(sb, next.getShipMethod());
            sb.append(AIMAccess.lineSeparator);
        }
        return sb.toString();
    }

    private static void appendIfPresent(final StringBuffer sb, final String s) {
        // Null appends nothing, which leaves an empty column between the tabs the caller writes.
        if (s != null) {
            sb.append(s);
        }
    }

    private static PostMethod createPostMethod(final String url) {
        // Every request is a POST with the same fixed Cookie header and a text/xml Content-Type,
        // tab-delimited uploads included. The caller owns the connection and has to release it.
        final PostMethod postMethod = new PostMethod(url);
        postMethod.setRequestHeader("Cookie", "x-main=YOUR_X_MAIN; ubid-main=YOUR_UBID_MAIN; ubid-tacbus=YOUR_UBID_TACBUS;x-tacbus=YOUR_X_TACBUS; ubid-tcmacb=YOUR_UBID_TCMACB; ubid-ty2kacbus=YOUR_UBID_TY2KACBUS; session-id=YOUR_SESSION_ID; session-id-time=950660664");
        postMethod.setRequestHeader("Content-Type", "text/xml");
        return postMethod;
    }

    private static void executeChecked(final HttpMethod httpMethod) throws HttpException, IOException, LoginIncorrectException {
        // Sets the shared client's connect timeout to 20 s. A 401 or 403 then becomes
        // LoginIncorrectException, and any other status of 300 or more becomes HttpException with
        // code and reason, such as "500 Internal Server Error". Statuses below 300 return
        // normally, and the response body is left for the caller to read.
        getClient().getHttpConnectionManager().getParams().setConnectionTimeout(20000);
        final int status = getClient().executeMethod(httpMethod);
        if (status >= 300) {
            switch (status) {
                case HttpStatus.SC_UNAUTHORIZED:
                case HttpStatus.SC_FORBIDDEN: {
                    throw new LoginIncorrectException();
                }
                default: {
                    throw new HttpException(status + " " + HttpStatus.getStatusText(status));
                }
            }
        }
    }

    /**
     * Gets the login name used to log onto Amazon
     * @return the username passed to setup
     */
    public static String getUsername() {
        return AIMAccess.username;
    }

    public static void main(final String[] args) throws Exception {
        // Runs the unshipped-orders flow from start to end: request a report, print its ID, poll
        // for and download it, then print each order.
        setup("", "");
        final String unshippedOrders = requestUnshippedOrders();
        System.out.println(unshippedOrders);
        final Iterator<Order> iterator = downloadUnshippedOrders(unshippedOrders).iterator();
        while (iterator.hasNext()) {
            System.out.println(iterator.next());
        }
        System.out.println("Done");
    }

    private static final String resolveHost() {
        // Maps the default locale's country to a host. Canada, the UK, Japan, France and Germany
        // each get their own host, while the US, any other country and a null locale get
        // secure.amazon.com.
        final Locale locale = Locale.getDefault();
        if (locale == null) {
            return "secure.amazon.com";
        }
        final String country = locale.getCountry();
        if (country != null && !Locale.US.getCountry().equals(country)) {
            if (Locale.CANADA.getCountry().equals(country)) {
                return "secure.amazon.ca";
            }
            if (Locale.UK.getCountry().equals(country)) {
                return "secure.amazon.co.uk";
            }
            if (Locale.JAPAN.getCountry().equals(country)) {
                return "vendornet.amazon.co.jp";
            }
            if (Locale.FRANCE.getCountry().equals(country)) {
                return "secure.amazon.fr";
            }
            if (Locale.GERMANY.getCountry().equals(country)) {
                return "secure.amazon.de";
            }
            return "secure.amazon.com";
        }
        return "secure.amazon.com";
    }
}
