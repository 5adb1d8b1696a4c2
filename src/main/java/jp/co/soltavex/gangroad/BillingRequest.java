package jp.co.soltavex.gangroad;

/**
 * Base for billing requests. The request id is fixed at construction.
 */
abstract class BillingRequest {
    private final int requestId;
    final AppService service;

    public BillingRequest(AppService service, int requestId){

        this.service = service;
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * The if on the next line has no braces, so its body is the whole if/else. Because isReady()
     * returns false here, a request is queued only when bindBillingService() returns true.
     */
    public boolean enqueue() {
        if (!isReady())
            if (service.bindBillingService()) {
                AppService.pendingRequests.add(this);
            } else {
                return false;
            }
        return true;
    }

    public boolean isReady(){
        return false;
    }
    protected void onResult(BillingResult result) {
    }
}
