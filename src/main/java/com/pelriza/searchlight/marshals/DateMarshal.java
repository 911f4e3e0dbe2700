/*
 * Converts xsd:dateTime values to and from java.util.Date for a ksoap2 envelope once register has
 * been called on it. Reading always parses ISO text. Writing picks a biased or unbiased archive
 * format from the flag given at construction.
 */
package com.pelriza.searchlight.marshals;

import android.content.Context;

import com.pelriza.searchlight.model.video.DVR;
import com.pelriza.searchlight.utils.DateTools;

import java.io.IOException;
import java.util.Date;

import org.kobjects.isodate.IsoDate;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import timber.log.Timber;

public class DateMarshal implements Marshal {

    private final DVR dvr;
    private final Context context;
    /**
     * Unboxed in writeInstance, so it must be non-null before any date is written.
     */
    private final Boolean biasTime;


    public DateMarshal(DVR dvr, Context context, Boolean biasTime) {
        this.dvr = dvr;
        this.context = context;
        this.biasTime = biasTime;
        Timber.d("Should archive bias the time? %s", biasTime);
    }

    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo propInfo) throws IOException, XmlPullParserException {
        // Consumes the element's text; biasTime and dvr play no part when reading.
        return IsoDate.stringToDate(parser.nextText(), IsoDate.DATE_TIME);
    }

    @Override
    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(envelope.xsd, "dateTime", Date.class, this);
    }

    @Override
    public void writeInstance(XmlSerializer writer, Object obj) throws IOException {
        // obj is cast to Date in both branches, so only Date values may reach this method.
        DateTools tools = new DateTools();
        if (this.biasTime) {
            String formattedDate = tools.formatTimeArchive((Date) obj, this.dvr, this.context);
            Timber.d("Formatted biased date to be sent: %s", formattedDate);
            writer.text(formattedDate);
        } else {
            String formattedDate = tools.formatTimeArchiveUnbiased((Date) obj);
            Timber.d("Formatted unbiased date to be sent: %s", formattedDate);
            writer.text(formattedDate);
        }
    }
}
