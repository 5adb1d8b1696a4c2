package jp.co.soltavex.gangroad;

/**
 * Carries the product ids for a details query under the given request id.
 */
class GetProductDetailsRequest extends BillingRequest {
    final String[] productIds;
    final AppService service;

    public GetProductDetailsRequest(AppService service, int requestId, String[] productIds){
        super(service, requestId);
        this.service = service;
        this.productIds = productIds;
    }
}
