package com.zaltenor.zihome.service;

final class DeferredActionTask implements Runnable {
	private final int actionCode;
	   
    final BleConnection service;
   	         
    DeferredActionTask(BleConnection service, int actionCode) {
        this.service    = service;
        this.actionCode = actionCode;
	}

    @Override
    public final void run() {
		service.prepareAction();
		service.performAction(actionCode,true);	
	}
}
