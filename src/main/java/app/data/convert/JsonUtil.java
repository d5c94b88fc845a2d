/*
 * Converts contacts, dates, string lists and URIs to and from strings. The JSON cases use Gson and
 * URIs use Uri's own methods, and each call builds a new Gson instance.
 */
package app.data.convert;

import android.net.Uri;

import app.calls.Contact;
import app.calls.LocalContact;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Date;
import java.util.ArrayList;

public class JsonUtil {

    // Contact is abstract, so a stored contact is read back as a LocalContact.
    public static LocalContact parseContact(String json) {
        Type type = new TypeToken<LocalContact>(){}.getType();
        return new Gson().fromJson(json, type);
    }

    /**
     * Works with java.sql.Date rather than java.util.Date, both for reading and for toJsonDate.
     */
    public static Date parseDate(String json) {
        Type type = new TypeToken<Date>(){}.getType();
        return new Gson().fromJson(json, type);
    }

    public static ArrayList<String> parseStringList(String json) {
        // The TypeToken keeps the generic type, so elements come back as Strings in an ArrayList.
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        return new Gson().fromJson(json, type);
    }

    public static String toJsonStringList(ArrayList<String> list) {
        // Writes the list as a JSON array that parseStringList reads back.
        return new Gson().toJson(list);
    }

    public static String toJsonContact(Contact contact) {
        return new Gson().toJson(contact);
    }

    public static String toJsonDate(Date date) {
        return new Gson().toJson(date);
    }

    public static String uriToString(Uri uri) {
        // parseUri reverses this through Uri.parse.
        return uri.toString();
    }

    public static Uri parseUri(String uriString) {
        return Uri.parse(uriString);
    }
}
