package com.alnolix.jllt.product;

import java.io.File;

/**
 * The assembled product (product/target/jllt) the tests run with its launch script.
 */
class ProductIT {

	/** The assembled product folder. */
	static final File APP = new File(System.getProperty("app.dir", "target/jllt"));

	/** Output and exit code of one run. */
	record Run(int exitCode, String log) {
	}
}
