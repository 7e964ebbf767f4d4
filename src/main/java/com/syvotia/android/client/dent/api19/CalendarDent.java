package com.syvotia.android.client.dent.api19;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.text.format.Time;

import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.parameter.ParticipationLevel;
import biweekly.parameter.ParticipationStatus;
import biweekly.parameter.Role;
import biweekly.property.Attendee;
import biweekly.property.Organizer;
import biweekly.property.Transparency;
import biweekly.util.Duration;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats a calendar event row as a dent. Its content is the event written as iCalendar JSON, and
 * each attendee email is added as an extra deet.
 */
public class CalendarDent extends AbstractDentJsonFormatter {

  private String parentCalendarOwner;

  public CalendarDent(Context c, String parentCalendarOwner, String provider) {
    super(c, provider);
    this.parentCalendarOwner = parentCalendarOwner;
  }

  @Override
  public String getMimeType() {
    return "application/calendar+json";
  }
  
  @Override
  public JSONObject toJson(Context c, Cursor entityCursor) throws JSONException {
    // Attendee deets are appended after the base formatter has built the dent, so its "deets"
    // array must already exist by then.
    return addAttendeeDeets(c, super.toJson(c, entityCursor), entityCursor);
  }

  /**
   * Adds one "attendee" deet per attendee row of the event, ordered by attendee name. The value is
   * the attendee email and may be null. The dent must already hold a "deets" array.
   */
  private JSONObject addAttendeeDeets(Context c, JSONObject dent, Cursor calendarCursor) throws JSONException {
    Cursor attendeeCursor = null;
    try {
      attendeeCursor = c.getContentResolver().query(Attendees.CONTENT_URI,
                                                    new String[] { Attendees.ATTENDEE_ID_NAMESPACE,
                                                                   Attendees.ATTENDEE_IDENTITY, 
                                                                   Attendees.ATTENDEE_NAME, 
                                                                   Attendees.ATTENDEE_EMAIL},
                                                    "event_id=?",
                                                    new String[] {
                                                        getCursorColumnValue(calendarCursor, Events._ID).toString() },
                                                    Attendees.ATTENDEE_NAME);

      while (attendeeCursor.moveToNext()) {
        JSONObject deet = new JSONObject();
        deet.put("key", "attendee");
        deet.put("deetType", "1");
        deet.put("value", getCursorColumnValue(attendeeCursor, Attendees.ATTENDEE_EMAIL));
        dent.getJSONArray("deets").put(deet);
      }

    } finally {
      // Runs even when a lookup or put throws. The null check covers a query that threw before the
      // assignment.
      if (attendeeCursor != null) {
        attendeeCursor.close();
      }
    }
    return dent;
  }

  @Override
  protected String createDentContent(Context c, Cursor entityCursor, JSONObject deetData) {
    ICalendar ical = new ICalendar();
    VEvent event = new VEvent();
    ical.addEvent(event);

    // attendee(s)
    Cursor attendeesCursor = c.getContentResolver().query(Attendees.CONTENT_URI,
                                                          new String[] { Attendees.ATTENDEE_ID_NAMESPACE,
                                                                         Attendees.ATTENDEE_IDENTITY,
                                                                         Attendees.ATTENDEE_NAME,
                                                                         Attendees.ATTENDEE_EMAIL,
                                                                         Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_RELATIONSHIP },
                                                          "event_id= ?",
                                                          new String [] { getCursorColumnValue(entityCursor, Events._ID).toString() },                                                                    Attendees.ATTENDEE_NAME);
    try {
      while (attendeesCursor.moveToNext()) {
        Attendee attendee = new Attendee((String) getCursorColumnValue (attendeesCursor, Attendees.ATTENDEE_NAME),(String) getCursorColumnValue (attendeesCursor, Attendees.ATTENDEE_EMAIL));

        ParticipationLevel participationLevel = null;
        // Type, status and role are set on the attendee only when the value is non-null and
        // matches one of the listed constants. Any other value leaves that property unset.
        Object attendeeType = getCursorColumnValue(attendeesCursor, Attendees.ATTENDEE_TYPE);
        if (attendeeType != null) {
          switch (((Long) attendeeType).intValue()) {
            case Attendees.TYPE_OPTIONAL:
              participationLevel = ParticipationLevel.OPTIONAL;
              break;
            case Attendees.TYPE_REQUIRED:
              participationLevel = ParticipationLevel.REQUIRED;
              break;
          }
        }
        if (participationLevel != null) {
          attendee.setParticipationLevel(participationLevel);
        }

        ParticipationStatus participationStatus = null;
        Object attendeeStatus = getCursorColumnValue(attendeesCursor,Attendees.ATTENDEE_STATUS);
        if (attendeeStatus != null) {
          switch (((Long) attendeeStatus).intValue()) {
            case Attendees.ATTENDEE_STATUS_ACCEPTED:
              participationStatus = ParticipationStatus.ACCEPTED;
              break;
            case Attendees.ATTENDEE_STATUS_DECLINED:
              participationStatus = ParticipationStatus.DECLINED;
              break;
            // An invited attendee who has not answered is written as SENT.
            case Attendees.ATTENDEE_STATUS_INVITED:
              participationStatus = ParticipationStatus.SENT;
              break;
            case Attendees.ATTENDEE_STATUS_TENTATIVE:
              participationStatus = ParticipationStatus.TENTATIVE;
              break;
          }
        }
        if (participationStatus != null) {
          attendee.setParticipationStatus(participationStatus);
        }

        Role role = null;
        Object attendeeRelationship = getCursorColumnValue(attendeesCursor, Attendees.ATTENDEE_RELATIONSHIP);
        if (attendeeRelationship != null
            && Attendees.RELATIONSHIP_ORGANIZER == ((Long) attendeeRelationship)) {
          role = Role.ORGANIZER;
        }
        if (role != null) {
          attendee.setRole(role);
        }

        event.addAttendee(attendee);
      }
    } finally {
      attendeesCursor.close();
    }

    // start date/time
    event.setDateStart(new Date((Long) getCursorColumnValue(entityCursor,
                                                            Events.DTSTART)));
    // duration
    Object durObj = getCursorColumnValue(entityCursor, Events.DURATION);
    // A DURATION string takes precedence over DTEND, and DTEND is used only when there is no
    // duration. Duration.parse expects an iCalendar duration such as "PT1H".
    if (durObj != null) {
      event.setDuration(Duration.parse((String) durObj));
    } else {
      // end date/time
      Object dtendObj = getCursorColumnValue(entityCursor, Events.DTEND);
      if (dtendObj != null) {
        event.setDateEnd(new Date((Long) dtendObj));
      }
    }

    // description
    event.setDescription((String) getCursorColumnValue(entityCursor,
                                                       Events.DESCRIPTION));

    // event location
    event.setLocation((String) getCursorColumnValue(entityCursor,
                                                    Events.EVENT_LOCATION));

    // organizer
    event.setOrganizer(new Organizer(null, (String) getCursorColumnValue (entityCursor, Events.ORGANIZER)));

    // title
    event.setSummary((String) getCursorColumnValue(entityCursor, Events.TITLE));

    // transparency (AVAILABILITY)
    Object availabilityObj = getCursorColumnValue(entityCursor,
                                                  Events.AVAILABILITY);
    if (availabilityObj != null) {
      // Only AVAILABILITY_FREE becomes "transparent". Every other availability value is written as
      // "opaque".
      event.setTransparency(new Transparency(Events.AVAILABILITY_FREE == (Long) availabilityObj ? "transparent"
              : "opaque"));
    }

    // The UID uses getEventID, the same value as the "id" deet, so both always agree.
    event.setUid(getEventID (entityCursor));

    return ical.writeJson();
  }

