/*
 * Sends support emails and map feedback to the app server, both as POSTs to the same email_support
 * endpoint carrying an EmailSupportRequest. Each public method fills in the sender's email from
 * the account manager, builds a task and passes it with the caller's callback to the model's task
 * scheduler as a unique task. Map feedback is first serialised to JSON with the model's Gson and
 * sent as the message text. The two flows therefore differ only in the request body, the response
 * type and the task name.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.EmailSupportRequest;
import com.talvario.sdk.types.EmailSupportResponse;
import com.talvario.sdk.types.MapFeedbackRequest;
import com.talvario.sdk.types.MapFeedbackResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SupportManager extends AbstractManager {

    public SupportManager(Model model) {
        super(model);
    }

    public void emailSupportRequest(EmailSupportRequest request, QueuedNetworkCallback<EmailSupportResponse> callback) {
        checkMainThreadAndBus();
        // Only a null email is replaced; a caller-supplied one, even an empty string, is kept.
        if (request.email == null) {
            //If email was not included in the request, try to fill it automatically from the AccountManager
            request.email = model.getAccountManager().getUserEmail();
        }
        AppServerAsyncTask<EmailSupportRequest, EmailSupportResponse> task = new EmailSupportTask(request, callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void mapFeedbackRequest(MapFeedbackRequest request, QueuedNetworkCallback<MapFeedbackResponse> callback) {
        checkMainThreadAndBus();
        // The whole feedback object becomes the JSON message of a plain support request.
        Type reqType = new TypeToken<MapFeedbackRequest>() {
        }.getType();
        String mapFeedbackMessage = model.getGson().toJson(request, reqType);

        EmailSupportRequest mapFeedbackEmailRequest = new EmailSupportRequest(mapFeedbackMessage);
        // Unlike emailSupportRequest, the email here is always taken from the account manager,
        // whatever the caller set.
        mapFeedbackEmailRequest.email = model.getAccountManager().getUserEmail();

        AppServerAsyncTask<EmailSupportRequest, MapFeedbackResponse> task = new MapFeedbackTask(mapFeedbackEmailRequest, callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Same endpoint and request type as EmailSupportTask; only the response is parsed as
     * MapFeedbackResponse.
     */
    class MapFeedbackTask extends AppServerAsyncTask<EmailSupportRequest, MapFeedbackResponse> {

        public MapFeedbackTask(EmailSupportRequest request, QueuedNetworkCallback<MapFeedbackResponse> callback, Model model) {
            super(HttpMethod.POST,
                    "/mobile/v3/email_support", request,
                    (new TypeToken<EmailSupportRequest>() {
                    }.getType()),
                    (new TypeToken<MapFeedbackResponse>() {
                    }.getType()),
                    callback, "MapFeedbackRequestTask", model);

        }
    }

    class EmailSupportTask extends AppServerAsyncTask<EmailSupportRequest, EmailSupportResponse> {

        public EmailSupportTask(EmailSupportRequest request, QueuedNetworkCallback<EmailSupportResponse> callback, Model model) {
            super(HttpMethod.POST,
                    "/mobile/v3/email_support", request,
                    (new TypeToken<EmailSupportRequest>() {
                    }.getType()),
                    (new TypeToken<EmailSupportResponse>() {
                    }.getType()),
                    callback, "EmailSupportRequestTask", model);

        }
    }

}
