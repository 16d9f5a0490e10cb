package com.zaltenor.zihome.service.ui;

import com.zaltenor.zihome.service.WebPage2;

/**
 * Real-time refresher of one page: refresh() reloads it a moment later, on the thread that built
 * this refresher.
 */
public final class WebPage {

    final WebPage2 page;
    final WebPageHandler handler;

    public WebPage(final WebPage2 page) {
        this.page = page;
        this.handler = new WebPageHandler(this);
    }

    public final void refresh() {
        new WebPageRefreshThread(this).start();
    }

    final void refreshNowRunningRT() {
        page.loadPage();
    }
}
