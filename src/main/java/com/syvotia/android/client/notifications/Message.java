/*
 * Holds one server message as a map of strings, and keeps every message seen in this process in a
 * static map keyed by messageId. getMessagesInOrder fetches the list, merges it into that map
 * while keeping local read flags, and raises the storage flag for unread storage limit messages.
 * It then hands the listener all known messages sorted by id. showMessagesOrStorageDialog shows
 * the storage dialog or each unread foreground message, marking each shown message read.
 * showNotification builds a system notification whose intent carries the data back to the Intent
 * constructor.
 */
package com.syvotia.android.client.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ReportEvent;
import com.syvotia.android.client.premium.Storage;
import com.syvotia.android.client.ui.PQFActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * A message from the server, by push or from .../getmessages/<session>. Its data: messageId, type,
 * title and body for the system notification, titleForeground and bodyForeground for the app,
 * background ("false": no system notification) and read.
 */
public class Message {

    public enum Type { storagelimit, providerfailed, general }

    private static final String CHANNEL = "messages";

    /** Messages known to this run, by id */
    private static Map<Integer, Message> mMessages = new HashMap<>();

    private static boolean mShowStorage;

    private Map<String, String> mData;

    private boolean mRead;

    public Message(Map<String, String> data) {
        // The map is copied, so later changes to the caller's map do not reach the message.
        mData = new HashMap<>(data);
        // Only the exact string "true" marks the message read; a missing key, "TRUE" or "1" leave
        // it unread.
        mRead = "true".equals(mData.get("read"));
    }

