package com.syvotia.android.client.ui.account;

import com.syvotia.android.client.AbstractSimpleHttpWorker;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account requests made before any session exists, posted as JSON to <server>/<verb>:
 * createaccount and login send {mail, password, deviceUuid} and answer the device's
 * {deviceUuid, mixpanelId}; resetpassword sends {mail}.
 */
public class AccountRequest extends AbstractSimpleHttpWorker {
    public static final String CREATE = "createaccount";
    public static final String LOGIN = "login";
    public static final String RESET_PASSWORD = "resetpassword";

    private final JSONObject mBody = new JSONObject();

    public AccountRequest(String server, String verb, String mail, String password, String deviceUuid, HttpCallback callback) {
        super(server + "/" + verb, callback);
        try {
            mBody.put("mail", mail);
            if (password != null)
                mBody.put("password", password);
            if (deviceUuid != null)
                mBody.put("deviceUuid", deviceUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            url = new URL(path);
            return simplePost(mBody.toString());
        } catch (IOException e) {
            exception = e;
            return null;
        }
    }
}
