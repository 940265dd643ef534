/*
 * An unchecked value holder for one launcher tool. The constructor copies its arguments straight
 * into final fields, so a null activityClass or name is kept as given. Only label, and the static
 * packageName shared by all items, can change after construction.
 */
package com.elremex.android.android_army_knife;

/**
 * Static description of one tool of the launcher: its id (also its index in MainActivity.tools),
 * icon, activity, minimum SDK and label.
 */
public class SwissToolItem {
    /**
     * Package of the application, set by SAKApplication.
     */
    public static String packageName;

    public final int id;
    /**
     * The id handed to the icon-pressed listener, the same as id.
     */
    public final int resourceId;
    public final int iconRes;
    public final Class<?> activityClass;
    public final int minSdk;
    public final int labelRes;
    public final String name;
    /**
     * The shown label: the name until MainActivity resolves labelRes.
     */
    public String label;

    /**
     * Each final field is assigned once here; resourceId is a copy of id, so the two are always
     * equal.
     */
    public SwissToolItem(int id, int iconRes, Class<?> activityClass, int minSdk, int labelRes, String name) {
        this.id = id;
        this.resourceId = id;
        this.iconRes = iconRes;
        this.activityClass = activityClass;
        this.minSdk = minSdk;
        this.labelRes = labelRes;
        this.name = name;
        this.label = name;
    }

    /**
     * Tools are started by their activity class, so there is no intent action.
     */
    public String getIntentAction() {
        return null;
    }
}
