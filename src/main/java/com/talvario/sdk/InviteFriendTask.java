/*
 * Posts a friend invitation to the server and reports the outcome on the event bus from the
 * background callback, whether or not the call succeeded. In the post-execute callback, a
 * successful response is handed to the friend manager. Any server-supplied text addressed to the
 * invited mobile number then opens the device's SMS app, prefilled with that text.
 */
package com.talvario.sdk;

import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.FriendMobileText;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class InviteFriendTask extends AppServerAsyncTask<InviteFriendRequest,InviteFriendsResponse> {
	public final InviteFriendRequest request;

	/**
	 * Taken from request.to when the task is built and echoed back in the bus event.
	 */
	public List<InviteFriendRequest.Invitee> invitees;

	public boolean hasMobile = false;

	public InviteFriendTask(InviteFriendRequest request, QueuedNetworkCallback<InviteFriendsResponse> callback, Model model) {
		super(HttpMethod.POST,
				"/mobile/v3/invite_friends",
				request,
				new TypeToken<InviteFriendRequest>(){}.getType(),
				new TypeToken<InviteFriendsResponse>(){}.getType(),
				callback,
				"InviteFriendTask",
				model);
		CLog.v("InviteFriendTask", "InviteFriendTask start " + request);
		this.invitees = request.to;
		this.request = request;
	}

	@Override public void doInBackgroundEndCallback(final InviteFriendsResponse result) {
		CLog.v("InviteFriendTask", "doInBackgrounEndCallback start");
		if(result.isSuccess) {
			CLog.d("InviteFriendTask", "invite response: " + result.rawBody);
			CLog.v("InviteFriendTask", "invited " + invitees);
		}
		// Whether an SMS may follow depends only on the request, so the event carries this flag
		// even when the server call failed.
		hasMobile = request.getMobile() != null;
		//Base the SUCCESS or FAILURE of the AppServer call - do not care about SMS
		BusProvider.bus.post(new InviteFriendResponse(invitees, result.isSuccess,hasMobile));
		CLog.v("InviteFriendTask", "doInBackgroundEndCallback end");
	}

	@Override public void onPostExecuteCallback(final InviteFriendsResponse result) {
		CLog.v("InviteFriendTask", "onPostExecuteCallback start");
		if(result.isSuccess) {
			model.getFriendManager().processInviteResponse(result);
			String inviteMobile = request.getMobile();
			// Only texts whose mobile equals the requested number are sent; if the response holds
			// texts for two numbers, only the one matching the invitee opens the SMS app.
			if(inviteMobile!=null && result.mobileTexts!=null && result.mobileTexts.size() > 0) {
				for(FriendMobileText txt : result.mobileTexts) {
					if(inviteMobile.equals(txt.mobile)) {
						CLog.v("InviteFriendTask", "Sending text to: " + txt.mobile);
						sendSms(txt.text,txt.mobile);
					}
				}
			}
		}
		CLog.v("InviteFriendTask", "onPostExecuteCallback end");
	}



	private void sendSms(String txt, String number) {
		try {
			String defaultApplication = null;
			CLog.v("InviteFriendTask","sendSms KITKAT method");
			// When a default SMS app is reported, the intent is pinned to it; otherwise the system
			// picks a handler for the smsto URI.
			defaultApplication = Telephony.Sms.getDefaultSmsPackage(model.getContext());
			Intent smsSelectorIntent = new Intent(Intent.ACTION_SENDTO);
			smsSelectorIntent.setType("text/plain").putExtra("sms_body", txt);
			smsSelectorIntent.setData(Uri.parse("smsto:" + number));
			smsSelectorIntent.putExtra("exit_on_sent", true);

			if (defaultApplication != null) {
				smsSelectorIntent.setPackage(defaultApplication);
			}
			// The context comes from the model rather than from an Activity, and starting an
			// activity from a non-Activity context needs a new task.
			smsSelectorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			model.getContext().startActivity(smsSelectorIntent);
		} catch (Exception e) {
			Toast.makeText(model.getContext(), "Error sending SMS.  Please send an email instead.", Toast.LENGTH_LONG).show();
			CLog.e("InviteFriendTask","sendSms",e);
		}
	}
}