    /** A message from the extras of a notification intent or broadcast */
    public Message(Intent intent) {
        mData = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // String.valueOf turns every extra into text, and a null extra into "null". This
                // reverses showNotification, which puts every value in as a string.
                mData.put(key, String.valueOf(extras.get(key)));
            }
        }
        mRead = "true".equals(mData.get("read"));
    }

    private static Message fromJson(JSONObject json) {
        Map<String, String> data = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString gives the text form of each value, so a numeric id of 12 becomes "12".
            data.put(key, json.optString(key));
        }
        return new Message(data);
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Type getMessageType() {
        try {
            // valueOf throws a NullPointerException for a missing type and an
            // IllegalArgumentException for an unknown one; both give general.
            return Type.valueOf(mData.get("type"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return Type.general;
        }
    }

    public int getRawMessageId() {
        try {
            // Integer.parseInt throws a NumberFormatException for a missing or non-numeric id,
            // giving 0. Such messages all share key 0 in mMessages, and the later one replaces the
            // earlier.
            return Integer.parseInt(mData.get("messageId"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getNotificationId() {
        // The notification id equals the message id, so showing the same message again replaces
        // its notification.
        return getRawMessageId();
    }

    public String getMessageTitleForeground() {
        return mData.get("titleForeground");
    }

    public boolean isRead() {
        return mRead;
    }

    /** Marks it read here and on the server */
    public void markAsRead() {
        // The guard makes each Message object report being read at most once.
        if (mRead) {
            return;
        }
        mRead = true;
        try {
            // The local flag is set before the report, so a JSON failure is only logged and the
            // message stays read here.
            ReportEvent.send("messageread", new JSONObject().put("messageId", getRawMessageId()));
        } catch (JSONException e) {
            Log.e("Message", "markAsRead", e);
        }
    }

    public boolean isMessageDisplayedInBackground(Context context) {
        // Only the exact value "false" keeps the message out of the system notifications; a
        // missing key shows it.
        return !"false".equals(mData.get("background"));
    }

    /** A system notification that opens the app with action "notification" and this data */
    public void showNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need a channel; it is created on the first call and reused after
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, PQFActivity.class);
        intent.setAction("notification");
        for (Map.Entry<String, String> entry : mData.entrySet()) {
            // Every data entry goes in as a string extra, so Message(Intent) rebuilds the same map
            // when the notification is opened.
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // The message id is the request code, so each message gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes the extras for the same id. FLAG_IMMUTABLE is set because
        // Android 12 and later require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL)
                .setContentTitle(mData.get("title"))
                .setContentText(mData.get("body"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.zynapp_logo);
        manager.notify(getNotificationId(), b.build());
    }

    public static void add(Message message) {
        // Keyed by message id, so a later message with the same id replaces the earlier one.
        mMessages.put(message.getRawMessageId(), message);
    }

    public static void markasReadAll(Type type) {
        for (Message message : mMessages.values()) {
            // Each unread message of the type sends its own read event to the server.
            if (message.getMessageType() == type) {
                message.markAsRead();
            }
        }
    }

    public static void setShowStorage(boolean show) {
        mShowStorage = show;
    }

    public static boolean shouldShowStorage() {
        return mShowStorage;
    }

    /** A token for this installation, made once and kept in the preferences */
    public static String getUniqueTokenForDevice(Context context) {
        // The token is created on the first call and stored; apply writes it in the background,
        // and later calls read the stored value.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("uniqueDeviceToken", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uniqueDeviceToken", token).apply();
        }
        return token;
    }

    static class GetMessagesRequest extends PendingJsonArrayRequest {
        GetMessagesRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener, new String[0]);
        }

        @Override
        public String getUri(String session) {
            // For session "abc" this gives <darcyUrl>/getmessages/abc; appendPath encodes each
            // segment.
            return Uri.parse(getDarcyUrl()).buildUpon().appendPath("getmessages").appendPath(session).build().toString();
        }
    }

    /** Fetches the messages; an unread storage limit message turns the storage dialog on */
    public static void getMessagesInOrder(final Response.Listener<Message[]> listener) {
        new GetMessagesRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    Message message = fromJson(response.optJSONObject(i));
                    Message known = mMessages.get(message.getRawMessageId());
                    // A message already read locally stays read even when the fetched copy says it
                    // is unread.
                    if (known != null && known.mRead) {
                        message.mRead = true;
                    }
                    add(message);
                    // Only an unread storage limit message sets the flag; read ones leave it as it
                    // was.
                    if (!message.mRead && message.getMessageType() == Type.storagelimit) {
                        setShowStorage(true);
                    }
                }
                // The listener gets every message known to this run, not only those in this
                // response.
                ArrayList<Message> messages = new ArrayList<>(mMessages.values());
                Collections.sort(messages, new Comparator<Message>() {
                    @Override
                    public int compare(Message lhs, Message rhs) {
                        // Sorts ascending by id, e.g. 3, 1, 2 becomes 1, 2, 3.
                        return lhs.getRawMessageId() - rhs.getRawMessageId();
                    }
                });
                // checkForMessages passes null, so the fetch then only updates the static state.
                if (listener != null) {
                    listener.onResponse(messages.toArray(new Message[0]));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the failure is only logged and the listener is not called.
                Log.e("Message", "getmessages error " + error);
            }
        }).addToQueue();
    }

    public static void checkForMessages(Context context) {
        // Only fetches; showMessagesOrStorageDialog later reads the merged messages and the
        // storage flag.
        getMessagesInOrder(null);
    }

    /** The storage dialog when due, else the unread messages that have text for the app */
    public static void showMessagesOrStorageDialog(Context context) {
        // The storage dialog takes precedence, and no messages are shown on this call.
        if (shouldShowStorage()) {
            Storage.showDialog(context);
            return;
        }
        for (Message message : mMessages.values()) {
            // Messages without titleForeground are skipped and stay unread.
            if (!message.mRead && message.getMessageTitleForeground() != null) {
                new AlertDialog.Builder(context)
                        .setTitle(message.getMessageTitleForeground())
                        .setMessage(message.mData.get("bodyForeground"))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                // The message is marked read as soon as its dialog is shown, not when it is
                // dismissed.
                message.markAsRead();
            }
        }
    }
}
