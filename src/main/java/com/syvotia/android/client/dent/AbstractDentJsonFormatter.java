/*
 * Subclasses supply the mime type, the deet mappings and the content builder; toJson drives them
 * for one cursor row. Each mapping receives the typed value of its column from
 * getCursorColumnValue. Its non-null result becomes both a deet and an entry in deetData, which
 * createDentContent can draw on. Originator and provider UUID are fixed at construction, with the
 * provider looked up by the creating syncer's class name.
 */
package com.syvotia.android.client.dent;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;

import com.syvotia.android.client.foregroundprovider.Uploader;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.sync.ContactSyncer;
import com.syvotia.android.client.sync.LocationSyncer;
import com.syvotia.android.client.sync.api19.CalendarSyncerFactoryImpl;
import com.syvotia.android.client.sync.api19.CallLogSyncer;
import com.syvotia.android.client.sync.api19.ImageSyncer;
import com.syvotia.android.client.sync.api19.SmsSyncer;
import com.syvotia.android.client.ui.apps.ProviderAdapter;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one content provider row into a dent:
 * {contentType, id, originator, provider, content (Base64 of the UTF-8 content), deets[]}.
 * Each deet mapping turns one column of the row into a deet {deetType, key, value}.
 */
public abstract class AbstractDentJsonFormatter {

  /**
   * Provider type UUID of each provider name, the canonical class name of the syncer that
   * creates the formatter.
   */
  private static final HashMap<String, String> PROVIDER_TYPES = new HashMap<String, String>();

  static {
    // ImageSyncer and Uploader share the photos UUID, so their dents carry the same provider.
    PROVIDER_TYPES.put(SmsSyncer.class.getCanonicalName(), ProviderAdapter.UUID_ANDROID_SMS);
    PROVIDER_TYPES.put(CallLogSyncer.class.getCanonicalName(), ProviderAdapter.UUID_ANDROID_CALLS);
    PROVIDER_TYPES.put(CalendarSyncerFactoryImpl.CalendarSyncer.class.getCanonicalName(), ProviderAdapter.UUID_ANDROID_CALENDAR);
    PROVIDER_TYPES.put(ImageSyncer.class.getCanonicalName(), ProviderAdapter.UUID_ANDROID_PHOTOS);
    PROVIDER_TYPES.put(Uploader.class.getCanonicalName(), ProviderAdapter.UUID_ANDROID_PHOTOS);
    PROVIDER_TYPES.put(ContactSyncer.class.getCanonicalName(), ProviderAdapter.UUID_ANDROID_CONTACTS);
    PROVIDER_TYPES.put(LocationSyncer.class.getCanonicalName(), ProviderAdapter.UUID_ANDROID_LOCATIONS);
  }

  /**
   * Maps one column of the row to one deet. A null value adds no deet.
   */
  public interface Mapping {
    /**
     * fromValue is the column value as getCursorColumnValue returns it; the cursor allows reading
     * other columns of the same row.
     */
    Object mapValue(Object fromValue, Cursor cursor);

    String getType();

    String getKey();

    /**
     * A column missing from the projection gives a null fromValue.
     */
    String getColumnName();
  }

  protected String id;
  protected String originator;
  protected UUID provider;

  public AbstractDentJsonFormatter(Context c, String provider) {
    this(c, null, provider);
  }

  public AbstractDentJsonFormatter(Context c, String id, String provider) {
    this.id = id;
    // Computed once per formatter, so every row it formats shares it.
    this.originator = Message.getUniqueTokenForDevice(c);
    // provider must be a name in PROVIDER_TYPES; otherwise get returns null and UUID.fromString
    // throws.
    this.provider = UUID.fromString(PROVIDER_TYPES.get(provider));
  }

  public abstract String getMimeType();

  /**
   * Deets follow the set's iteration order; a null set gives no deets.
   */
  protected abstract Set<Mapping> getDeetMapping();

  protected abstract String createDentContent(Context c, Cursor cursor, JSONObject deetData);

  public String getOriginator() {
    return originator;
  }

  public String getProvider() {
    return provider.toString();
  }

  public String getId() {
    return id;
  }

