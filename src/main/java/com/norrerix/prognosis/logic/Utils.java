/*
 * Maps specialty identifiers to a display colour and a translated name. Each map comes from a raw
 * JSON object of flat key-to-string pairs, loaded on first use and cached in a static map. Unknown
 * identifiers fall back to gray or to the identifier itself.
 */
package com.norrerix.prognosis.logic;

import android.graphics.Color;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.api.NorreRixAPI;
import com.norrerix.prognosis.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Utils {
    /**
     * Static caches that stay null until the first lookup of their kind.
     */
    private static Map<String, Integer> specialtyColors;
    private static Map<String, String> specialtyTranslations;

    public static int getSpecialtyColor(String specialtyName) {
        // The map is assigned before parsing, so a failed load leaves it partial or empty and is
        // never retried; lookups then fall back to gray. Color.parseColor throws on an unparseable
        // colour string, which ends the loading loop at that entry.
        if (specialtyColors == null) {
            specialtyColors = new HashMap<>();
            try {
                JSONObject json = NorreRixAPI.getSharedInstance().readJSONObject(R.raw.specialty_colors);
                for (Iterator<String> iter = json.keys(); iter.hasNext();) {
                    String category = iter.next();
                    String color = json.getString(category);
                    specialtyColors.put(category, Color.parseColor(color));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if (specialtyColors.containsKey(specialtyName)) {
            return specialtyColors.get(specialtyName);
        } else {
            return Color.GRAY;
        }
    }

    public static String getSpecialtyTranslatedName(String specialtyName) {
        // Loaded lazily with the same single attempt; names are stored exactly as read.
        if (specialtyTranslations == null) {
            specialtyTranslations = new HashMap<>();
            try {
                JSONObject json = NorreRixAPI.getSharedInstance().readJSONObject(R.raw.case_specialties);
                for (Iterator<String> iter = json.keys(); iter.hasNext();) {
                    String category = iter.next();
                    String name = json.getString(category);
                    specialtyTranslations.put(category, name);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if (specialtyTranslations.containsKey(specialtyName)) {
            return specialtyTranslations.get(specialtyName);
        } else {
            // An unknown specialty name is returned unchanged.
            return specialtyName;
        }
    }
}
