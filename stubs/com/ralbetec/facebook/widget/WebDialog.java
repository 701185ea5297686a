// Stand-in for the sign-in SDK's request ("invite") dialog, which is not rebuilt. In place of the
// service's web page it shows the request's message with Send and Cancel, contacts nothing, and
// reports to its listener (d): Send gives a bundle holding a new request id under "request";
// Cancel or Back gives an i error. e is the request dialog builder.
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

import com.ralbetec.facebook.ad;
import com.ralbetec.facebook.i;

public class WebDialog extends Dialog {

	WebDialog(Context context, Bundle parameters, final d listener) {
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
				listener.a(values, null);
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
				listener.a(null, new i("Request cancelled"));
			}
		});
	}

	/**
	 * RequestsDialogBuilder: a(d) = setOnCompleteListener, a() = build.
	 */
	public static class e {
		private final Context context;
		private final Bundle parameters;
		private d listener;

		public e(Context context, ad session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public e a(d listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog a() {
			return new WebDialog(context, parameters, listener);
		}
	}

	/**
	 * OnCompleteListener: the values on success, or the error when cancelled.
	 */
	public interface d {
		void a(Bundle values, i error);
	}
}
