/*
 * Records the shipment of an order line: order and item IDs, quantity, carrier code, tracking
 * number, ship method text and ship date. The Order constructor copies the IDs and quantity and
 * stamps the current time as the ship date, and setters fill in the rest. getShippers picks a
 * carrier-name list from the default locale's country. isOtherCarrier checks the carrier code
 * against that list, so its answer depends on the JVM locale at the moment of the call.
 */
package com.jalriren.amazon.aim;

import com.jalriren.amazon.Order;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ShippingConfirmation {
	/**
	 * Each list starts with a literal "(Blank)" entry, which isOtherCarrier matches like any other
	 * listed carrier name.
	 */
	private static final String []usCarriers = {"(Blank)", "USPS", "FedEx", "UPS"};
	private static final String []ukCarriers = {"(Blank)", "Royal Mail", "FedEx", "UPS"};
	private static final String []deCarriers = {"(Blank)", "DHL", "UPS"};
	private static final String []jpCarriers = {"(Blank)", "FedEx", "DSL", "NipponExpress"};
	public static final String USPS = "USPS";
	public static final String FEDEX = "FedEx";
	public static final String UPS = "UPS";

	/**
	 * Canada shares the first list, and any country not named here also falls back to it. The
	 * caller gets the shared static array itself, not a copy, so writing into the result changes
	 * what every later call sees.
	 */
	public static final String [] getShippers() {
		if ("US".equals(Locale.getDefault().getCountry()))
			return usCarriers;
		else
		if ("CA".equals(Locale.getDefault().getCountry()))
			return usCarriers;
		else
		if ("DE".equals(Locale.getDefault().getCountry()))
			return deCarriers;
		else
		if ("GB".equals(Locale.getDefault().getCountry()))
			return ukCarriers;
		else
		if ("JP".equals(Locale.getDefault().getCountry()))
			return jpCarriers;
		return usCarriers;
	}
	
	public ShippingConfirmation() {}
	
	/**
	 * o must not be null. Carrier code, tracking number and ship method stay null until their
	 * setters are called.
	 */
	public ShippingConfirmation(Order o) {
		orderId = o.getOrderId();
		orderItemId = o.getOrderItemId();
		quantity = o.getQuantity();
		shipDate = Calendar.getInstance().getTime(); // now
	}

	/**
	 * A null or empty code counts as not other. The comparison is case-sensitive, so under a US
	 * locale "UPS" returns false while "ups" returns true.
	 */
	public boolean isOtherCarrier() {
		if( carrierCode == null || carrierCode.length() == 0 )
			return false;
		final String []shippers = getShippers();
		for(int i = 0; i < shippers.length; ++i ) {
			if( shippers[i].equals(carrierCode) )
				return false;
		}
		return true;
	}
	
	public final String toString() {
		return 
		new StringBuilder("ShippingConfirmation [carrierCode=").append(carrierCode).append(", orderId=").
		append(orderId).append(", orderItemId=").append(orderItemId).append(", quantity=").append(quantity).
		append(", shipMethod=").append(shipMethod).append(", trackingNumer=").append(trackingNumber).append("]").toString();
	}
	
	private String orderId;
	public final String getOrderId() {return orderId;}
	public final void setOrderId(String str) {orderId = str;}
	
	private String orderItemId;
	public final String getOrderItemId() {return orderItemId;}
	public final void setOrderItemId(String str) {orderItemId = str;}
	
	/**
	 * -1 marks a quantity that was never set. The Order constructor replaces it with the order's
	 * quantity.
	 */
	private int quantity = -1;
	public final int getQuantity() {return quantity;}
	public final void setQuantity(int value) {quantity = value;}
	
	private String carrierCode;
	public final String getCarrierCode() {return carrierCode;}
	public final void setCarrierCode(String str) {carrierCode = str;}
	public final void setCarrierUSPS() { carrierCode = USPS;}
	public final void setCarrierFedEx() { carrierCode = FEDEX;}
	public final void setCarrierUPS() { carrierCode = UPS;}
	
	
	private String trackingNumber;
	public final String getTrackingNumer() {return trackingNumber;}
	public final void setTrackingNumer(String str) {trackingNumber = str;}
	
	
	private String shipMethod;
	public final String getShipMethod() {return shipMethod;}
	public final void setShipMethod(String str) {shipMethod = str;}
	
	private Date shipDate;
	public final Date getShipDate() {return shipDate;}
	public final void setShipDate(Date d) {shipDate = d;}


}
