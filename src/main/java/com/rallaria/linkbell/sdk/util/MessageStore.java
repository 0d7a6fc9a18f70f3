/*
 * Keeps a rolling list of events as one JSON array string in private SharedPreferences. add
 * appends an object with uid, event and time, drops the oldest entries beyond MAX, and writes the
 * array back; list reads the same array from the end to the start. Both methods are synchronized
 * on the class, so within one process an add's read, change and write never interleaves with
 * another add or a list.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallaria.linkbell.sdk.model.MsgItemInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The ring and PIR events LinkBellService received, kept across restarts: the latest MAX of them. */
public class MessageStore {
    private static final String PREFS = "LINKBELL_MESSAGES";
    private static final String KEY = "events";
    /**
     * Oldest entries sit at index 0, so trimming from the front keeps the newest; for example, 201
     * entries lose exactly one.
     */
    private static final int MAX = 200;

    public static synchronized void add(Context context, String uid, int eventId, long time) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray events = new JSONArray(prefs.getString(KEY, "[]"));
            events.put(new JSONObject().put("uid", uid).put("event", eventId).put("time", time));
            while (events.length() > MAX) {
                events.remove(0);
            }
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // list call right after sees the new event.
            prefs.edit().putString(KEY, events.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /** Newest first, with uid, event and time set. */
    public static synchronized List<MsgItemInfo> list(Context context) {
        List<MsgItemInfo> list = new ArrayList<>();
        try {
            JSONArray events = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"));
            for (int i = events.length() - 1; i >= 0; i--) {
                JSONObject event = events.getJSONObject(i);
                MsgItemInfo item = new MsgItemInfo();
                item.mUid = event.getString("uid");
                item.mEventId = event.getInt("event");
                item.mTime = event.getLong("time");
                list.add(item);
            }
        } catch (JSONException ignored) {
        }
        // A malformed entry ends the loop, but the items already parsed, which are the newer ones,
        // are still returned; an unreadable array gives an empty list.
        return list;
    }
}
