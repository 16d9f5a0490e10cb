package com.zaltenor.zihome.service;

/**
 * The page's "file" object.
 */
public final class FileBridge {
	public WebPage state;

	public FileBridge(final WebPage pState) {
		state = pState;
	}
}
