/*
 * Checks ProductCodeUtils on catalogue codes: each product's range and filename prefix, and the
 * order in which the products map lists them.
 */
package com.alnolix.jllt.file.core.teliumparser.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.alnolix.jllt.core.device.TeliumRange;

import org.junit.jupiter.api.Test;

class ProductCodeUtilsTest {

	@Test
	void catalogueNamesCarryTheProductPrefix() {
		final ProductCodeUtils.TeliumProduct product = ProductCodeUtils.getProductFromCode("M42");
		assertEquals(TeliumRange.T2, product.getRange());
		assertEquals("IMP350_ISMP_", product.getPrefixLabel());
		// The prefix match ignores case, so a mixed-case filename matches the upper-case label.
		assertTrue(product.isFilenamePrefixMatches("iMP350_iSMP_shop.M42"));
		assertFalse(product.isFilenamePrefixMatches("shop.M42"));
		// A catalogue code checks only its own product's prefix; M40 rejects the M42 prefix.
		assertFalse(ProductCodeUtils.getProductFromCode("M40").isFilenamePrefixMatches("IMP350_ISMP_shop.M42"));
		assertEquals(TeliumRange.ALL, ProductCodeUtils.getProductFromCode("MXX").getRange(), "the generic catalogue is for any range");
		// The map iterates in code order, so its first key is M10.
		assertEquals("M10", ProductCodeUtils.getProductsMap().keySet().iterator().next(), "the drop-down list in code order");
	}
}
