package com.syvotia.android.client.dent.api19;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats a contact as a text/vcard dent, with one deet per email, phone, name or postal entity
 * row.
 */
public class ContactDent extends AbstractDentJsonFormatter {

  public ContactDent(Context c, String provider) {
    super(c, provider);
  }

  public ContactDent(Context c, String id, String provider) {
    super(c, id, provider);
  }
  
  private Cursor contactEntities;
  private Uri entityUri;
  
  
  @Override
  public String getMimeType() {
    return "text/vcard";
  }

  @Override
  protected Set<Mapping> getDeetMapping() {
    // There is no mapping set, because toJson is overridden and builds its deets directly.
    return null;
  }


  @Override
  public JSONObject toJson(Context c, Cursor entityCursor) throws JSONException {
    // Column 0 of entityCursor is taken as the contact id, so the caller's projection must put the
    // id first.
    long contactId = entityCursor.getLong(0);
    entityUri = Uri.withAppendedPath(
        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
        ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);
    // Kept in a field because addDeet(JSONArray, String) reads the current row from it.
    contactEntities = getContactEntityCursor(c, entityUri);
    JSONObject dent = new JSONObject()
        .put("contentType", getMimeType())
        .put("id", getCursorColumnValue(entityCursor, Contacts._ID))
        .put("originator", originator)
        .put("provider", provider.toString());
    JSONArray deets = new JSONArray();
    while (contactEntities.moveToNext()) {
      //only need to fetch the content dent once
      if (contactEntities.getPosition() == 0) {
        String content = getDentContentAsBase64(c, contactEntities);
        dent.put("content", content);
      }
      switch ((String)getCursorColumnValue(contactEntities, Data.MIMETYPE)) {
        case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
          addDeet(deets, "name");
          break;
        case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
          String phoneNo = (String) getCursorColumnValue(contactEntities, Data.DATA1);
          // Only phone numbers are normalized. Other deets carry the raw DATA1 value.
          addDeet(deets, "phone", normalizePhoneNo(phoneNo));
          break;
        case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
          addDeet(deets, "email");
          break;
        case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
          addDeet(deets, "location");
          break;
        case "contact_last_updated_timestamp":
          addDeet(deets, "date");
          break;
      }
    }
    contactEntities.close();
    dent.put("deets", deets);
    return dent;
  }
  
  
  
  private void addDeet(JSONArray deets, String type) throws JSONException {
    addDeet(deets, type, getCursorColumnValue(contactEntities, Data.DATA1));
  }
  
  private static void addDeet(JSONArray deets, String type, Object value) throws JSONException {
    // The value must be a String or JSONObject.NULL. JSON null and empty strings add no deet.
    if (!JSONObject.NULL.equals(value) && !((String) value).isEmpty()) {
      JSONObject deet = new JSONObject();
      deet.put("deetType", "1");
      deet.put("key", type);
      deet.put("value", value);
      deets.put(deet);
    }
  }

  private Cursor getContactEntityCursor(Context c, Uri entryUri) {
    return c.getContentResolver().query(entryUri, new String[] {
        Contacts.Entity.MIMETYPE,
        Contacts.Entity.DATA1,
        Contacts.Entity.LOOKUP_KEY },
        Contacts.Entity.MIMETYPE + "=?" + " OR " + Contacts.Entity.MIMETYPE + "=?" + " OR "
            + Contacts.Entity.MIMETYPE + "=?" + " OR " + Contacts.Entity.MIMETYPE + "=?",
        new String[] {
            CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE },
        null);
  }
  
  @Override
  protected String createDentContent(Context c, Cursor entityCursor, JSONObject deetData) {
    // The content is the contact's lookup key, read from the entity row passed in.
    return (String)getCursorColumnValue(entityCursor, Contacts.Entity.LOOKUP_KEY);
  }
}
