/*
 * Holds one order line's purchase date, IDs, item, buyer and shipping-address fields as plain
 * get/set properties, plus a ship method kept as a private int code. setShipMethod parses a text
 * name into that code, and shipMethodKnown, isStandardShipping and isExpeditedShipping read it
 * back. toString prints every field and shows the ship method as its raw code, not its name.
 */
package com.jalriren.amazon;

import java.util.Date;

public class Order {
	public static final String STANDARD_SHIPPING = "standard";
	public static final String EXPEDITED_SHIPPING = "expedited";
	
	/**
	 * -1 means unknown. It is the starting value and the result of a null or unrecognized name, so
	 * shipMethodKnown stays false until a valid name is set.
	 */
	private int shipMethod = -1;
	private static final int STANDARD = 1;
	private static final int EXPEDITED = 2;
	public boolean shipMethodKnown() {
		return shipMethod != -1;
	}
	public boolean isStandardShipping() { return (shipMethod == STANDARD); }
	public boolean isExpeditedShipping() { return (shipMethod == EXPEDITED); }
	/**
	 * Matching ignores case, so "Standard" and "EXPEDITED" both parse. Any other text resets the
	 * method to unknown rather than keeping the previous value.
	 */
	public void setShipMethod(String sm) {
		if( sm == null )
			shipMethod = -1;
		else
		if( sm.equalsIgnoreCase(STANDARD_SHIPPING) )
			shipMethod = STANDARD;
		else
		if( sm.equalsIgnoreCase(EXPEDITED_SHIPPING) )
			shipMethod = EXPEDITED;
		else
			shipMethod = -1;
	}
	private Date purchaseDate;
	public final Date getPurchaseDate() {return purchaseDate;}
	public final void setPurchaseDate(Date newValue) {purchaseDate = newValue;}
	private String orderId;
	public final String getOrderId() {return orderId;}
	public final void setOrderId(String newValue) {orderId = newValue;}
	private String orderItemId;
	public final String getOrderItemId() {return orderItemId;}
	public final void setOrderItemId(String newValue) {orderItemId = newValue;}
	private String itemName;
	public final String getItemName() {return itemName;}
	public final void setItemName(String newValue) {itemName = newValue;}
	private String sku;
	public final String getSku() {return sku;}
	public final void setSku(String newValue) {sku = newValue;}
	private String buyerName;
	public final String getBuyerName() {return buyerName;}
	public final void setBuyerName(String newValue) {buyerName = newValue;}
	private String recipientName;
	public final String getRecipientName() {return recipientName;}
	public final void setRecipientName(String newValue) {recipientName = newValue;}
	private String address1;
	public final String getAddress1() {return address1;}
	public final void setAddress1(String newValue) {address1 = newValue;}
	private String address2;
	public final String getAddress2() {return address2;}
	public final void setAddress2(String newValue) {address2 = newValue;}
	private String city;
	public final String getCity() {return city;}
	public final void setCity(String newValue) {city = newValue;}
	private String state;
	public final String getState() {return state;}
	public final void setState(String newValue) {state = newValue;}
	private String zip;
	public final String getZip() {return zip;}
	public final void setZip(String newValue) {zip = newValue;}
	private String country;
	public final String getCountry() {return country;}
	public final void setCountry(String newValue) {country = newValue;}
	/**
	 * Defaults to 0 and accepts any int; nothing here rejects negative values.
	 */
	private int quantity;
	public final int getQuantity() {return quantity;}
	public final void setQuantity(int newValue) {quantity = newValue;}
	
	/**
	 * Null fields go through StringBuilder.append and print as null. The ship method prints as 1,
	 * 2 or -1.
	 */
	public final String toString() {
		return 
		new StringBuilder("Order [address1=").append(address1).append(", address2=").append(address2).append(", buyerName=").append(buyerName).
		append(", city=").append(city).append(", country=").append(country).append(", itemName=").append(itemName).append(", orderId=").append(orderId).
		append(", orderItemId=").append(orderItemId).append(", purchaseDate=").append(purchaseDate).append(", quantity=").append(quantity).
		append(", recipientName=").append(recipientName).append(", shipMethod=").append(shipMethod).append(", sku=").append(sku).
		append(", state=").append(state).append(", zip=").append(zip).append("]").toString();
	}


}