  /**
   * Integer division truncates toward zero, e.g. 90500 ms gives 90 s.
   */
  private long formatMillisToSeconds(long ms) {
    return ms / 1000;
  }
  
  @Override
  protected Set<Mapping> getDeetMapping() {
    // Each mapping names a source column, a deet key and type "1". mapValue turns the column value
    // into the deet value.
    Set<Mapping> deetMappings = new HashSet<Mapping>();
    deetMappings.add(createDefaultMapping("location", Events.EVENT_LOCATION, "1"));
    deetMappings.add(createDefaultMapping("creator", Events.ORGANIZER, "1"));
    // The start time deet is in seconds, e.g. a DTSTART of 3600000 ms gives 3600.
    deetMappings.add(new Mapping() {
      
      @Override
      public Object mapValue(Object fromValue, Cursor cursor) {
        return formatMillisToSeconds((Long)fromValue);
      }
      
      @Override
      public String getType() {
        return "1";
      }
      
      @Override
      public String getKey() {
        return "date";
      }
      
      @Override
      public String getColumnName() {
        return Events.DTSTART;
      }
    });
    deetMappings.add(new Mapping() {
      
      @Override
      public Object mapValue(Object fromValue, Cursor cursor) {
        // fromValue is ignored and the id is always built from _ID through getEventID.
        return getEventID (cursor);
      }
      
      @Override
      public String getType() {
        return "1";
      }
      
      private String key = "id";
      @Override
      public String getKey() {
        return key;
      }
      
      private String columnName = Events.UID_2445;
      @Override
      public String getColumnName() {
        return columnName;
      }
    });
    deetMappings.add(new Mapping() {
      
      private Time t = new Time();
      
      @Override
      public Object mapValue(Object fromValue, Cursor cursor) {
        // This deet is derived only when DURATION is null, empty or JSON null. It is DTEND minus
        // DTSTART in seconds, e.g. 7200000 − 3600000 ms gives 3600. A present DURATION string, or
        // a null DTEND, yields null.
        if ((fromValue == null) || "".equals(fromValue) || JSONObject.NULL.equals(fromValue)) {
          Object time = getCursorColumnValue(cursor, Events.DTEND);
          Long rv = null;
          if (time != null) {
            rv = formatMillisToSeconds((Long)time - (Long)getCursorColumnValue(cursor, Events.DTSTART));
          }
          return rv;
        } else {
          return null;
        }
        
      }
      
      @Override
      public String getType() {
        return "1";
      }
      
      private String key = "duration";
      @Override
      public String getKey() {
        return key;
      }
      
      private String columnName = Events.DURATION;
      @Override
      public String getColumnName() {
        return columnName;
      }
    });
    
    return deetMappings;
  }
  
  protected String getEventID (Cursor cursor) {
    
    // The owner and row id are joined with no separator, e.g. owner "cal" and _ID 42 give "cal42".
    // A null owner gives "null42".
    return parentCalendarOwner + getCursorColumnValue(cursor, Events._ID);
  }
}
