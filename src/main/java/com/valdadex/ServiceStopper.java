/*
 * Thread that waits one minute and then stops the given service; an interrupt cuts the wait short
 * and stops the service at once.
 */
package com.valdadex;

class ServiceStopper extends Thread {
	final ReferrerService service;

	ServiceStopper(ReferrerService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			// Wait for one minute before stopping
			sleep(1 * 60 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		service.stopSelf();
	}
}
