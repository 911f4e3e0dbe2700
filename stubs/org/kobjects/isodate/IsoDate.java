// Stand-in for kobjects' org.kobjects.isodate.IsoDate, handing on to java.time: ISO 8601 date-time text to a Date,
// taken as UTC when the text names no offset.
package org.kobjects.isodate;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class IsoDate {
    public static final int DATE_TIME = 3;

    public static Date stringToDate(String text, int type) {
        // Other types throw here; kobjects' IsoDate also reads DATE and TIME text.
        if (type != DATE_TIME) {
            throw new IllegalArgumentException("Only DATE_TIME is read here");
        }
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException noOffset) {
            return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
        }
    }
}
