package com.zaltenor.zihome.service;

/**
 * The page's "network" object.
 */
public final class WebAppInterfaceNetwork {
	public WebPage2 state;

	public WebAppInterfaceNetwork(final WebPage2 pState) {
		state = pState;
	}
}
