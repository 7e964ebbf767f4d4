/*
 * Android account authenticator that supports only session tokens. Each token is fetched fresh by
 * signing in to the server with the MLD id stored in the account's user data. getAuthToken calls
 * refreshSessionToken, which sends the sign-in through SignInHandler and wraps the token with
 * authTokenSuccess. A 404 reply of "no such account" removes the app's account. The static
 * invalidateSession helpers drop a cached token so that the next request signs in again. Editing
 * properties, labels, credentials and feature checks throw UnsupportedOperationException.
 */
package com.syvotia.android.client.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.Zynapp;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class DarcyAuthenticator extends AbstractAccountAuthenticator {

    private Context mContext;
    /**
     * Token type accepted by getAuthToken, also used by ContentProviderSyncer when it requests
     * tokens.
     */
    public static final String SESSION_TOKEN = "session_token";
    public static final String USER_ACCOUNT = "userAccount";
    /**
     * User-data key under which the server account id is kept.
     */
    public static final String ACCOUNT_ID = "mldid";
    public static final String MLD_ACCOUNT_TYPE = "mldaccounttype";

    public DarcyAuthenticator(Context context) {
        super(context);
        this.mContext = context;
    }

    public static void invalidateSession(Context context, String sessionToken) {
        invalidateSession(AccountCommon.getAccountManager(context), sessionToken);
    }

    public static void invalidateSession(AccountManager am, String sessionToken) {
        // The account type is fixed here, so only tokens of that type are invalidated.
        am.invalidateAuthToken("com.syvotia.android.client.production", sessionToken);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
        Log.d("DarcyAuthenticator", "editProperties " + s);
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType, String[] strings, Bundle bundle) {
        Log.d("DarcyAuthenticator", "addAccount " + accountType + " " + authTokenType);
        return null;
    }

    // Simply returns null.
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) {
        Log.d("DarcyAuthenticator", "confirmCredentials " + account);
        return null;
    }

    // Get an auth token for the account.
    // Only session tokens are supported; they are fetched fresh from the server.
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) throws NetworkErrorException {
        Log.d("DarcyAuthenticator", "getAuthToken account " + account.name + " token type: " + authTokenType);

        // The comparison ignores case; any other token type gets a null bundle.
        if (!SESSION_TOKEN.equalsIgnoreCase(authTokenType)) {
            return null;
        }

        try {
            return refreshSessionToken(account);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            throw new NetworkErrorException(e);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    //Ask server for a new session token by signing in with the account's MLD ID
    public Bundle refreshSessionToken(Account account) throws JSONException, IOException {
        AccountManager accountManager = AccountCommon.getAccountManager(mContext);
        String accountId = accountManager.getUserData(account, ACCOUNT_ID);
        URL url = new URL(AccountCommon.getDarcyUrl(mContext) + "/signin/" + accountId + "/" + Zynapp.getClientName() + "/1.033.4p/103304");

        SignInHandler signInHandler = new SignInHandler(url, null);
        String userOK = signInHandler.getUserOk(0);
        int responseCode = signInHandler.getResponseCode();

        // Codes below 400 are parsed as a JSON array. For example, ["ok","abc"] yields token
        // "abc". Any other first element returns null without logging.
        if (responseCode < 400) {
            JSONArray signInJSON = new JSONArray(userOK);

            if ("ok".equals(signInJSON.get(0))) {
                String sessionToken = signInJSON.getString(1);
                Log.d("ONBO", "got new token");
                return authTokenSuccess(account, sessionToken);
            }
        } else {
            String err = "signin failed " + responseCode + " " + userOK;
            Log.e("DarcyAuthenticator", err);

            // no such account -> remove it from the account manager
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && "no such account".equals(userOK)) {
                // The removed account is the one AccountCommon.getAccount returns, not necessarily
                // the account argument.
                AccountCommon.removeAccount(mContext, AccountCommon.getAccount(mContext), null, null, false);
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.i("DarcyAuthenticator", "backend not deployed");
            } else {
                Log.e("DarcyAuthenticator", "backend error");
            }

        }
        return null;
    }

    /**
     * Builds the bundle AccountManager expects from a successful getAuthToken, holding the account
     * name, account type and token.
     */
    public Bundle authTokenSuccess(Account account, String authToken) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        Log.d("DarcyAuthenticator", "authTokenSuccess");
        return result;
    }

    // Get the auth token label
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    // Not used in our app
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) {
        throw new UnsupportedOperationException();
    }
}
