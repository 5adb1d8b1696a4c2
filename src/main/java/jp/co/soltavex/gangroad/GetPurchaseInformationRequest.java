package jp.co.soltavex.gangroad;

/**
 * Carries the notification ids whose purchase information is asked for, under the given request id.
 */
class GetPurchaseInformationRequest extends BillingRequest {
    final String[] notifyIds;
    final AppService service;

    public GetPurchaseInformationRequest(AppService service, int requestId, String[] notifyIds){
        super(service, requestId);
        this.service = service;
        this.notifyIds = notifyIds;
    }
}
