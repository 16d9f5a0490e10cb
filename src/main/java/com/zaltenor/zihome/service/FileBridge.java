/*
 * Holds the page it was made for, in one public field.
 */
package com.zaltenor.zihome.service;

/**
 * The page's "file" object.
 */
public final class FileBridge {
	public WebPage page;

	public FileBridge(final WebPage page) {
		this.page = page;
	}
}
