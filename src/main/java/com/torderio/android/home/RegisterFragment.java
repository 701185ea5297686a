/*
 * Shows a code-built registration dialog with email and display-name fields and Back and Complete
 * buttons. Complete validates the fields and shows a loading dialog. It then calls
 * requestManager.register with the username and password stored in the fragment arguments, and
 * with the two Volley listeners held as fields. On a transport error, or on a body that does not
 * report success, the listeners swap in a fresh LOGIN_WITH_TORDERIO dialog and show a toast. On
 * success, handleRegisterResponse stores the raw response to an encrypted file and fills and saves
 * sessionManager. It then posts Welcome and FinishTordeRioActivity events on the default EventBus.
 */
package com.torderio.android.home;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torderio.android.core.TordeRioEvent;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.FileUtils;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.ColoredToast;
import com.torderio.android.core.view.LoadingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Dialog that collects an email and display name to finish registering the username and password
 * passed to newInstance. It sends the register request and, depending on the result, either stores
 * the new session or returns to the TordeRio login screen.
 */
public class RegisterFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Creates a RegisterFragment for the given credentials.
     *
     * @param username  the username
     * @param password  the password
     * @return          RegisterFragment instance
     */
    public static RegisterFragment newInstance(final String username, final String password) {
        // The argument keys USERNAME and PASSWORD are read back in onClick when Complete is
        // pressed.
        RegisterFragment registerFragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString("USERNAME", username);
        args.putString("PASSWORD", password);
        registerFragment.setArguments(args);
        return registerFragment;
    }

    /**
     * Handles a successful register response.
     */
    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(final JSONObject response) {
            Logger.debug(getActivity(), "Register request success");

            // loadingDialog is created in onClick just before the request is sent, so it is set by
            // the time either listener runs.
            loadingDialog.hideLoading();

            // The dialog is dismissed before the body is parsed, so it closes for both outcomes of
            // handleRegisterResponse.
            dismiss();

            // The fragment under tag REGISTER_1, when present, is removed before the response body
            // is parsed. This happens whether the body later reports success or failure.
            Fragment loginFragment = getActivity().getSupportFragmentManager().findFragmentByTag("REGISTER_1");
            if (loginFragment != null) getActivity().getSupportFragmentManager().beginTransaction().remove(loginFragment).commit();

            handleRegisterResponse(response);

        }
    };

    /**
     * If an error occurs, return to the login page
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            Logger.debug(getActivity(), "Register request error");
            Logger.log("Request error: " + error.getMessage());

            loadingDialog.hideLoading();
            // Uses the same event name as a rejected response in handleRegisterResponse.
            requestManager.trackEvent("signup_error");

            dismiss();

            // Both the REGISTER_1 and LOGIN_WITH_TORDERIO fragments, when found, are removed in
            // the same transaction that later adds the new login dialog. show() commits it, so the
            // removals and the addition apply together.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment loginFragment = getActivity().getSupportFragmentManager().findFragmentByTag("REGISTER_1");
            if (loginFragment != null) transaction.remove(loginFragment);
            loginFragment = getActivity().getSupportFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
            if (loginFragment != null) transaction.remove(loginFragment);
            // Adding the transaction to the back stack lets a back press reverse the removals and
            // the new dialog as one step.
            transaction.addToBackStack(null);
            LoginWithTordeRioFragment loginWithTordeRioFragment = LoginWithTordeRioFragment.newInstance();

            // The new login fragment reuses the LOGIN_WITH_TORDERIO tag, so later lookups by that
            // tag find this instance.
            loginWithTordeRioFragment.show(transaction, "LOGIN_WITH_TORDERIO");

            // Show a toast to alert user
            ColoredToast toast = new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
            toast.show();
        }
    };

    /**
     * Passed as the first argument of requestManager.register, identifying requests made from this
     * dialog.
     */
    private static final String TAG = RegisterFragment.class.getSimpleName();

    /**
     * Shared by both fields and both buttons. TextView.setTextSize with a plain number uses
     * scaled-pixel units.
     */
    private static final int TEXT_SIZE_SP = 14;

    private EditText emailEdit;
    private EditText fullNameEdit;
    private Button backButton;
    private Button completeButton;

    /**
     * A new instance is created on each Complete press; it is null until the first submit.
     */
    private LoadingDialog loadingDialog;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested before any content is returned, because a window feature must be set before
        // the dialog's content is installed.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        int heightUnit = DeviceUtils.dpToPx(context, 48);
        int padding = DeviceUtils.dpToPx(context, 8);

        RelativeLayout contentView = new RelativeLayout(context);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        RelativeLayout layoutEditText = new RelativeLayout(context);
        ViewUtils.assignId(layoutEditText);
        LinearLayout.LayoutParams layoutEditTextParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutEditTextParam.setMargins(padding * 2, padding, padding * 2, 0);
        layoutEditText.setLayoutParams(layoutEditTextParam);

        // Divider
        View divider = new View(context);
        ViewUtils.assignId(divider);
        divider.setBackgroundColor(Color.parseColor("#8e8e93"));
        RelativeLayout.LayoutParams dividerParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
        // The fields are two heightUnit rows stacked in this wrap-content layout, so the vertical
        // centre falls at one heightUnit, on the seam between email and display name.
        dividerParam.addRule(RelativeLayout.CENTER_VERTICAL);
        divider.setLayoutParams(dividerParam);

        ImageView imageView = new ImageView(context);
        ViewUtils.assignId(imageView);
        ViewUtils.setImageAsset(imageView, daoManager, "circle_ralbetec.png");
        RelativeLayout.LayoutParams imageViewParam = new RelativeLayout.LayoutParams(heightUnit, heightUnit);
        imageViewParam.setMargins(padding / 2, 0, padding, 0);
        // Centred vertically and right-aligned, the icon spans both field rows, and each field is
        // laid out LEFT_OF it.
        imageViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
        imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageView.setLayoutParams(imageViewParam);

        emailEdit = new EditText(context);
        ViewUtils.assignId(emailEdit);
        ViewUtils.setBackgroundCompat(emailEdit, null);
        ViewUtils.setCompoundDrawableAsset(context, emailEdit, daoManager, "ic_sdk_email.png");
        emailEdit.setCompoundDrawablePadding(padding);
        emailEdit.setHint(daoManager.getStringByKey("email", language));
        emailEdit.setTextColor(Color.BLACK);
        emailEdit.setHintTextColor(Color.parseColor("#8e8e93"));
        emailEdit.setTextSize(TEXT_SIZE_SP);
        RelativeLayout.LayoutParams textEmileParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightUnit);
        textEmileParam.addRule(RelativeLayout.LEFT_OF, imageView.getId());
        emailEdit.setLayoutParams(textEmileParam);


        fullNameEdit = new EditText(context);
        ViewUtils.assignId(fullNameEdit);
        ViewUtils.setBackgroundCompat(fullNameEdit, null);
        ViewUtils.setCompoundDrawableAsset(context, fullNameEdit,daoManager, "ic_sdk_fullname.png" );
        fullNameEdit.setCompoundDrawablePadding(padding);
        fullNameEdit.setHint(daoManager.getStringByKey("display_name", language));
        fullNameEdit.setTextColor(Color.BLACK);
        fullNameEdit.setHintTextColor(Color.parseColor("#8e8e93"));
        fullNameEdit.setTextSize(TEXT_SIZE_SP);
        RelativeLayout.LayoutParams textFullnameParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightUnit);
        textFullnameParam.addRule(RelativeLayout.LEFT_OF, imageView.getId());
        // BELOW the email field makes the display-name field the second row; both use height
        // heightUnit.
        textFullnameParam.addRule(RelativeLayout.BELOW, emailEdit.getId());
        fullNameEdit.setLayoutParams(textFullnameParam);

        layoutEditText.addView(divider);
        layoutEditText.addView(imageView);
        layoutEditText.addView(emailEdit);
        layoutEditText.addView(fullNameEdit);

        View divider2 = new View(context);
        ViewUtils.assignId(divider2);
        divider2.setBackgroundColor(Color.parseColor("#8e8e93"));
        RelativeLayout.LayoutParams divider2Param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
        // divider2 sits under the field block and the button row sits under divider2, which stacks
        // the content view vertically.
        divider2Param.addRule(RelativeLayout.BELOW, layoutEditText.getId());
        divider2.setLayoutParams(divider2Param);

        LinearLayout layoutButton = new LinearLayout(context);
        ViewUtils.assignId(layoutButton);
        layoutButton.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams layoutButtonParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightUnit);
        layoutButtonParam.addRule(RelativeLayout.BELOW, divider2.getId());
        layoutButton.setLayoutParams(layoutButtonParam);

        backButton = new Button(context);
        ViewUtils.setBackgroundCompat(backButton, null);
        backButton.setText(daoManager.getStringByKey("back", language));
        backButton.setTextColor(Color.parseColor("#1D67F1"));
        backButton.setTextSize(TEXT_SIZE_SP);
        backButton.setGravity(Gravity.CENTER);
        // A width of 0 with weight 1f on both buttons splits the row width left after the 1dp
        // divider3 equally between Back and Complete.
        LinearLayout.LayoutParams layoutButtonBackParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        backButton.setLayoutParams(layoutButtonBackParam);
        backButton.setOnClickListener(this);

        View divider3 = new View(context);
        divider3.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.dpToPx(context, 1), ViewGroup.LayoutParams.MATCH_PARENT));
        divider3.setBackgroundColor(Color.parseColor("#8e8e93"));

        completeButton = new Button(context);
        ViewUtils.setBackgroundCompat(completeButton, null);
        completeButton.setText(daoManager.getStringByKey("complete", language));
        completeButton.setTextColor(Color.parseColor("#1D67F1"));
        completeButton.setTextSize(TEXT_SIZE_SP);
        completeButton.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutButtonComplete = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        completeButton.setLayoutParams(layoutButtonComplete);
        completeButton.setOnClickListener(this);


        layoutButton.addView(backButton);
        layoutButton.addView(divider3);
        layoutButton.addView(completeButton);

        contentView.addView(layoutEditText);
        contentView.addView(divider2);
        contentView.addView(layoutButton);


        return contentView;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            dismiss();
        } else if (v.equals(completeButton)) {
            String username = getArguments().getString("USERNAME");
            String password = getArguments().getString("PASSWORD");
            String email = emailEdit.getText().toString();
            String fullname = fullNameEdit.getText().toString();

            // An empty string means valid; any other value is the localized message shown in the
            // toast.
            String msg = getValidationError(email, fullname);
            if (TextUtils.isEmpty(msg)) {
                try {
                    // The loading dialog is shown before the request so that the listeners can
                    // hide it whatever the outcome.
                    loadingDialog = new LoadingDialog(context);
                    loadingDialog.showLoading();

                    requestManager.register(TAG, username, password, email, fullname, successListener, errorListener);
                    requestManager.trackEvent("signup");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            } else {
                ColoredToast toast = new ColoredToast(context, msg);
                toast.show();
            }
        }
    }


    /**
     * Email is checked before the display name, so with both empty only the email message is
     * returned. TextUtils.isEmpty checks only for null or length zero, so text made only of spaces
     * passes.
     */
    private String getValidationError(final String email, final String fullname) {
        String msg = "";
        if (TextUtils.isEmpty(email)) {
            msg = daoManager.getStringByKey("msg_email_empty", language);
        } else if (TextUtils.isEmpty(fullname)) {
            msg = daoManager.getStringByKey("msg_fullname_empty", language);
        }
        return msg;
    }

    private void handleRegisterResponse(final JSONObject resultRegister) {
        boolean status = JsonParser.getBoolean(resultRegister, "status");
        int errorCode = JsonParser.getInt(resultRegister, "errorCode");
        // Falls back to "Error" when the response has no error field; it is shown only in the
        // failure branch.
        String strError = JsonParser.getStringOr(resultRegister, "error", "Error");
        // Success needs both a true status and an errorCode of 0. For example, status true with
        // errorCode 3 takes the failure branch and shows the error text.
        if (status && errorCode == 0) {
            // The whole response JSON is written to the encrypted session file before any field is
            // extracted from it.
            AppUtils.writeEncryptedFile(context.getPackageName(), resultRegister.toString(), "session.tordeRio");
            requestManager.trackEvent("signup_success");
            JSONObject jsonData = JsonParser.getJsonObject(resultRegister, "data");

            // The "ralbetec" block is optional; the file is overwritten only when it is present.
            if (jsonData.has("ralbetec")) {
                JSONObject jsonRalbetec = JsonParser.getJsonObject(jsonData, "ralbetec");
                AppUtils.overwriteEncryptedFile(jsonRalbetec.toString(), FileUtils.RALBETEC_FILE);
            }

            JSONObject json =  JsonParser.getJsonObject(jsonData, "torderio");

            // Each torderio field defaults to an empty string when absent, so the setters below
            // always receive a non-null value from these calls.
            String accessToken = JsonParser.getStringOr(json, "access_token", "");
            String userId = JsonParser.getStringOr(json, "userId", "");
            String expiresIn = JsonParser.getStringOr(json, "expires_in", "");
            String fullname = JsonParser.getStringOr(json, "fullname", "");
            String avatar = JsonParser.getStringOr(json, "avatar", "");

            sessionManager.setAccessToken(accessToken);
            sessionManager.setUserId(userId);
            sessionManager.setExpiresIn(expiresIn);
            sessionManager.setFullname(fullname);
            sessionManager.setAvatar(avatar);

            JSONObject jsonSubscription = JsonParser.getJsonObject(json, "subscription");

            // save() runs after every setter, so the saved session holds all five fields and the
            // logged-in state.
            sessionManager.setLoggedOut(false);
            sessionManager.save();

            JsonParser.getStringOr(jsonSubscription, "host", "");
            JsonParser.getInt(jsonSubscription, "port");
            JsonParser.getStringOr(jsonSubscription, "encrypt", "");
            JsonParser.getStringOr(jsonSubscription, "clientId", "");
            JsonParser.getStringOr(jsonSubscription, "publicKey", "");

            // Welcome reads the fullname and avatar back from sessionManager after save(), so it
            // carries the values just stored. FinishTordeRioActivity is posted after it.
            EventBus.getDefault().post(new TordeRioEvent.Welcome(sessionManager.getFullname(), sessionManager.getAvatar()));
            EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());

        } else {
            // Rejected responses track the same signup_error event as transport errors in
            // errorListener.
            requestManager.trackEvent("signup_error");
            // Only LOGIN_WITH_TORDERIO is handled here; successListener has already handled
            // REGISTER_1 before this runs.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment loginFragment = getActivity().getSupportFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
            if (loginFragment != null) transaction.remove(loginFragment);
            transaction.addToBackStack(null);
            LoginWithTordeRioFragment loginWithTordeRioFragment = LoginWithTordeRioFragment.newInstance();
            loginWithTordeRioFragment.show(transaction, "LOGIN_WITH_TORDERIO");
            // The toast shows the server's error text, or the "Error" fallback read above.
            ColoredToast toast = new ColoredToast(context, strError);
            toast.show();
        }
    }

}
