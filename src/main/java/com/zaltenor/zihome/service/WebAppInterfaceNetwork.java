package com.zaltenor.zihome.service;

/**
 * The page's "network" object.
 */
public final class WebAppInterfaceNetwork {
	public WebPage state;

	public WebAppInterfaceNetwork(final WebPage pState) {
		state = pState;
	}
}
