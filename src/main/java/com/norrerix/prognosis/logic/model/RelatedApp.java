/*
 * Describes a related app from JSON (name, package name, icon) and checks through PackageManager
 * whether it is installed. A missing key is only printed, and it leaves that field and later ones
 * null.
 */
package com.norrerix.prognosis.logic.model;

import android.content.pm.PackageManager;

import com.norrerix.prognosis.PrognosisApp;

import org.json.JSONObject;

public class RelatedApp {

    private String name;
    private String androidClass;
    private String icon;

    public RelatedApp(JSONObject jsonObj) {
        try {
            this.name = jsonObj.getString("name");
            this.androidClass = jsonObj.getString("android_class");
            this.icon = jsonObj.getString("icon");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getName() { return name; }
    public String getAndroidClass() { return androidClass; }
    public String getIcon() { return icon; }

    /**
     * The androidClass value is passed as a package name. getPackageInfo throws
     * NameNotFoundException when no such package is installed, which is mapped to false.
     */
    public boolean isInstalled() {
        try {
            PrognosisApp.getAppContext().getPackageManager()
                    .getPackageInfo(androidClass, PackageManager.GET_ACTIVITIES);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
