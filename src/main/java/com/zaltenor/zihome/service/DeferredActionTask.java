/*
 * Runs one BleConnection action later: prepareAction first, then performAction for the stored
 * index with true as its second argument.
 */
package com.zaltenor.zihome.service;

final class DeferredActionTask implements Runnable {
	private final int index;
	   
    final BleConnection manager;
   	         
    DeferredActionTask(BleConnection manager, int index) {
        this.manager    = manager;
        this.index = index;
	}

    @Override
    public final void run() {
		manager.prepareAction();
		manager.performAction(index,true);	
	}
}
