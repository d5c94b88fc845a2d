/*
 * Holds one voicemail's sender, time, duration, URL, mailbox, index, transcription and forwarded
 * flag, and offers static helpers that write such values into Android views. The bind helpers fall
 * back to fixed English text when no VoicemailFragment instance exists. getLocalTime turns the
 * stored time text into a long local date string for display.
 */
package app.calls;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.redcloud.mobile.R;

import java.io.Serializable;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.auth.NumberFormatter;
import app.callhistory.VoicemailFragment;
import logging.DisplayUtils;

public class VoicemailRecord implements Serializable {
    public String fromName;
    public String recordTime;
    public String duration;
    public String url;
    public String mailbox;
    public String index;
    public String fromNumber;
    public String transcription;

    public boolean forwarded;

    public VoicemailRecord(String contactName, String timeString, String durationString,
                    String urlString, String from, String transcript, String record_index, boolean fwd, String referal){

        super();

        fromName = contactName;
        recordTime = timeString;
        duration = durationString;
        // Removes every "amp;", turning "&amp;" into "&"; a null url throws.
        url = urlString.replace("amp;", "");
        index = record_index;
        fromNumber = from;
        transcription = transcript;
        forwarded = fwd;
        mailbox = referal;
    }

    public static void bindName(TextView name, String fromName, String fromNumber, boolean resetRuleBelow){

        // Shows the name if present, else the formatted number, else the localized unknown text,
        // or "Unknown" when there is no fragment.
        if(fromName == null || fromName.contentEquals("")){
            if(fromNumber == null || fromNumber.contentEquals("")){
                if(VoicemailFragment.getInstance() != null) name.setText(VoicemailFragment.getInstance().getString(R.string.unknown));
                else name.setText("Unknown");
            }else{
                name.setText(NumberFormatter.format(fromNumber));
            }
        } else {
            name.setText(fromName);
        }

        // The view must carry RelativeLayout.LayoutParams or this cast throws. resetRuleBelow true
        // removes alignment to the parent start, and false adds it.
        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) name.getLayoutParams();

        if(resetRuleBelow){
            nameParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            nameParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }

        name.setLayoutParams(nameParams);
    }

    public static void setImage(ImageView holder, Drawable picture){
        holder.setVisibility(View.VISIBLE);
        holder.setImageDrawable(picture);
    }

    public static void bindRelativeTime(TextView date, String stringTime){

        if(VoicemailFragment.getInstance() != null){
            date.setText(DisplayUtils.formatRelativeTime(stringTime, VoicemailFragment.getInstance().getContext()));
        }else{
            // Without a fragment there is no context for relative formatting, so fixed text is
            // shown.
            date.setText("Just now");
        }
    }

    public static void bindText(TextView summary, String text){
        summary.setMaxLines(1);
        summary.setText(text);

        // Only the exact empty string hides the view; null text leaves it visible.
        if("".equals(text)){
            summary.setVisibility(View.GONE);
        }else{
            summary.setVisibility(View.VISIBLE);
        }
    }

    public static void bindDuration(TextView duration, String durationString){
        if(durationString == null){
            return;
        }

        // Expects whole seconds: "125" gives 2 minutes and 5 seconds, shown as "2:05" with the
        // seconds padded to two digits. Non-numeric text throws NumberFormatException, and null
        // leaves the view unchanged.
        final int seconds = Integer.parseInt(durationString);
        final int numSeconds = seconds % 60;

        String sec = (numSeconds < 10) ? "0" + numSeconds : Integer.toString(numSeconds);
        duration.setText(seconds / 60 + ":" + sec);
        duration.setVisibility(View.VISIBLE);
    }

    public String getLocalTime(){
        // Parses recordTime as "yyyy-MM-dd HH:mm:ss" and adds the device zone's raw offset to the
        // millis. It then adds the DST offset when that moment falls in daylight time. The result
        // is formatted as weekday, month name, day, year, "at" and a 12-hour time with AM or PM.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar.getInstance().getTimeZone();

        TimeZone timeZone = TimeZone.getDefault();
        String phoneTime = timeZone.getID();

        try {
            calendar.setTime(utcFormat.parse(recordTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        java.util.Date date = calendar.getTime();
        long millis = date.getTime() + TimeZone.getTimeZone(phoneTime).getRawOffset();

        Calendar calendarTz = Calendar.getInstance(TimeZone.getTimeZone(phoneTime));
        calendarTz.setTimeInMillis(millis);

        if(TimeZone.getTimeZone(phoneTime).inDaylightTime(calendarTz.getTime())){
            millis += calendarTz.get(Calendar.DST_OFFSET);
        }

        Date newDate = new Date(millis);
        try{
            return new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' hh:mm aaa").format(newDate);
        } catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    public static void bindForwarded(TextView textView, VoicemailRecord voicemailRecord){
        // Visible only for a non-null record with forwarded set; otherwise the view is removed
        // from layout.
        textView.setVisibility(voicemailRecord != null && voicemailRecord.forwarded ? View.VISIBLE : View.GONE);
    }

    public static void setText(TextView holder, String text){
        holder.setText(text);
    }

    @Override
    public String toString(){
        return "From name: " + fromName + ", Record time: " + recordTime + ", Duration: " + duration +
                ", URL: " + url + ", Index: " + index + ", From number: " + fromNumber +
                ", Is forwarded: " + forwarded + ", Transcription: " + transcription;
    }

    public String getTranscription(){
        // Never returns null; a missing transcription reads as "".
        return (transcription != null) ? transcription : "";
    }
}
