/*
 * Static, stateless helpers: most join strings by concatenation or StringBuilder, and others build
 * an Android Bundle or a DefaultRequest with one header, put entries into maps, lists and sets,
 * log through CLog at verbose, info or warning level, or subscribe an Observer on the Android main
 * thread. No method depends on another or on shared state, so calls can come in any order. Methods
 * taking a StringBuilder append to the caller's builder, and those returning a String return all
 * of its contents, not just the new text.
 */
package app.helpers;

import android.os.Bundle;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.DefaultRequest;
import com.talvario.sdk.CLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

/** Static helpers for string building, logging and collections. */
public class Helpers {
    /**
     * String.valueOf turns a null value into "null", so null counts as 4 characters. For example,
     * lengthPlus("abc", 2) is 5.
     */
    public static int lengthPlus(Object value, int extra) {
        return String.valueOf(value).length() + extra;
    }

    public static Bundle newBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * The wrapped request and serviceName go to the DefaultRequest constructor, and the header is
     * added afterwards, so each call yields a request carrying that added header.
     */
    public static DefaultRequest createRequest(AmazonWebServiceRequest request, String serviceName, String headerName, String headerValue) {
        DefaultRequest defaultRequest = new DefaultRequest(request, serviceName);
        defaultRequest.addHeader(headerName, headerValue);
        return defaultRequest;
    }

    /**
     * The raw map stores the boxed value under key, replacing any earlier entry for that key; the
     * return is keyValue, not the stored value, so putCharEntry('a', m, k, 'b') stores 'a' and
     * returns 'b'.
     */
    public static Character putCharEntry(char value, HashMap map, Object key, char keyValue) {
        map.put(key, value);
        return keyValue;
    }

    /**
     * capacity only sizes the starting buffer and longer text still fits, so joinStrings(2, "[",
     * "abc", "]") returns "[abc]".
     */
    public static String joinStrings(int capacity, String prefix, String value, String suffix) {
        return new StringBuilder(capacity).append(prefix).append(value).append(suffix).toString();
    }

    /**
     * Trimming drops leading and trailing whitespace, so a field holding only spaces reads as an
     * empty string.
     */
    public static String readText(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Each part comes from toString through concatenation, so a missing adapter or layout manager
     * shows as "null" rather than throwing.
     */
    public static String appendLabel(RecyclerView recyclerView, StringBuilder builder) {
        builder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return builder.toString();
    }

    public static String appendClassName(Object value, StringBuilder builder) {
        // A null value throws NullPointerException. A String appends as "class java.lang.String".
        builder.append(value.getClass());
        return builder.toString();
    }

    /**
     * Concatenation turns a null base or value into "null", so concatInt(null, 5) returns "null5".
     */
    public static String concatInt(String base, int value) {
        return base + value;
    }

    public static String concatLong(String base, long value) {
        return base + value;
    }

    public static String concatObject(String base, Object value) {
        return base + value;
    }

    public static String concatObjectSuffix(String base, Object value, String suffix) {
        return base + value + suffix;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * The caller's builder keeps the appended text; if it already held "n=", appendIntChar(b, 3,
     * ';') returns "n=3;".
     */
    public static String appendIntChar(StringBuilder builder, int value, char suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendIntString(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendLongString(StringBuilder builder, long value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * A null value appends as "null".
     */
    public static String appendObjectChar(StringBuilder builder, Object value, char suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendObjectString(StringBuilder builder, Object value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * Chars append as characters, not numbers, so appendStringChars(b, "x", 'a', 'b') adds "xab".
     */
    public static String appendStringChars(StringBuilder builder, String prefix, char a, char b) {
        builder.append(prefix);
        builder.append(a);
        builder.append(b);
        return builder.toString();
    }

    public static String appendStrings(StringBuilder builder, String a, String b) {
        builder.append(a);
        builder.append(b);
        return builder.toString();
    }

    /**
     * A throwable with no message appends "null".
     */
    public static String appendMessage(Throwable throwable, StringBuilder builder) {
        builder.append(throwable.getMessage());
        return builder.toString();
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }

    public static StringBuilder newBuilderWith(String a, int value, String b) {
        return new StringBuilder().append(a).append(value).append(b);
    }

    /**
     * The map receives lastPos mapped to key, and value is only the new list's starting capacity,
     * so newListPut(2, m, "k", 10, x) puts 2 to "k" and returns a list holding just x.
     */
    public static ArrayList newListPut(int lastPos, Map map, Object key, int value, Object item) {
        map.put(lastPos, key);
        ArrayList<Object> list = new ArrayList<>(value);
        list.add(item);
        return list;
    }

    /**
     * item goes into the passed list, while the returned list is a separate empty one whose
     * starting capacity is value.
     */
    public static ArrayList addAndPut(ArrayList list, Object item, int lastPos, Map map, Object key, int value) {
        list.add(item);
        map.put(lastPos, key);
        return new ArrayList(value);
    }

    /**
     * observeOn moves only the delivery of events to the main thread; where the upstream work runs
     * is left to the observable itself.
     */
    public static void subscribeOnMain(Observable observable, Observer observer) {
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public static void appendAll(StringBuilder builder, String first, char separator, String second) {
        builder.append(first);
        builder.append(separator);
        builder.append(second);
    }

    public static void appendThree(StringBuilder builder, String a, String b, String c) {
        builder.append(a);
        builder.append(b);
        builder.append(c);
    }

    /**
     * Sets ignore elements already present, so the set grows by anywhere from zero to four.
     */
    public static void addAll4(Set set, Object a, Object b, Object c, Object d) {
        set.add(a);
        set.add(b);
        set.add(c);
        set.add(d);
    }

    public static String concatIntSuffix(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    public static String concatPair(String a, String b) {
        return a + b;
    }

    public static StringBuilder buildMessage(String prefix, Object value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder buildThree(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static void concatDiscard(String prefix, Object value) {
        String formattedInfo = prefix + value;
    }

    /**
     * The prefix stays in the caller's builder after logging, since it is appended before toString
     * is taken.
     */
    public static void logInfo(StringBuilder builder, String prefix, String tag) {
        builder.append(prefix);
        CLog.i(tag, builder.toString());
    }

    public static StringBuilder newConcat(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static void logVerbose(String prefix, Object value, String tag) {
        CLog.v(tag, prefix + value);
    }

    public static void logInfoPair(String first, String second, String tag) {
        CLog.i(tag, first + second);
    }

    public static void logWarning(String prefix, Object value, String tag) {
        CLog.w(tag, prefix + value);
    }
}
