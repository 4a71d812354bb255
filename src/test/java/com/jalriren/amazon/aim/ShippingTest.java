/*
 * Checks how Order classifies ship methods and how ShippingConfirmation decides whether a carrier
 * code is another carrier, which changes with the JVM's default locale.
 */
package com.jalriren.amazon.aim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalriren.amazon.Order;

import java.util.Locale;

import org.junit.Test;

public class ShippingTest {

	/**
	 * Matching ignores case, as "EXPEDITED" shows. An unknown method or null leaves the order
	 * neither standard nor expedited.
	 */
	@Test
	public void orderKnowsOnlyStandardAndExpeditedShipping() {
		final Order order = new Order();
		assertFalse(order.shipMethodKnown());
		order.setShipMethod("Standard");
		assertTrue(order.shipMethodKnown() && order.isStandardShipping());
		order.setShipMethod("EXPEDITED");
		assertTrue(order.shipMethodKnown() && order.isExpeditedShipping());
		order.setShipMethod("overnight");
		assertFalse(order.shipMethodKnown() || order.isExpeditedShipping());
		order.setShipMethod("standard");
		order.setShipMethod(null);
		assertFalse(order.shipMethodKnown() || order.isStandardShipping());
	}

	private static boolean isOther(final String carrierCode) {
		final ShippingConfirmation confirmation = new ShippingConfirmation(new Order());
		confirmation.setCarrierCode(carrierCode);
		return confirmation.isOtherCarrier();
	}

	/**
	 * The default locale is shared by the whole JVM, so it is restored in finally. Under US,
	 * "usps" counts as another carrier, while empty and null do not.
	 */
	@Test
	public void otherCarrierDependsOnTheDefaultLocale() {
		final Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			assertFalse(isOther("USPS"));
			assertTrue(isOther("DHL"));
			assertTrue("the match is case-sensitive", isOther("usps"));
			assertFalse(isOther(""));
			assertFalse(isOther(null));
			Locale.setDefault(Locale.GERMANY);
			assertFalse(isOther("DHL"));
			assertTrue(isOther("USPS"));
			Locale.setDefault(Locale.JAPAN);
			assertFalse(isOther("NipponExpress"));
			assertTrue(isOther("DHL"));
		}
		finally {
			Locale.setDefault(locale);
		}
	}
}
