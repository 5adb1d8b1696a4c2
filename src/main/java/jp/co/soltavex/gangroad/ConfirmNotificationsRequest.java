package jp.co.soltavex.gangroad;

/**
 * Carries the notification ids to confirm under the given request id.
 */
class ConfirmNotificationsRequest extends BillingRequest {
    final String[] notifyIds;
    final AppService service;

    public ConfirmNotificationsRequest(AppService service, int requestId, String[] notifyIds){
        super(service, requestId);
        this.service = service;
        this.notifyIds = notifyIds;
    }
}
