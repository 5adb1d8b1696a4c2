/*
 * Runnable that, when run, hands one message to onResult of the static ReferrerService.instance on
 * whichever thread runs it, so that field must already be set.
 */
package com.valdadex;

class ResultNotifier implements Runnable {
	final ReferrerService service;
	private final String payload;

	ResultNotifier(ReferrerService referrerService, String message) {
		this.service = referrerService;
		this.payload = message;
	}

	@Override
	public void run() {
		service.getApplication().getApplicationContext();
		ReferrerService.instance.onResult(payload);
	}

}
