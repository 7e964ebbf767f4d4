/*
 * Wraps one feed dent's JSON object and exposes its fields through getters that read a key on
 * first use and keep the value in a field, so later calls skip the lookup. The JSON constructor
 * reads the content, image and provider URLs at once because those getters delete their keys from
 * the data, which also keeps them out of the dent hash. update copies the data-derived fields from
 * a freshly built entry but leaves this entry's cache, disk flag, refresh sequence and offset as
 * they were. getViewHolderType folds category and content types into a view type code, which the
 * telephone-number lookup reuses. Search-token edits change the data in place and clear the cached
 * hash.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Base64;

import com.android.volley.Response;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.MimeTypes;
import com.syvotia.android.client.PendingJsonObjectRequest;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DentEntry implements Comparable<DentEntry> {
  /**
   * Raw JSON for the dent; after construction it no longer holds the imageURL, contentURL and
   * providerTypeImageURL keys, whose values live only in their fields.
   */
  private JSONObject mData, mLocation;
  private String mCategory, mContentUrl, mImageUrl, mTitle, mProviderOriginUrl,
      mProviderOriginDigest, mProviderTypeName, mDigest;
  private Long mDentId;
  protected Long mSeconds;
  private Float mAspectRatio;
  private JSONArray mSearchTokens, mArtists, mSubCategories, mSubDents;
  private String mMimeType, mImageDigest;
  /**
   * Cached getDentHash value; null means it must be recomputed from mData, which the search-token
   * editors force.
   */
  private Integer mHashCode;
  private Boolean mOutbound;
  private String mContent, mContentType, mDentContentType, mPerceptualHash;
  private FeedCache mCache;
  private byte[] mImage;
  private int mRefreshSequence;
  private JSONObject mRemoteContent;
  /**
   * Position in the enumerated feed, set by DentEnumerator when it builds entries from a chunk
   * response.
   */
  private int mOffset;

  private boolean mCreatedFromDisk;
  
  DentEntry() {}

  DentEntry(JSONObject data) {
    mData = data;
    mDigest = DarcyUtils.optString(data, "digest");
    // Cache these values up front; the URL getters remove their keys from mData
    getUrl();
    getImageUrl();
    getProviderOriginUrl();
    // Seconds are loaded eagerly too because compareTo reads mSeconds directly rather than through
    // the getter.
    getSeconds();
  }
  
  FeedCache getCache() {
    return mCache;
  }
  /**
   * Attach a cache object to a DentEntry.
   * 
   * @param cache
   * @param createdFromDisk  Whether this entry was loaded from disk.
   */
  protected void setCache(FeedCache cache, boolean createdFromDisk) {
    mCache = cache;
    mCreatedFromDisk = createdFromDisk;
  }
  protected boolean isCreatedFromDisk() {
    return mCreatedFromDisk;
  }

  protected int getRefreshSequence() {
    return mRefreshSequence;
  }
  protected void setRefreshSequence(int mRefreshSequence) {
    this.mRefreshSequence = mRefreshSequence;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (obj == this)
      return true;
    
    // Entries are equal when their dent IDs match; getDentId returns a primitive long, so this
    // compares values.
    return getDentId() == ((DentEntry)obj).getDentId();
  }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits of the dent ID, so entries that are equal under equals share a
        // hash code.
        return (int)getDentId();
    }

  @Override
  public int compareTo(DentEntry another) {
    // Sort descending on date, resolve ties on dent ID
    if (mSeconds.equals(another.mSeconds))
      return (int)(another.getDentId() - getDentId());

    // Example: this entry at 100 seconds and another at 200 gives signum(100) = 1, so the newer
    // entry sorts first.
    return Long.signum(another.mSeconds - mSeconds);
  }

  /**
   * -1 means the view type has not been computed yet; update copies the fresh entry's value,
   * including -1.
   */
  private int mDentType = -1;
  public int getViewHolderType() {
    if (mDentType != -1) {
      return mDentType;
    }

    final String MIME_SMS = "application/x.sms", MIME_CALLLOG = "application/x.call-log";
    int contentType = -1;
    String contentMimeType = getContentType();
    String dentContentType = getDentContentType();
    if (getCategory().equals("contact")) {
      // Contacts are identified by category rather than mime type
      mDentType = 9;
      return mDentType;
    }
    else if (dentContentType != null && dentContentType.equals(MIME_SMS)) {
      mDentType = 10;
      return mDentType;
    }
    else if (dentContentType != null && dentContentType.equals(MIME_CALLLOG)) {
      mDentType = 11;
      return mDentType;
    }

    // Any type not listed, or none, leaves contentType at -1 and falls into the default branch.
    switch (contentMimeType == null ? "" : contentMimeType) {
      case "image/jpeg":
        contentType = 1;
        break;
      case "image/png":
        contentType = 2;
        break;
      case "image/gif":
        contentType = 3;
        break;
      case "application/x.listening.vnd.spotify.play-history-object":
        contentType = 0;
        break;
      case "application/gpx+xml":
        contentType = 4;
        break;
    }

    // Example: category note, no provider type name and content type text/plain leave contentType
    // at -1 and reach the system-dent case, giving 8.
    switch (contentType) {
      case 0:
        // Audio
        mDentType = 4;
        break;
      case 1:
      case 2:
      case 3:
        // Image
        mDentType = 1;
        break;
      case 4:
        // GPX
        mDentType = 5;
        break;
      default:
        if (isZynappSystemDent()) {
          mDentType = 8;
        } else if (dentContentType != null && dentContentType.equals("message/rfc822")) {
          mDentType = 3;
        } else {
          // Lots of things map to the generic type
          mDentType = 0;
        }
        break;
    }
    return mDentType;
  }

  /**
   * Update a DentEntry's data.
   * 
   * @param fresh
   *          A DentEntry constructed from freshly received data to
   *          update this one with.
   */
  public void update(DentEntry fresh) {
    // Fields are replaced even where fresh holds null, so anything fresh had not loaded is read
    // again from the new mData on the next getter call.
    mData = fresh.mData;
    mCategory = fresh.mCategory;
    mImageDigest = fresh.mImageDigest;
    mImageUrl = fresh.mImageUrl;
    mTitle = fresh.mTitle;
    mProviderOriginDigest = fresh.mProviderOriginDigest;
    mProviderOriginUrl = fresh.mProviderOriginUrl;
    mProviderTypeName = fresh.mProviderTypeName;
    mDentId = fresh.mDentId;
    mDigest = fresh.mDigest;
    mContentUrl = fresh.mContentUrl;
    mAspectRatio = fresh.mAspectRatio;
    mMimeType = fresh.mMimeType;
    mHashCode = fresh.mHashCode;
    mSeconds = fresh.mSeconds;
    mArtists = fresh.mArtists;
    mSearchTokens = fresh.mSearchTokens;
    mOutbound = fresh.mOutbound;
    mSubCategories = fresh.mSubCategories;
    mContent = fresh.mContent;
    mContentType = fresh.mContentType;
    mDentContentType = fresh.mDentContentType;
    mImage = fresh.mImage;
    mLocation = fresh.mLocation;
    mSubDents = fresh.mSubDents;
    mPerceptualHash = fresh.mPerceptualHash;
    mRemoteContent = fresh.mRemoteContent;
    mDentType = fresh.mDentType;
  }

  /**
   * Get a hash of the dent's raw data; it is reset when the search tokens change.
   */
  public int getDentHash() {
    if (mHashCode == null) {
      // The serialized data lacks the removed URL keys, so a change in those URLs alone does not
      // alter this hash.
      mHashCode = mData.toString().hashCode();
    }
    return mHashCode;
  }

  public String getCategory() {
    if (mCategory == null) {
      mCategory = DarcyUtils.optString(mData, "category");
    }
    return mCategory;
  }

  public String getImageDigest() {
    if (mImageDigest == null) {
      mImageDigest = DarcyUtils.optString(mData, "imageDigest");
    }
    return mImageDigest;
  }

  public String getImageUrl() {
    // A null result is not remembered, so a missing key is looked up, and removed, again on every
    // call.
    if (mImageUrl == null) {
      mImageUrl = DarcyUtils.optString(mData, "imageURL");
      mData.remove("imageURL");
    }
    return mImageUrl;
  }

  public String getDigest() {
    return mDigest;
  }

  public String getUrl() {
    if (mContentUrl == null) {
      mContentUrl = DarcyUtils.optString(mData, "contentURL");
      mData.remove("contentURL");
    }
    return mContentUrl;
  }

  public String getTitle() {
    if (mTitle == null) {
      mTitle = DarcyUtils.optString(mData, "title");
    }
    return mTitle;
  }

  String guessedMimeType() {
      if (getTitle() == null)
          return null;
      int lastDot = getTitle().lastIndexOf('.');
      if (lastDot == -1)
          return "*/*";
      String extension = getTitle().substring(lastDot + 1);
      return extension == null ? null : MimeTypes.lookupMimeType(extension);
  }

  public String getMimeTypeOrGuess() {
      // Only the generic binary type triggers guessing; a null guess, from a missing title or a
      // null lookup, falls back to the stored type.
      if (getMimeType().equals("application/octet-stream")) {
          if (guessedMimeType() != null)
              return guessedMimeType();
      }
      return getMimeType();
  }
  public String getMimeType() {
    if (mMimeType != null)
      return mMimeType;

    // actualContentType wins over dentContentType when both are present.
    if (DarcyUtils.optString(mData, "actualContentType") == null) {
      mMimeType = DarcyUtils.optString(mData, "dentContentType");
    } else {
      mMimeType = DarcyUtils.optString(mData, "actualContentType");
    }
    return mMimeType;
  }

  String getProviderOriginDigest() {
    if (mProviderOriginDigest == null) {
      mProviderOriginDigest = DarcyUtils.optString(mData, "providerTypeImageDigest");
    }
    return mProviderOriginDigest;
  }

  String getProviderOriginUrl() {
    if (mProviderOriginUrl == null) {
      mProviderOriginUrl = DarcyUtils.optString(mData, "providerTypeImageURL");
      mData.remove("providerTypeImageURL");
    }
    return mProviderOriginUrl;
  }

  String getProviderTypeName() {
    if (mProviderTypeName == null) {
      mProviderTypeName = DarcyUtils.optString(mData, "providerTypeName");
    }
    return mProviderTypeName;
  }

  public long getDentId() {
    if (mDentId == null) {
      // optLong yields 0 when the key is missing or not a number.
      mDentId = mData.optLong("dentId");
    }
    return mDentId;
  }

  public String getDentIdAsString() {
    return String.format("%d", getDentId());
  }

  public long getSeconds() {
    if (mSeconds == null) {
      mSeconds = mData.optLong("date");
    }
    return mSeconds;
  }

  public int getOffset() {
    return this.mOffset;
  }

  void setOffset(int offset) {
    mOffset = offset;
  }

  public float getAspectRatio() {
    if (mAspectRatio == null) {
      // Defaults to 1.0, a square, when the key is absent.
      mAspectRatio = (float) mData.optDouble("aspectRatio", 1.0);
    }
    return mAspectRatio;
  }

  long getId() {
    return getDentId();
  }

  public void getSpotifyData(final Response.Listener<JSONObject> listener) {
    // Other types get a null response at once, before any fetch.
    if (!getMimeType().equals("application/x.listening.vnd.spotify.play-history-object")) {
      listener.onResponse(null);
      return;
    }

    OS.i().getData(getDigest(), getUrl(), new Presley.Listener<OS.Data>() {
      @Override
      public void onResponse(OS.Data response, boolean immediate) {
        // Any failure turning the bytes into JSON, including a null response, is reported to the
        // listener as null.
        try {
          listener.onResponse(new JSONObject(new String(response.getBytes())));
        } catch (Exception e) {
          listener.onResponse(null);
        }
      }
    });
  }

  public JSONArray getArtists() {
    if (mArtists == null) {
      mArtists = mData.optJSONArray("artists");
    }
    return mArtists;
  }

  public JSONArray getSearchTokens() {
    if (mSearchTokens == null) {
      mSearchTokens = mData.optJSONArray("searchTokens");
    }
    return mSearchTokens;
  }

  /**
   * Remove a search token and return it. Return null if it was not present
   * 
   * @param name
   * @param value
   */
  public JSONObject removeSearchToken(String name, String value) {
    JSONObject ret = null;
    int i;
    // Scans from the end and stops at the last matching token; if none matches, the loop leaves i
    // at -1.
    for (i = getSearchTokens().length() - 1; i >= 0; i--) {
      ret = getSearchTokens().optJSONObject(i);
      if (ret.optString("name").equals(name) && ret.optString("value").equals(value)) {
        break;
      }
    }
    if (i >= 0) {
      // The array is read from mData, so removing from it changes the serialized data and the
      // cached hash is cleared.
      getSearchTokens().remove(i);
      mHashCode = null;
      return ret;
    }
    return null;
  }

  /**
   * Add a search token and return true. Return false on failure (including the
   * token already existing)
   * 
   * @param name
   * @param value
   * @param displayValue
   */
  public boolean addTag(String name, String value, String displayValue) {
    // Check existence
    for (int i = getSearchTokens().length() - 1; i >= 0; i--) {
      // Duplicates are judged on name and value only; a token with a different displayValue still
      // counts as present.
      JSONObject ret = getSearchTokens().optJSONObject(i);
      if (ret.optString("name").equals(name) && ret.optString("value").equals(value)) {
        return false;
      }
    }
    try {
      mHashCode = null;
      // Appending to the array taken from mData changes the serialized data, hence the hash reset
      // just above.
      getSearchTokens().put(
          new JSONObject().put("name", name).put("value", value)
              .put("displayValue", displayValue));
      return true;
    } catch (JSONException e) {
      return false;
    }
  }

  public boolean getOutbound() {
    if (mOutbound == null) {
      mOutbound = mData.optBoolean("outbound");
    }
    return mOutbound;
  }

  /**
   * Zynapp system dents do not correspond to any provider type and are
   * notes without a provider type name.
   */
  public boolean isZynappSystemDent() {
    return getProviderTypeName() == null && getCategory().equals("note");
  }

  public JSONArray getSubCategories() {
    if (mSubCategories == null) {
      mSubCategories = mData.optJSONArray("subCategories");
    }
    return mSubCategories;
  }

  public String getContent() {
    // The content key holds Base64 text; it is decoded and read as UTF-8 once, then reused.
    if (mContent == null && DarcyUtils.optString(mData, "content") != null) {
      mContent = new String(Base64.decode(DarcyUtils.optString(mData, "content"),
              Base64.DEFAULT), StandardCharsets.UTF_8);
    }
    return mContent;
  }

  private String validateTelephoneNumber(String s) {
        // Example: tel:+1 555 becomes +1 555; any letter makes the result null, while an empty
        // string passes and comes back empty.
        if (s.startsWith("tel:"))
            s = s.substring("tel:".length());
        final String validCharacters = "()+-. 0123456789";
        for (int i = 0; i < s.length(); i++)
            if (validCharacters.indexOf(s.charAt(i)) == -1)
                return null;
        return s;
    }

    List<String> getTelephoneNumbers() {
        List<String> result = new ArrayList<String>();
        switch (getViewHolderType()) {
            case 9:
                // Contact: check each line of the content
                getContent();
                if (mContent == null)
                    return null;
                for (String n : mContent.split("\n")) {
                    String valid = validateTelephoneNumber(n);
                    if (valid != null)
                        result.add(valid);
                }
                break;
            case 11:
            case 10: {
                String phoneNumber = getTitle();
                // SMS and call-log titles name one party after a To: or From: prefix; any other
                // title yields no number.
                if (phoneNumber.startsWith("To: ")) {
                    phoneNumber = validateTelephoneNumber(phoneNumber.substring("To: ".length()));
                    if (phoneNumber != null)
                        result.add(phoneNumber);
                }
                else if (phoneNumber.startsWith("From: ")) {
                    phoneNumber = validateTelephoneNumber(phoneNumber.substring("From: ".length()));
                    if (phoneNumber != null)
                        result.add(phoneNumber);
                }
                break;
            }
            default:
                return null;
        }
        // An empty result is reported as null rather than as an empty list.
        return result.size() > 0 ? result : null;
    }

  String getContentType() {
    if (mContentType == null)
      mContentType = DarcyUtils.optString(mData, "contentType");
    return mContentType;
  }

  String getDentContentType() {
    if (mDentContentType == null)
      mDentContentType = DarcyUtils.optString(mData, "dentContentType");
    return mDentContentType;
  }

  public byte[] getImage() {
    // Decoded from Base64 once and kept as raw bytes.
    if (mImage == null && DarcyUtils.optString(mData, "image") != null) {
      mImage = Base64.decode(DarcyUtils.optString(mData, "image"), Base64.DEFAULT);
    }
    return mImage;
  }

  public boolean isNullLocation() {
    // True both when the key is missing and when it holds JSON null.
    return mData.isNull("location");
  }

  public JSONObject getLocation() {
    if (mLocation == null) {
      mLocation = mData.optJSONObject("location");
    }
    return mLocation;
  }

  public JSONArray getSubDents() {
    if (mSubDents == null) {
      mSubDents = mData.optJSONArray("subdents");
    }
    return mSubDents;
  }

  public String getPerceptualHash() {
    if (mPerceptualHash == null) {
      mPerceptualHash = DarcyUtils.optString(mData, "perceptualHash");
    }
    return mPerceptualHash;
  }

  public JSONObject[] getInDentIdFilter() {
    try {
      // Example: category photo and title beach give the display name photo - beach; with no title
      // it is just the category.
      String displayName = getCategory() + (getTitle() == null ? "" : " - " + getTitle());
      JSONObject filter = new JSONObject();
      filter.put("operation", "inDentIds");
      JSONArray ids = new JSONArray();
      ids.put(getDentId());
      JSONArray subdents = getSubDents();
      // The dent's own ID comes first, followed by each sub-dent entry as stored.
      for (int i = 0; subdents != null && i < subdents.length(); i++)
        ids.put(subdents.get(i));
      filter.put("ids", ids);
      filter.put("displayName", displayName);
      return new JSONObject[] {
          filter
      };
    } catch (JSONException e) {
      // A JSON failure yields null rather than an empty array.
      return null;
    }
  }

  public void getRemoteContent(final Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener) {
    // Only a successful response is cached; calls made before it arrives each send their own
    // request.
    if (mRemoteContent != null) {
      listener.onResponse(mRemoteContent);
      return;
    }

    // The request is built from the dent ID with a /raw suffix; errors go straight to
    // errorListener and nothing is cached.
    new PendingJsonObjectRequest(new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        mRemoteContent = response;
        listener.onResponse(response);
      }
    }, errorListener,
        new String[] {
            "when", getDentIdAsString() + "/raw", "0", "1", "time"
        }).addToQueue();
  }
}
