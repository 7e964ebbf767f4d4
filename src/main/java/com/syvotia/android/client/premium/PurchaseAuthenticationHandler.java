/*
 * Posts a store purchase receipt to the server's credentials endpoint and refreshes the
 * free-or-premium state when the reply body is "ok" or "OK". The constructor collects the user id
 * from preferences, the package name, the SKU, a credential type and the receipt into
 * mCredentials. doInBackground sends these as JSON, and onPostExecute checks the result. The
 * HttpCallback methods here are empty, so all handling of the reply happens in onPostExecute.
 */
package com.syvotia.android.client.premium;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseAuthenticationHandler extends AbstractSimpleHttpWorker implements AbstractSimpleHttpWorker.HttpCallback {
    private Map<String, Object> mCredentials = new HashMap<String, Object>();

    public PurchaseAuthenticationHandler(String receipt, String sku) {
        super(AccountCommon.getDarcyUrl() + "/credentials", null);

        // The callback is set after the super call, because this cannot be passed as an argument
        // inside the super call.
        callback = this;

        // Falls back to an empty user id when no user_id preference is stored.
        putCredential("uuid", ZynappActivity.getPrefs().getString("user_id", ""));
        putCredential("package_name", PQFActivity.getInstance().getApplicationContext().getPackageName());
        putCredential("product_id", sku);
        putCredential("credential_type", 14);
        putCredential("receipt_token", receipt);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            url = new URL(path);
            return simplePost(new JSONObject(mCredentials).toString());
        }
        catch (IOException e) {
            exception = e;
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int resCode) {

    }

    @Override
    public void onIOException(IOException e) {

    }

    void putCredential(String key, Object value) {
        mCredentials.put(key, value);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null result from an I/O failure matches neither string, so no refresh happens.
        if ("ok".equals(result) || "OK".equals(result)) {
            PQFActivity.checkFreeOrPremium();
        }

    }
}
