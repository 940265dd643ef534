/*
 * Keeps a fixed table of known preferences, each pairing a string resource id with a numeric type
 * code and a default, and reads and writes them through a SharedPreferences store and Context held
 * in static fields. The getters and setters resolve an id to its Pref in that table, turn the
 * resource id into the key string, then call the typed SharedPreferences accessor chosen by the
 * type code. Because the store and context are static, an instance built with a Context must exist
 * before any accessor or the Parcel constructor runs. Parcelling writes every stored entry as a
 * tagged record, and reading one back adds only keys absent from the store.
 */
package com.elremex.android.android_army_knife.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.elremex.android.android_army_knife.R;

import java.util.Map;

/**
 * RW accessors to preferences data
 */
public class SwissPreferences implements Parcelable {

    /**
     * Generic pref descriptor. It wraps key resource id (native to R.string.*) with a value type:
     * 1 boolean, 2 float, 3 int, 4 long, 5 string
     */
    public static class Pref {
        /**
         * R.string id whose string value is the SharedPreferences key; getPrefById matches
         * callers' ids against this field.
         */
        public final int keyResId;

        /**
         * String pref (type 5); defaultValue keeps the field default 0.0, and getValue yields 0
         * for this type.
         */
        public Pref(int keyId) {
            keyResId = keyId;
            type = 5;
        }

        /**
         * The type code is stored as given. A default of 0.0 reads as false for a
         * boolean pref.
         */
        public Pref(int keyId, int type) {
            keyResId = keyId;
            this.type = type;
            defaultValue = 0.;
        }

        // boolean pref whose default value is true
        public Pref(int keyId, Object defaultValue) {
            // Whatever object is passed, the pref becomes a boolean (type 1) with default 1.0, so
            // getBooleanById returns true while the key is unset.
            this(keyId, 1);
            this.defaultValue = 1.;
        }

        /**
         * Default held as a double for every type and cast on read: 0.0 becomes false, 0f, 0 or
         * 0L.
         */
        public double defaultValue;

        /**
         * Type code from 1 to 5; getValue and setValue handle codes 1 to 4 only.
         */
        public int type;
    }

    /**
     * All prefs
     */
    public static final Pref[] prefs = new Pref[]{

            /** Common app-wide prefs*/

            new Pref(R.string.pref_main_last_executed_version_number,3),
            new Pref(R.string.pref_main_last_confirmed_main_activity_splash,3),
            new Pref(R.string.pref_main_bg_color1,3),
            new Pref(R.string.pref_main_bg_color2,3),
            new Pref(R.string.pref_main_compatible_app_list,5),
            new Pref(R.string.pref_main_close_launcher_after_applet_start,1),

            new Pref(R.string.pref_chrono_keep_screen_on,1),
            new Pref(R.string.pref_chrono_use_volume_buttons_key,null),

            new Pref(R.string.pref_compass_keep_screen_on,1),

            new Pref(R.string.pref_flashlight_color1,3),
            new Pref(R.string.pref_flashlight_color2,3),
            new Pref(R.string.pref_flashlight_first_execution,null),
            new Pref(R.string.pref_flashlight_last_confirmed_splash_dialog,3),
            new Pref(R.string.pref_flashlight_bg_color,5),
            new Pref(R.string.pref_flashlight_use_screen_light,1),
            new Pref(R.string.pref_flashlight_enable_camera_flash,1),
            new Pref(R.string.pref_flashlight_flash_use_start_preview,1),
            new Pref(R.string.pref_flashlight_set_max_bright,1),
            new Pref(R.string.pref_flashlight_use_volume_buttons_key,null),

            new Pref(R.string.pref_level_last_confirmed_splash_dialog,3),
            new Pref(R.string.pref_level_keep_screen_on,1),
            new Pref(R.string.pref_level_calibration_x,2),
            new Pref(R.string.pref_level_calibration_y,2),

            new Pref(R.string.pref_magglass_keep_screen_on,1),
            new Pref(R.string.pref_magglass_last_zoom_value,3),
            new Pref(R.string.pref_magglass_rotation,5),

            new Pref(R.string.mirror_keep_screen_on,1),

            new Pref(R.string.pref_ruler_type,3),
            new Pref(R.string.pref_ruler_calibration,2),
            new Pref(R.string.pref_ruler_calibration_diagonal,2),
            new Pref(R.string.pref_ruler_last_confirmed_splash_dialog,3),
            new Pref(R.string.pref_ruler_keep_screen_on,1),

            new Pref(R.string.pref_timer_last_used_time,5),
            new Pref(R.string.pref_timer_start_with_last_value,1),
            new Pref(R.string.pref_timer_keep_screen_on,1),
            new Pref(R.string.pref_timer_max_alarm_volume,1),
            new Pref(R.string.pref_timer_alarm_use_speaker,1),
            new Pref(R.string.pref_timer_num_of_timers),
            new Pref(R.string.pref_speaker_saved_volume,3),
            new Pref(R.string.pref_speaker_saved_is_on,1),
            new Pref(R.string.pref_timer_enable_vibration,1),
            new Pref(R.string.pref_timer_alarm_duration,5),

            new Pref(R.string.pref_calculator_btn_vibration_feedback,1),
            new Pref(R.string.pref_calc_scientific_layout,1),
            new Pref(R.string.pref_calc_last_confirmed_splash_dialog,3),
            new Pref(R.string.pref_calculator_keep_screen_on,1),
            new Pref(R.string.pref_calculator_result_precision,5),

            new Pref(R.string.pref_mirror_keep_screen_on,1),

            new Pref(R.string.pref_unitconverter_openvkeyboard,1),

    };

