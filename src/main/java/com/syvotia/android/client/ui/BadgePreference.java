/*
 * Shows or hides a badge view from boolean shared preferences and the wifi state. init stores the
 * id, evaluates the badge once, subscribes to PermissionDetector for preference changes and
 * registers a network callback. A static id-to-badge map lets a newer badge with the same id
 * unregister the older one's callback. Preference changes call handleBadge directly, while network
 * events post it to the activity's UI thread.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.AttributeSet;

import com.syvotia.android.client.DarcyUtils;

import java.util.HashMap;
import java.util.Map;

public class BadgePreference extends Badge implements PermissionDetector.PreferenceListener {
  /**
   * Shared by all instances and keyed by id; holds the badge whose network callback was last
   * registered for that id.
   */
  static HashMap<String, BadgePreference> mPreferenceBadges = new HashMap<>();
  /**
   * Maps each preference key to its target value; handleBadge reads keys as booleans defaulting to
   * false, so a non-Boolean target never matches.
   */
  Map<String, Object> mPreferences = new HashMap<>();
  String mId;
  BadgePreference.PreferenceMode mMode = PreferenceMode.NEED_ALL;

  ConnectivityManager.NetworkCallback networkCallback;

  public BadgePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(String id) {
    mId = id;
    handleBadge(ZynappActivity.getPrefs());
    PermissionDetector.getInstance(getContext()).addListener(mId, this);

    // Only one badge per id listens for network changes at a time
    if (mPreferenceBadges.containsKey(mId)) {
      mPreferenceBadges.get(mId).unregisterWifi();
    }
    registerWifi();
    mPreferenceBadges.put(mId, this);
  }

  /**
   * Preferences are added before init(id) because init evaluates the badge at once.
   */
  public void init(String id, String[] preferences) {
    for (String pref : preferences) {
      addPreference(pref, true);
    }
    init(id);
  }

  public void addPreference(String pref, Object target) {
    mPreferences.put(pref, target);
  }

  public void setMode(PreferenceMode mode) {
    mMode = mode;
  }

  public void registerWifi() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    // Below LOLLIPOP no callback is created and networkCallback stays null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null) {
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          super.onAvailable(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
          super.onCapabilitiesChanged(network, networkCapabilities);
          handleBadgeOnUiThread();
        }

        @Override
        public void onLost(Network network) {
          super.onLost(network);
          // Losing wifi with no other network brings no capabilities change.
          handleBadgeOnUiThread();
        }
      };
      // From N the default network is tracked; before that only networks with wifi transport.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
      } else {
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), networkCallback);
      }
    }
  }

  public void unregisterWifi() {

    ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        // The IllegalArgumentException, thrown when the callback is not registered, is swallowed
        // so repeated unregistering does nothing.
        connectivityManager.unregisterNetworkCallback(networkCallback);
      } catch (IllegalArgumentException ignored) {
      }
    }
  }

  public void hideOrHandle(boolean visible) {
    if (visible) {
      handleBadge(ZynappActivity.getPrefs());
    } else {
      hide();
    }
  }

  public void show() {
    setVisibility(VISIBLE);
  }

  public void hide() {
    setVisibility(GONE);
  }

  public void handleBadge(SharedPreferences prefs) {
    boolean needToShow;
    switch (mMode) {
      case NEED_ALL:
        needToShow = true;
        break;
      case NEED_NONE:
        needToShow = true;
        break;
      case NEED_ONE:
        needToShow = false;
        break;
      default:
        needToShow = true;
    }

    // With an empty map the start value stands: NEED_ALL and NEED_NONE keep true, so the badge
    // hides; NEED_ONE keeps false, so it shows when wifi is off.
    for (Map.Entry<String, Object> entry : mPreferences.entrySet()) {
      String key = entry.getKey();
      Object pref = prefs.getBoolean(key, false);
      Object val = entry.getValue();
      switch (mMode) {
        case NEED_ALL:
          // Example: NEED_ALL with targets a=true and b=true, stored a=true and b=false, gives
          // true, then true, then false, so the badge shows if wifi is off. These folds give the
          // same result in any map order.
          needToShow = needToShow && pref.equals(val);
          break;
        case NEED_ONE:
          needToShow = needToShow || pref.equals(val);
          break;
        case NEED_NONE:
          needToShow = needToShow && !pref.equals(val);
          break;
        default:
          needToShow = false;
          break;
      }
    }
    // The badge is visible only when wifi is off and the fold result is false; every other case
    // hides it.
    if (!DarcyUtils.wifiConnected(getContext()) && !needToShow) {
      show();
    } else {
      hide();
    }
  }

  public void handleBadgeOnUiThread() {
    // Network callbacks may arrive off the UI thread, so the view update is posted to the
    // activity's UI thread.
    ZynappActivity.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        handleBadge(ZynappActivity.getPrefs());
      }
    });
  }

  @Override
  public void onPreferenceChanged(SharedPreferences prefs, String key) {
    handleBadge(prefs);
  }

  public enum PreferenceMode {
    NEED_ALL, NEED_ONE, NEED_NONE
  }
}
