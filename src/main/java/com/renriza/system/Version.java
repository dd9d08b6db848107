/*
 * Reports the same version string for every product, whatever the argument.
 */
package com.renriza.system;

/**
 * The product versions this client reports to the manager.
 */
public class Version {

	public enum Product {
		SERVER
	}

	/**
	 * @param product the product
	 * @return its version, for example "1.0"
	 */
	public static String getVersion(Product product) {
		return "1.0";
	}
}