    /**
     * Static, so every instance and every static accessor share the last store and context passed
     * to the Context constructor; the Parcel constructor does not set them.
     */
    public static SharedPreferences sharedPrefs;
    public static Context context;


    /**
     * Assigns the static fields, replacing those set by any earlier instance.
     */
    public SwissPreferences(Context context, SharedPreferences storage) {
        this.sharedPrefs = storage;
        this.context = context;
    }

    /**
     * Booleans logic
     */
    public static boolean getBooleanById(int id) {
        // Stays false when the id is unknown, when the pref is not type 1, or when the read
        // throws, such as when SharedPreferences holds a non-boolean under the key.
        boolean result=false;
        try {
            Pref pref = getPrefById(id);
            if (pref.type == 1) {
                // A missing key yields the default, which is true only when defaultValue is
                // nonzero.
                result= sharedPrefs.getBoolean(context.getString(pref.keyResId), pref.defaultValue != 0.);
                Log.d("PREFS","getBoolean("+context.getString(pref.keyResId)+") = "+result);
            } else {
                Log.w("SwissPreferences", "wrong type for id " + id);
            }
        } catch (Exception e) {
            Log.w("SwissPreferences", "getBoolean: exception for id " + id + ": " + e);
        }
        return result;
    }

    /**
     * Reads the pref with key id as a number: a boolean as 1 or 0, a float, int or long as its
     * value; a missing key gives the pref's default.
     */
    public static double getValue(int id) {
        try {
            Pref pref = getPrefById(id);
            String key = context.getString(pref.keyResId);
            switch (pref.type) {
                case 1:
                    // A boolean comes back as 1 or 0 so that all types share one double result.
                    return sharedPrefs.getBoolean(key, pref.defaultValue != 0.) ? 1 : 0;
                case 2:
                    return sharedPrefs.getFloat(key, (float) pref.defaultValue);
                case 3:
                    return sharedPrefs.getInt(key, (int) pref.defaultValue);
                case 4:
                    return sharedPrefs.getLong(key, (long) pref.defaultValue);
            }
        } catch (Exception e) {
            Log.w("SwissPreferences", "getValue: exception for id " + id + ": " + e);
        }
        // Reached for type 5, for any code outside 1 to 4, and after any exception, so 0 here
        // cannot be told apart from a stored 0.
        return 0.;
    }

    /**
     * Writes value under the pref with key id, in the pref's type.
     */
    public static void setValue(int id, double value) {
        try {
            Pref pref = getPrefById(id);
            String key = context.getString(pref.keyResId);
            // One editor per call; nothing reaches the store until commit.
            SharedPreferences.Editor edit = sharedPrefs.edit();
            switch (pref.type) {
                case 1:
                    edit.putBoolean(key, value != 0.);
                    break;
                case 2:
                    edit.putFloat(key, (float) value);
                    break;
                case 3:
                    // The cast truncates toward zero: 3.9 is stored as 3 and -3.9 as -3.
                    edit.putInt(key, (int) value);
                    break;
                case 4:
                    edit.putLong(key, (long) value);
                    break;
            }
            // Runs even for a string pref, where no value was put, leaving the store unchanged;
            // commit writes synchronously.
            edit.commit();
        } catch (Exception e) {
            Log.w("SwissPreferences", "setValue: exception for id " + id + ": " + e);
        }
    }

    public static void setBooleanById(int id, boolean value) {
        try {
            // Writes a boolean under the key whatever the pref's type; an unknown id throws here
            // and nothing is written.
            Pref pref = getPrefById(id);
            sharedPrefs.edit().putBoolean(context.getString(pref.keyResId), value).commit();
        } catch (Exception ignored) {}
    }

    /**
     * find pref by id
     */
    public static Pref getPrefById(int id) throws Exception {
        // getString throws when id is not a string resource, so such an id fails before the table
        // search.
        Log.d(">>>","getPrefById: "+context.getString(id));
        // Fetches the stored value only for the debug log below; the returned Pref does not depend
        // on it.
        Map<String,?> keys = sharedPrefs.getAll();
        Object o = keys.get(context.getString(id));
        if (o!=null) {
            Log.d(">>>", (
                    o instanceof String?"STRING: ": (
                        o instanceof Integer?"int: ":(
                            o instanceof Boolean?"boolean: ":(
                                o instanceof Float?"float: ":(
                                    o instanceof Long?"long: ":""
        )))))+o+": "+o);
        }
        // Linear search in array order, so with repeated ids the first entry would win.
        for (Pref p : prefs) {
            if (p.keyResId==id) {
                return p;
            }
        }
        // Every accessor catches this, turning an unknown id into false, 0 or no write.
        throw new Exception("pref id " + id + " not found");
    }


