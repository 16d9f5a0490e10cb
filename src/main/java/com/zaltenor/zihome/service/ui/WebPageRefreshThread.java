package com.zaltenor.zihome.service.ui;

import com.zaltenor.zihome.service.WebPage;

/**
 * Real time page refresher thread.
 */
public final class WebPageRefreshThread extends Thread {

    /** The WebPage to use. */
    final WebPage page;


    /**
     * Initializes a Thread for the given WebPage.
     *
     * @param webPage
     *            The WebPage to use.
     */
    public WebPageRefreshThread(final WebPage webPage) {
        this.page = webPage;
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public final void run() {

        try {
            // Waits 100 ms, then posts one message. The refresh itself then runs on page.handler's
            // thread, not on this one.
            Thread.sleep(100);

           page.handler.sendEmptyMessage(0);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