  /**
   * The id is the one given at construction, else the row's _id. deetData holds the mapped
   * values by key and is handed to createDentContent.
   */
  public JSONObject toJson(Context c, Cursor cursor) throws JSONException {
    JSONObject deetData = new JSONObject();
    JSONArray deets = new JSONArray();
    Set<Mapping> mappings = getDeetMapping();
    if (mappings != null) {
      for (Mapping mapping : mappings) {
        Object value = mapping.mapValue(getCursorColumnValue(cursor, mapping.getColumnName()), cursor);
        if (value != null) {
          // Two mappings with one key both add a deet, while deetData keeps the later value.
          deetData.put(mapping.getKey(), value);
          deets.put(new JSONObject()
              .put("deetType", mapping.getType())
              .put("key", mapping.getKey())
              .put("value", value));
        }
      }
    }
    return new JSONObject()
        .put("contentType", getMimeType())
        .put("id", id != null ? id : getCursorColumnValue(cursor, BaseColumns._ID))
        .put("originator", originator)
        .put("provider", getProvider())
        .put("content", toBase64(createDentContent(c, cursor, deetData)))
        .put("deets", deets);
  }

  protected String getDentContentAsBase64(Context c, Cursor cursor) {
    // createDentContent gets an empty deetData here, so it sees no mapped values.
    return toBase64(createDentContent(c, cursor, new JSONObject()));
  }

  private static String toBase64(String content) {
    // NO_WRAP gives one line without line breaks; e.g. "hi" becomes "aGk=".
    return content == null ? null : Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  /**
   * Java null for SQL NULL or a column outside the projection, Long for INTEGER, Double for
   * FLOAT, byte[] for BLOB and String for TEXT.
   */
  protected Object getCursorColumnValue(Cursor cursor, String columnName) {
    // getColumnIndex returns -1 for a name outside the projection.
    int index = cursor.getColumnIndex(columnName);
    if (index < 0) {
      return null;
    }
    // Chosen by the type stored in this row, so an integer column yields a Long that mappings can
    // cast.
    switch (cursor.getType(index)) {
      case Cursor.FIELD_TYPE_NULL:
        return null;
      case Cursor.FIELD_TYPE_INTEGER:
        return cursor.getLong(index);
      case Cursor.FIELD_TYPE_FLOAT:
        return cursor.getDouble(index);
      case Cursor.FIELD_TYPE_BLOB:
        return cursor.getBlob(index);
      default:
        return cursor.getString(index);
    }
  }

  /**
   * Keeps the digits and a leading '+', e.g. "+1 (555) 010-999" gives "+1555010999". A null
   * number gives "".
   */
  protected String normalizePhoneNo(String phoneNo) {
    // Keypad letters are turned into digits first.
    return PhoneNumberUtils.normalizeNumber(phoneNo);
  }

  /**
   * A mapping that passes the column value through unchanged.
   */
  protected Mapping createDefaultMapping(final String key, final String columnName, final String type) {
    return new Mapping() {
      @Override
      public Object mapValue(Object fromValue, Cursor cursor) {
        // Any of the types from getCursorColumnValue passes through unchanged, byte[] included.
        return fromValue;
      }

      @Override
      public String getType() {
        return type;
      }

      @Override
      public String getKey() {
        return key;
      }

      @Override
      public String getColumnName() {
        return columnName;
      }
    };
  }

  /**
   * The "date" deet in seconds, from a column in milliseconds.
   */
  protected Mapping createDateMapping(final String columnName) {
    return new Mapping() {
      @Override
      public Object mapValue(Object fromValue, Cursor cursor) {
        // Integer division truncates, e.g. 12345 ms gives 12. The column must be INTEGER, since
        // any other value type fails the Long cast.
        return fromValue == null ? null : (Long) fromValue / 1000;
      }

      @Override
      public String getType() {
        // Date and phone deets both use type "1".
        return "1";
      }

      @Override
      public String getKey() {
        // A fixed key, so two date mappings in one set collide in deetData.
        return "date";
      }

      @Override
      public String getColumnName() {
        return columnName;
      }
    };
  }

  /**
   * The "phone" deet, the column's number normalized.
   */
  protected Mapping createPhoneMapping(final String columnName) {
    return new Mapping() {
      @Override
      public Object mapValue(Object fromValue, Cursor cursor) {
        // The column must be TEXT; an INTEGER column arrives as Long and fails the String cast.
        return fromValue == null ? null : normalizePhoneNo((String) fromValue);
      }

      @Override
      public String getType() {
        return "1";
      }

      @Override
      public String getKey() {
        // A fixed key, shared by every phone mapping.
        return "phone";
      }

      @Override
      public String getColumnName() {
        return columnName;
      }
    };
  }
}
