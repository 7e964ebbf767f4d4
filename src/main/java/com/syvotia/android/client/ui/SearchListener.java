package com.syvotia.android.client.ui;

import org.json.JSONObject;

import java.util.Collection;

public interface SearchListener {
    void onExecuteSearch(Collection<JSONObject> searchTokens);

    void onSearchFinished(Collection<JSONObject> searchTokens);
}
