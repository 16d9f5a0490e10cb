package com.zaltenor.zihome.service;

/**
 * The page's "file" object.
 */
public final class FileBridge {
	public WebPage2 state;

	public FileBridge(final WebPage2 pState) {
		state = pState;
	}
}
