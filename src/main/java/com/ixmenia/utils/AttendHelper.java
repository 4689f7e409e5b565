/*
 * Groups device-side helpers for an attendance app: connectivity checks, date and time formatting,
 * XML payloads built from Employee and Access records, a repeating alarm that broadcasts to
 * EmployeeDBReceiver, resource and bitmap helpers, and a form POST. Instance methods depend on the
 * Context given to the constructor; the static ones need none. writeEmployeeXml and writeAccessXml
 * each build a fresh serializer over a StringWriter and return the whole document as a string, or
 * null on failure. The integer code groups are compared against Employee status fields to decide
 * which optional XML elements appear.
 */
package com.ixmenia.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Xml;

import com.ixmenia.EmployeeDBReceiver;
import com.ixmenia.model.Access;
import com.ixmenia.model.Employee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public class AttendHelper {

    /**
     * Context from the constructor; isNetworkAvailable and setEmployeeRecurringAlarm use it for
     * system services and the alarm intent.
     */
    Context context;

    /**
     * Identification mode codes, numbered 0 to 5 with NFC as 0 and AUTO as 4.
     */
    public static int
        QR = 1,
        PIN = 2,
        BIO = 3,
        NFC = 0,
        AUTO = 4,
        IRIS = 5;


    /**
     * Record and credential status codes; writeEmployeeXml compares nfcstatus and irisstatus
     * against ACTIVE (1) to decide whether to add tag or iris elements.
     */
    public static int
        NEW = 5,
        REMOVE = 2,
        ACTIVE = 1,
        INACTIVE = 0,
        LOST = 3,
        UNREG = 4,
        CHANGE = 6;



    /**
     * replaceAll takes a regex, here an escaped literal hyphen, so every hyphen goes: "12-34-5"
     * becomes "12345".
     */
    public static String removeDashes(String str) {
        return str.replaceAll("\\-", "");
    }

    public AttendHelper(Context c) {
        super();
        context = c;
    }

    /**
     * Reports only that the system has an active network marked connected; it does not prove the
     * internet is reachable, which isInternetAvailable tests. Needs the ACCESS_NETWORK_STATE
     * permission.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Formats epoch milliseconds as month/day/year in the default time zone; the Date here is the
     * imported java.sql.Date, used as a java.util.Date. Any exception yields null.
     */
    public String getDate(long ts) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            java.util.Date datetime = new Date(ts);
            return sdf.format(datetime);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses a yyyy-MM-dd string at local midnight into epoch milliseconds; null or unparseable
     * input returns 0, the same value as the epoch itself.
     */
    public long getTimeStamp(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            java.util.Date datetime = sdf.parse(date);
            return datetime.getTime();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Opens a TCP connection to a public DNS resolver on port 53 with a 1500 ms timeout and treats
     * success as internet access. It blocks, so on the Android main thread it throws
     * NetworkOnMainThreadException, which the catch turns into false.
     */
    public boolean isInternetAvailable() {
        try {
            Socket sock = new Socket();
            int timeout = 1500;
            sock.connect(new InetSocketAddress("8.8.8.8", 53), timeout);
            sock.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reorders the date part of a yyyy-MM-dd HH:mm:ss.SSS string into dd-MM-yyyy and drops the
     * time; no Locale is given, so the default locale applies. Parse failures print a stack trace
     * and return null.
     */
    public static String getdate(String strInput) {
        SimpleDateFormat sdf, outFormat;
        java.util.Date dt = null;
        String strOutput = null;
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            outFormat = new SimpleDateFormat("dd-MM-yyyy");
            try {
                dt = sdf.parse(strInput);
                strOutput = outFormat.format(dt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return strOutput;
    }

    /**
     * Same parsing as getdate, but keeps only the time of day, so an input ending 08:15:30.250
     * gives 08:15:30; failures return null.
     */
    public static String getdate_string(String strInput) {
        SimpleDateFormat sdf, outFormat;
        java.util.Date dt = null;
        String strOutput = null;
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            outFormat = new SimpleDateFormat("HH:mm:ss");
            try {
                dt = sdf.parse(strInput);
                strOutput = outFormat.format(dt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return strOutput;
    }

    /**
     * The pattern has two S letters, which sets a minimum of two digits for milliseconds, not a
     * cut to two: 250 ms prints as 250 and 5 ms as 05.
     */
    public String getTime(long ts) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SS", Locale.US);
            java.util.Date datetime = new Date(ts);
            return sdf.format(datetime);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a response document holding deviceid and token, then one Employee element per list
     * entry. A null empList throws inside the try, so like any other exception it prints a stack
     * trace and returns null.
     */
    public String writeEmployeeXml(List<Employee> empList, String servicetoken, String deviceid) {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String nameSpace = "";
        try {
            String startelem = "response";
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(nameSpace, startelem);

            serializer.startTag(nameSpace, "deviceid");
            serializer.text(deviceid);
            serializer.endTag(nameSpace, "deviceid");

            serializer.startTag(nameSpace, "token");
            serializer.text(servicetoken);
            serializer.endTag(nameSpace, "token");

            // Each Employee element is written in fixed order: empid, datastatus, pinstatus,
            // qrstatus, nfcstatus, optional tagid, irisstatus, optional iristemplate.
            if (empList.size() > 0) {
                for (int i = 0; i < empList.size(); i++) {
                    String subelem = "Employee";
                    serializer.startTag(nameSpace, subelem);
                    serializer.startTag(nameSpace, "empid");
                    serializer.text(empList.get(i).empcompid);
                    serializer.endTag(nameSpace, "empid");

                    serializer.startTag(nameSpace, "datastatus");
                    serializer.text(Integer.toString(empList.get(i).status));
                    serializer.endTag(nameSpace, "datastatus");

                    serializer.startTag(nameSpace, "pinstatus");
                    serializer.text(Integer.toString(empList.get(i).pinstatus));
                    serializer.endTag(nameSpace, "pinstatus");

                    serializer.startTag(nameSpace, "qrstatus");
                    serializer.text(Integer.toString(empList.get(i).qrstatus));
                    serializer.endTag(nameSpace, "qrstatus");

                    serializer.startTag(nameSpace, "nfcstatus");
                    serializer.text(Integer.toString(empList.get(i).nfcstatus));
                    serializer.endTag(nameSpace, "nfcstatus");

                    // tagid appears only for an ACTIVE (1) NFC status with a non-null uid, so
                    // inactive, lost or removed tags send no uid.
                    if (AttendHelper.ACTIVE == empList.get(i).nfcstatus && empList.get(i).taguid != null) {
                        serializer.startTag(nameSpace, "tagid");
                        serializer.text(empList.get(i).taguid);
                        serializer.endTag(nameSpace, "tagid");
                    }
                    // irisstatus is written as the literal 0 whatever the Employee's irisstatus
                    // field holds.
                    serializer.startTag(nameSpace, "irisstatus");
                    serializer.text("0");
                    serializer.endTag(nameSpace, "irisstatus");
                    // The iristemplate element depends on an ACTIVE status and a non-null
                    // template, but its text is the empty string rather than the template.
                    if (AttendHelper.ACTIVE == empList.get(i).irisstatus && empList.get(i).iristemplate != null) {
                        serializer.startTag(nameSpace, "iristemplate");
                        serializer.text("");
                        serializer.endTag(nameSpace, "iristemplate");
                    }
                    serializer.endTag(nameSpace, subelem);
                }


            } else {
                // With an empty list the document still carries one empty Employee element rather
                // than none.
                serializer.startTag(nameSpace, "Employee");
                serializer.endTag(nameSpace, "Employee");
            }
            // endDocument closes any open tags and flushes the serializer, so toString after it
            // returns the complete document.
            serializer.endTag(nameSpace, "response");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Serializes access events into a response document headed by deviceid, the default time-zone
     * ID and fixed dvcset, prj and gps values, then one Employee element per event; a null list
     * gives a header-only document. If any step throws, the buffer is cleared and the document
     * rebuilt from only the events whose empid is non-null, returning null if none qualify.
     */
    public String writeAccessXml(List<Access> accessList, String deviceid) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String nameSpace = "";
        // Timestamp strings below carry no zone, so this default zone ID is the only zone
        // information in the payload.
        TimeZone tz = TimeZone.getDefault();
        try {
            String startelem = "response";
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(nameSpace, startelem);

            serializer.startTag(nameSpace, "deviceid");
            serializer.text(deviceid);
            serializer.endTag(nameSpace, "deviceid");

            serializer.startTag(nameSpace, "timezone");
            serializer.text(tz.getID());
            serializer.endTag(nameSpace, "timezone");

            // dvcset 2, prj 0 and gps 0 are fixed literals regardless of the per-event project and
            // GPS values written later.
            serializer.startTag(nameSpace, "dvcset");
            serializer.text("2");
            serializer.endTag(nameSpace, "dvcset");

            serializer.startTag(nameSpace, "prj");
            serializer.text("0");
            serializer.endTag(nameSpace, "prj");

            serializer.startTag(nameSpace, "gps");
            serializer.text("0");
            serializer.endTag(nameSpace, "gps");

            if (accessList != null) {
                for (int i = 0; i < accessList.size(); i++) {

                    String subelem = "Employee";
                    serializer.startTag(nameSpace, subelem);
                    serializer.startTag(nameSpace, "id");

                    // The try and the catch make the same call, so a second failure escapes to the
                    // outer catch that rebuilds the document.
                    try {
                    serializer.text(accessList.get(i).empid);
                        } catch (Exception ex) {
                        serializer.text(accessList.get(i).empid);
                    }
                    serializer.endTag(nameSpace, "id");

                    serializer.startTag(nameSpace, "time");
                    // A null time throws here; in the rebuild the same event fails again unless
                    // its empid is null, so that list yields null.
                    serializer.text(accessList.get(i).time.toString());
                    serializer.endTag(nameSpace, "time");

                    serializer.startTag(nameSpace, "mode");
                    serializer.text(Integer.toString(accessList.get(i).mode));
                    serializer.endTag(nameSpace, "mode");

                    serializer.startTag(nameSpace, "entry");
                    // Entry is reduced to three values: 1 and 0 pass through, and any other
                    // number, negative or larger, is sent as 2.
                    if (1 == accessList.get(i).entry) {
                        serializer.text("1");
                    } else if (accessList.get(i).entry == 0) {
                        serializer.text("0");
                    } else
                        serializer.text("2");

                    serializer.endTag(nameSpace, "entry");

                    serializer.startTag(nameSpace, "projectid");
                    // Zero or negative project ids are sent as 0.
                    if (accessList.get(i).project_id > 0)
                        serializer.text(Integer.toString(accessList.get(i).project_id));
                    else
                        serializer.text("0");
                    serializer.endTag(nameSpace, "projectid");


                    serializer.startTag(nameSpace, "lat");
                    // A coordinate equal to 0 (including -0.0) is sent as "0"; others use
                    // Double.toString, so 12.5 gives "12.5" and 0.0001 gives "1.0E-4".
                    if (accessList.get(i).gps_latitude != 0)
                        serializer.text(Double.toString(accessList.get(i).gps_latitude));
                    else
                        serializer.text("0");
                    serializer.endTag(nameSpace, "lat");

                    serializer.startTag(nameSpace, "long");
                    if (accessList.get(i).gps_longitude != 0)
                        serializer.text(Double.toString(accessList.get(i).gps_longitude));
                    else
                        serializer.text("0");
                    serializer.endTag(nameSpace, "long");

                    // Events with a photoname send it; otherwise a photo element holding NA is
                    // sent, so the element name varies. The photo field is not read here.
                    if (null != accessList.get(i).photoname) {
                        serializer.startTag(nameSpace, "photoname");
                        serializer.text(accessList.get(i).photoname);
                        serializer.endTag(nameSpace, "photoname");
                    } else {
                        serializer.startTag(nameSpace, "photo");
                        serializer.text("NA");
                        serializer.endTag(nameSpace, "photo");
                    }
                    serializer.endTag(nameSpace, subelem);

                }


            }
            serializer.endTag(nameSpace, "response");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            try {
                // Start over, keeping only entries that have an employee id
                writer.getBuffer().setLength(0);
                // The emptied StringWriter receives the rebuilt document from this fresh setOutput
                // call.
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.startTag(nameSpace, "response");

                serializer.startTag(nameSpace, "deviceid");
                serializer.text(deviceid);
                serializer.endTag(nameSpace, "deviceid");

                serializer.startTag(nameSpace, "timezone");
                serializer.text(tz.getID());
                serializer.endTag(nameSpace, "timezone");

                serializer.startTag(nameSpace, "dvcset");
                serializer.text("2");
                serializer.endTag(nameSpace, "dvcset");

                serializer.startTag(nameSpace, "prj");
                serializer.text("0");
                serializer.endTag(nameSpace, "prj");

                serializer.startTag(nameSpace, "gps");
                serializer.text("0");
                serializer.endTag(nameSpace, "gps");


                if (accessList != null) {
                    // Counts kept events so a list whose empids are all null returns null instead
                    // of a document with no Employee elements.
                    int validaccesscnt = 0;
                    for (int i = 0; i < accessList.size(); i++) {
                        // Kept events follow the first pass's element order and value rules.
                        if (accessList.get(i).empid != null) {
                            validaccesscnt++;
                            String subelem = "Employee";
                            serializer.startTag(nameSpace, subelem);

                            serializer.startTag(nameSpace, "id");
                            serializer.text(accessList.get(i).empid);
                            serializer.endTag(nameSpace, "id");

                            serializer.startTag(nameSpace, "time");
                            serializer.text(accessList.get(i).time.toString());
                            serializer.endTag(nameSpace, "time");

                            serializer.startTag(nameSpace, "mode");
                            serializer.text(Integer.toString(accessList.get(i).mode));
                            serializer.endTag(nameSpace, "mode");

                            serializer.startTag(nameSpace, "entry");
                            if (1 == accessList.get(i).entry) {
                                serializer.text("1");
                            } else if (accessList.get(i).entry == 0) {
                                serializer.text("0");
                            } else
                                serializer.text("2");

                            serializer.endTag(nameSpace, "entry");

                            serializer.startTag(nameSpace, "projectid");

                            if (accessList.get(i).project_id > 0)
                                serializer.text(Integer.toString(accessList.get(i).project_id));
                            else
                                serializer.text("0");
                            serializer.endTag(nameSpace, "projectid");


                            serializer.startTag(nameSpace, "lat");
                            if (accessList.get(i).gps_latitude != 0)
                                serializer.text(Double.toString(accessList.get(i).gps_latitude));
                            else
                                serializer.text("0");
                            serializer.endTag(nameSpace, "lat");

                            serializer.startTag(nameSpace, "long");
                            if (accessList.get(i).gps_longitude != 0)
                                serializer.text(Double.toString(accessList.get(i).gps_longitude));
                            else
                                serializer.text("0");
                            serializer.endTag(nameSpace, "long");

                            if (null != accessList.get(i).photoname) {
                                serializer.startTag(nameSpace, "photoname");
                                serializer.text(accessList.get(i).photoname);
                                serializer.endTag(nameSpace, "photoname");
                            } else {
                                serializer.startTag(nameSpace, "photo");
                                serializer.text("NA");
                                serializer.endTag(nameSpace, "photo");
                            }

                            serializer.endTag(nameSpace, subelem);
                        }
                    }
                    // Only here does the rebuild return a document; reaching it means at least one
                    // event had a non-null empid.
                    if (validaccesscnt > 0) {
                        serializer.endTag(nameSpace, "response");
                        serializer.endDocument();
                        return writer.toString();
                    } else
                        return null;
                } else {
                    // A null list reaches this branch only if the header itself failed.
                    e.printStackTrace();
                    return null;
                }

            } catch (Exception ex) {
                // Any failure during the rebuild, such as a null time on a kept event, also
                // returns null.
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Schedules or cancels a repeating RTC_WAKEUP broadcast to EmployeeDBReceiver that first fires
     * at once, with a period of TIMER * 1000 ms, so the default 15 gives 15000 ms. The
     * multiplication is done in int, so TIMER above 2147483 overflows. From API 19 repeating
     * alarms are inexact, so the period is not guaranteed.
     */
    public void setEmployeeRecurringAlarm(SharedPreferences alarmpref, boolean enable) {
        int timer = 15;
        Intent downloader = new Intent(context, EmployeeDBReceiver.class);
        downloader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Enable and disable both build this same PendingIntent, with request code 1 and the same
        // target, which is what lets cancel match the alarm set earlier.
        PendingIntent recurringdownload = PendingIntent.getBroadcast(context, 1, downloader, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The value read here replaces the initial 15; 15 applies again only when TIMER is absent.
        timer = alarmpref.getInt("TIMER", 15);
        // TIMER is in seconds
        if (true == enable)
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), timer * 1000, recurringdownload);
        else
            alarms.cancel(recurringdownload );
    }
    /**
     * Uses the theme-aware getDrawable(int, Theme) on API 21 and later and the single-argument
     * form below that; the annotation tells lint that the newer call is version-guarded.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static final Drawable getDrawable(Context ctx, int resId) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            return ctx.getResources().getDrawable(resId,ctx.getTheme());
        } else {
            return ctx.getResources().getDrawable(resId);
        }
    }

    /**
     * Uses ContextCompat.getColor from API 23 (M) onward and Resources.getColor before it; both
     * branches resolve the same color resource.
     */
    public static final int getColor(Context ctx, int resId) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(ctx, resId);
        } else {
            return ctx.getResources().getColor(resId);
        }
    }

    /**
     * JPEG-compresses at quality 60 and Base64-encodes with DEFAULT flags, which wrap lines every
     * 76 characters and add a trailing newline. The bitmap is recycled, so the caller must not
     * draw or reuse it afterwards.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new  ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        image.recycle();
        return imageEncoded;
    }

    /** POSTs the form-encoded query to the url and returns the body of its HTTP 200 answer. */
    public static InputStream post(String url, String query) throws IOException {
        // Read timeout is 20 s and connect timeout 25 s. The query is written verbatim as UTF-8,
        // so the caller must already have form-encoded it.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(20 * 1000);
        conn.setConnectTimeout(25 * 1000);
        conn.setRequestMethod("POST");
        // setDoOutput(true) must come before getOutputStream, or the connection will not accept a
        // request body.
        conn.setDoOutput(true);
        Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        writer.write(query);
        // Closing the writer ends the request body; getResponseCode then sends the request and
        // waits for the reply.
        writer.close();
        // Any other status, including other 2xx codes, becomes an IOException carrying the code.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        // The caller owns this stream and must close it; the connection is not disconnected here.
        return conn.getInputStream();
    }
}
