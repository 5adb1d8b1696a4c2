/*
 * Billing request with request id -1 that keeps its own reference to the AppService.
 */
package jp.co.soltavex.gangroad;

class CheckSupportedRequest extends BillingRequest {
    final AppService service;

    public CheckSupportedRequest(AppService service){
        super(service, -1);
        this.service = service;
    }
}
