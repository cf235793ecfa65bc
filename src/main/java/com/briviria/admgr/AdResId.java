/*
 * Holds a static table of layout view ids for native ad binders, filled at runtime by reflection.
 * loadResIds goes through every public int field here and copies in the field of the same name
 * from the app's id class. Until that call every id is 0. A name that the id class lacks becomes
 * -1.
 */
package com.briviria.admgr;

import android.util.Log;

import java.lang.reflect.Field;

public final class AdResId {
    public static int ad_choices_container = 0;

    public static int native_ad_cover = 0;
    public static int native_ad_icon = 0;
    public static int native_ad_media = 0;
    public static int native_ad_title = 0;
    public static int native_ad_body = 0;
    public static int native_ad_call_to_action = 0;
    public static int native_ad_social_context = 0;
    public static int sponsored_label = 0;
    public static int native_ad_panel_facebook = 0;
    public static int native_ad_panel_admob = 0;
    public static int native_ad_panel_admob_ne = 0;


    public static int appinstall_headline = 0;
    public static int appinstall_store = 0;
    public static int appinstall_price = 0;
    public static int appinstall_stars = 0;
    public static int appinstall_image = 0;
    public static int appinstall_body = 0;
    public static int appinstall_call_to_action = 0;
    public static int appinstall_app_icon = 0;
    public static int appinstall_media = 0;

    @SuppressWarnings("rawtypes")
    public static void loadResIds(Class resIds) {
        try {
            // A null class leaves all ids at 0 and only logs a warning.
            if (resIds == null) {
                throw new Exception("can not find id class!");
            }

            // copy each int field by name from the app's id class
            for (final Field field : AdResId.class.getFields()) {
                if (field.getType().equals(int.class)) {
                    // For example, native_ad_title receives the value of resIds.native_ad_title,
                    // or -1 if that field does not exist.
                    field.setInt(null, getResId(resIds, field.getName()));
                }
            }
        } catch (Exception e) {
            Log.w("ad_res", "can not resolve resource id object!");
        }
    }

    @SuppressWarnings("rawtypes")
    private static int getResId(Class resIds, String resName) {
        if (resIds == null)
            return -1;

        // -1 marks an unresolved name, and a failed lookup for one name does not stop the others.
        int value = -1;
        try {
            value = resIds.getField(resName).getInt(null);
        } catch (Exception e) {
            Log.w("ad_res", "can not resolve resource id: " + resName);
        }
        return value;
    }
}
