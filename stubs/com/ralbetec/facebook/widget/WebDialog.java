// Stand-in for the sign-in SDK's request ("invite") dialog, which is not rebuilt. In place of the
// service's web page it shows the request's message with Send and Cancel, contacts nothing, and
// reports to its OnCompleteListener: Send gives a bundle holding a new request id under "request";
// Cancel or Back gives a FacebookException.
package com.ralbetec.facebook.widget;

import java.util.UUID;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetec.facebook.FacebookException;
import com.ralbetec.facebook.Session;

public class WebDialog extends Dialog {

	WebDialog(Context context, Bundle parameters, final OnCompleteListener listener) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView messageView = new TextView(context);
		messageView.setText(parameters.getString("message"));
		Button sendButton = new Button(context);
		sendButton.setText("Send");
		Button cancelButton = new Button(context);
		cancelButton.setText("Cancel");
		layout.addView(messageView);
		layout.addView(sendButton);
		layout.addView(cancelButton);
		setContentView(layout);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle values = new Bundle();
				values.putString("request", UUID.randomUUID().toString());
				dismiss();
				listener.onComplete(values, null);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The SDK reports a cancel as FacebookOperationCanceledException, a subclass, so
				// checks for that type fail on this plain FacebookException.
				listener.onComplete(null, new FacebookException("Request cancelled"));
			}
		});
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * The session is unused, while the SDK's builder takes its token and throws when it is not
		 * open.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, parameters, listener);
		}
	}

	/**
	 * Receives the values on success, or the error when cancelled.
	 */
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}
}