    /**
     * Parcelable interface  part
     */

    @Override
    public final int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Walks the stored entries rather than the prefs table, so stored keys missing from the
        // table are written too, and unset prefs are not.
        Map<String, ?> prefs = sharedPrefs.getAll();
        for (Map.Entry <String, ?> entry: prefs.entrySet()) {
            String k=entry.getKey();
            // each entry: magic number, key, type, value
            dest.writeInt(123456789);
            dest.writeString(k);
            if (entry.getValue() instanceof String) {
                dest.writeInt(5);
                // Each value is read again from the store by key; the type codes written match
                // those of Pref.
                dest.writeString(sharedPrefs.getString(k,""));
            } else  if (entry.getValue() instanceof Integer) {
                dest.writeInt(3);
                dest.writeInt(sharedPrefs.getInt(k, 0));
            } else  if (entry.getValue() instanceof Boolean) {
                dest.writeInt(1);
                // Booleans travel as int 1 or 0, which the reader turns back into a boolean by
                // comparing with 0.
                dest.writeInt(sharedPrefs.getBoolean(k, true)?1:0);
            } else  if (entry.getValue() instanceof Float) {
                dest.writeInt(2);
                dest.writeFloat(sharedPrefs.getFloat(k, (float) 0.));
            } else  if (entry.getValue() instanceof Long) {
                dest.writeInt(4);
                dest.writeLong(sharedPrefs.getLong(k, 0));
            }
        }
        // Ends the records: the reader stops on it, so values written after this instance stay
        // where they are.
        dest.writeInt(0);
    }

    /**
     * Parcelable creator; the Parcel constructor it calls needs the static store to be set
     * beforehand.
     */
    public static final Creator<SwissPreferences> CREATOR = new Creator<SwissPreferences>() {
        @Override
        public SwissPreferences createFromParcel(Parcel in) {
            return new SwissPreferences(in);
        }

        @Override
        public SwissPreferences[] newArray(int size) {
            return new SwissPreferences[size];
        }
    };

    // restores only the keys that are not stored yet
    public SwissPreferences(Parcel src) {
        // All records go into one editor committed at the end; contains checks only the committed
        // store, so if a key appeared twice in the parcel both puts would be made and the later
        // would win.
        SharedPreferences.Editor e=sharedPrefs.edit();
        // More than 4 bytes are needed to start a record, so a lone trailing terminator int of 4
        // bytes ends the loop without being read.
        while (src.dataAvail()>4) {
            try {
                int magic = src.readInt();
                if (magic==123456789) {
                    String k = src.readString();
                    int t = src.readInt();
                    // Checked against the store before this parcel's edits; the value is read
                    // either way so the parcel position moves on to the next record.
                    boolean newlyInserted = ! sharedPrefs.contains(k);
                    switch (t) {
                        case 1:
                            boolean booleanValue = src.readInt() != 0;
                            if (newlyInserted) {
                                e.putBoolean(k, booleanValue);
                            }
                            Log.d(">>>>>>>>>>>>>>", "key: "+k+" val: "+booleanValue);
                            break;
                        case 2:
                            float floatValue = src.readFloat();
                            if (newlyInserted) {
                                e.putFloat(k, floatValue);
                            }
                            Log.d(">>>>>>>>>>>>>>", "key: "+k+" val: "+floatValue);
                            break;
                        case 3:
                            int intValue = src.readInt();
                            if (newlyInserted) {
                                e.putInt(k, intValue);
                            }
                            Log.d(">>>>>>>>>>>>>>", "key: "+k+" val: "+intValue);
                            break;
                        case 4:
                            long longValue = src.readLong();
                            if (newlyInserted) {
                                e.putLong(k, longValue);
                            }
                            Log.d(">>>>>>>>>>>>>>", "key: "+k+" val: "+longValue);
                            break;
                        case 5:
                            String stringValue = src.readString();
                            if (newlyInserted) {
                                e.putString(k, stringValue);
                            }
                            Log.d(">>>>>>>>>>>>>>", "key: "+k+" val: "+stringValue);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Records carry no length, so the reader stops at the 0 that ends them, or at
                    // any other bad magic number, where it cannot resync.
                    Log.w(">>>","Wrong magic number");
                    break;
                }
            } catch (Exception ex) {
                // A failed record is logged and the loop goes on from wherever the parcel position
                // was left.
                Log.e(">>>>>>>>>>>>>","error",ex);
            }
        }
        // Single synchronous write of every key that was absent.
        e.commit();
    }
}
