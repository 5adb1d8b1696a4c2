package jp.co.soltavex.gangroad;

/**
 * Carries the sku ids for confirmation under the given request id.
 */
class ConfirmPurchaseRequest extends BillingRequest {
    final String[] skuIds;
    final AppService service;

    public ConfirmPurchaseRequest(AppService service, int requestId, String[] skuIds){
        super(service, requestId);
        this.service = service;
        this.skuIds = skuIds;
    }
}
