package com.zaltenor.zihome.service.ui;

import android.os.Handler;
import android.os.Message;

import com.zaltenor.zihome.service.WebPage;

/**
 * MessageHandler for WebPage
 */
public final class WebPageHandler extends Handler {

    final WebPage page;


    /**
     * Instantiates a new MessageHandler for the specified WebPage
     *
     * @param webPage The WebPage to use.
     */
    public WebPageHandler(WebPage webPage) {
        this.page = webPage;

    }


    /*
     * (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public final void handleMessage(final Message msg) {
        // Every message triggers one refresh and its content is ignored. It runs on the thread
        // whose Looper this handler uses.
        page.refreshNowRunningRT();
    }
}
