/*
 * Holds the page it was made for, in one public field.
 */
package com.zaltenor.zihome.service;

/**
 * The page's "network" object.
 */
public final class WebAppInterfaceNetwork {
	public WebPage page;

	public WebAppInterfaceNetwork(final WebPage page) {
		this.page = page;
	}
}
