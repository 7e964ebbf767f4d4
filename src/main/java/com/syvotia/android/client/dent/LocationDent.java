/*
 * Turns a location, and optionally an end location, into a dent whose content is a GPX 1.1 track,
 * and reads such a track back. toJson adds a date deet to the superclass JSON, and
 * createDentContent supplies getGpx as the content. parseGpx reverses getGpx by restoring
 * latitude, longitude and time of the first and last track point. Its result feeds the Gpx
 * constructor, so a parsed track can be posted again as a dent.
 */
package com.syvotia.android.client.dent;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Xml;

import com.syvotia.android.client.sync.LocationSyncer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * A stretch of locations as a GPX track of its start point and, once known, its end point. The id
 * is the start time in ms, so posting the same dent again replaces it on the server.
 */
public class LocationDent extends AbstractDentJsonFormatter {

  private static final String GPX_VERSION = "1.1";

  /**
   * The start and last track point of a GPX document, with its creator and version.
   */
  public static class Gpx {
    public Location start;
    public Location end;
    public String creator;
    public String version;
  }

  public Location location;
  public Location endLocation;
  private boolean savedLocation;
  private String creator;

  public LocationDent(Context c, String provider, Location location) {
    // The id is the fix time in ms as text, e.g. 1500000000123 gives "1500000000123", and the
    // creator written into the GPX is the package name.
    super(c, String.valueOf(location.getTime()), provider);
    this.location = location;
    this.creator = c.getPackageName();
  }

  public LocationDent(Context c, Gpx gpx) {
    // gpx.start must be set, since the delegated constructor reads its time; parseGpx returns null
    // rather than a Gpx without a start.
    this(c, LocationSyncer.class.getCanonicalName(), gpx.start);
    this.endLocation = gpx.end;
  }

  public void setEndLocation(Location endLocation) {
    this.endLocation = endLocation;
  }

  public boolean isSavedLocation() {
    return savedLocation;
  }

  public void setSavedLocation(boolean savedLocation) {
    this.savedLocation = savedLocation;
  }

  @Override
  public String getMimeType() {
    return "application/gpx+xml";
  }

  @Override
  protected Set<Mapping> getDeetMapping() {
    // Returns no mapping; the only deet this class adds is the date in toJson.
    return null;
  }

  /**
   * The cursor may be null. The start time is added as the "date" deet in seconds.
   */
  @Override
  public JSONObject toJson(Context c, Cursor cursor) throws JSONException {
    // The superclass JSON must hold a "deets" array, since getJSONArray throws a JSONException
    // when the key is missing.
    JSONObject dent = super.toJson(c, cursor);
    // Integer division drops the milliseconds, e.g. 1500000000123 ms becomes 1500000000 s.
    dent.getJSONArray("deets").put(new JSONObject()
        .put("deetType", "1")
        .put("key", "date")
        .put("value", location.getTime() / 1000));
    return dent;
  }

  @Override
  protected String createDentContent(Context c, Cursor cursor, JSONObject deetData) {
    // The content depends only on the locations; cursor and deetData play no part.
    return getGpx();
  }

  public String getGpx() {
    StringBuilder gpx = new StringBuilder();
    gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    gpx.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"" + GPX_VERSION + "\" creator=\"" + creator + "\">\n");
    gpx.append("<trk><trkseg>\n");
    appendTrackPoint(gpx, location);
    // The end point is written only after setEndLocation or the Gpx constructor set it; otherwise
    // the track has a single point.
    if (endLocation != null) {
      appendTrackPoint(gpx, endLocation);
    }
    gpx.append("</trkseg></trk>\n");
    gpx.append("</gpx>\n");
    return gpx.toString();
  }

  private static void appendTrackPoint(StringBuilder gpx, Location l) {
    // Doubles are concatenated with Double.toString, which Double.parseDouble in parseGpx reads
    // back to the same value.
    gpx.append("<trkpt lat=\"" + l.getLatitude() + "\" lon=\"" + l.getLongitude() + "\"><time>"
        + getTimeFormat().format(new Date(l.getTime())) + "</time></trkpt>\n");
  }

  private static SimpleDateFormat getTimeFormat() {
    // A new instance per call avoids sharing a SimpleDateFormat, which is not thread-safe. Because
    // the zone is UTC the literal 'Z' is correct, e.g. time 0 formats as 1970-01-01T00:00:00.000Z.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  /**
   * The first track point is the start and the last one, if there are several, the end. Returns
   * null when the text is no GPX or holds no track point.
   */
  public static Gpx parseGpx(String gpxStr) {
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(new StringReader(gpxStr));
      Gpx gpx = new Gpx();
      // Holds the latest trkpt, so the next time element sets that point's time.
      Location point = null;
      int event;
      while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
        if (event != XmlPullParser.START_TAG) {
          continue;
        }
        switch (parser.getName()) {
          case "gpx":
            gpx.version = parser.getAttributeValue(null, "version");
            gpx.creator = parser.getAttributeValue(null, "creator");
            break;
          case "trkpt":
            point = new Location(LocationSyncer.class.getCanonicalName());
            point.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
            point.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
            // The first trkpt becomes the start and each later one overwrites the end, so with
            // three points the end is the third.
            if (gpx.start == null) {
              gpx.start = point;
            } else {
              gpx.end = point;
            }
            break;
          case "time":
            // A time element seen before any trkpt, such as one in metadata, is ignored.
            if (point != null) {
              // parse needs exactly the millisecond format written by getGpx; a time without
              // milliseconds throws a ParseException, and the whole parse then returns null.
              point.setTime(getTimeFormat().parse(parser.nextText()).getTime());
            }
            break;
        }
      }
      // A document without any trkpt gives null.
      return gpx.start == null ? null : gpx;
    } catch (Exception e) {
      return null;
    }
  }
}
