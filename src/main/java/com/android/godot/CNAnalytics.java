/*
 * Sends analytics from game scripts to the Adobe Analytics library and reports app lifecycle to
 * both Adobe's Config and comScore. The constructor sets up both libraries and builds sdkVersion
 * from the library version and the app's version code and name. That string is then attached to
 * lifecycle data in onMainResume and to each tracked event. TrackState and TrackAction, the two
 * script-facing methods, turn a JSON object string into a context map through EventTracker before
 * passing it to Analytics. The pause and resume hooks stop and restart lifecycle collection and
 * switch comScore between background and foreground.
 */
package com.android.godot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.comscore.analytics.comScore;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CNAnalytics extends Godot.SingletonBase {

    private final String TAG = "godot_cnanalytics";

    private Activity activity;
    private int gd_instance_id = -1;
    private String sdkVersion;

    public CNAnalytics(Activity p_activity) {
        // Only these two names are exposed to scripts; EventTracker is public but not in this
        // list.
        registerClass("CNAnalytics", new String[] {"TrackAction","TrackState"});
        activity = p_activity;

        Context context = p_activity.getApplicationContext();

        // Set here, before onMainResume later hands the activity to Config.collectLifecycleData.
        Config.setContext(context);

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        // These defaults remain if the package lookup fails, giving a version string ending in
        // ":0:not set".
        String appVersionName = "not set";
        int appVersionCode = 0;
        try {

            appVersionName = packageManager.getPackageInfo(packageName, 0).versionName;
            appVersionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Joins the library version, version code and version name with colons; for example,
        // library version V, code 12 and name "1.2" give "V:12:1.2".
        sdkVersion = Config.getVersion() + ":" + appVersionCode + ":" + appVersionName;

        comScore.setAppContext(context);
        comScore.setAppName("");
        comScore.setCustomerC2("YOUR_COMSCORE_C2");
        comScore.setPublisherSecret("YOUR_COMSCORE_PUBLISHER_SECRET");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


            }
        });
    }

    @Override
    protected void onMainActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMainActivityResult(requestCode, resultCode, data);

    }

    static public Godot.SingletonBase initialize(Activity p_activity) {
        return new CNAnalytics(p_activity);
    }

    protected void onMainPause () {
        // Paired with onMainResume: lifecycle collection stops here and restarts there.
        Config.pauseCollectingLifecycleData();
        comScore.onExitForeground();
    }

    protected void onMainResume() {

        // The initial capacity of 2 matches the two entries put below.
        HashMap<String, Object> contextData = new HashMap<String, Object>(2);
        contextData.put("appname", "sampleapp");
        contextData.put("sdkversion", sdkVersion);

        Config.collectLifecycleData(activity, contextData);

        comScore.onEnterForeground();
    }

    @Override
    protected void onMainDestroy() {
    }

    /**
     * Copies each top-level key of the JSON object into the map unchanged and adds a "&&products"
     * copy of a "Products" value. It then sets "sdkVersion" last, overwriting any JSON key of that
     * name. A string that is not a JSON object throws JSONException, which both callers catch. For
     * example, {"Products":"a;b","level":3} gives Products and &&products = "a;b", level = 3, plus
     * sdkVersion.
     */
    public HashMap<String,Object> EventTracker (String jsonDict) throws JSONException {

        HashMap<String,Object> contextData = new HashMap<String,Object>();

        JSONObject objJS = new JSONObject(jsonDict);

        Iterator<String>keys = objJS.keys();

        while (keys.hasNext()) {

            String key = keys.next();
            Object value = objJS.get(key);
            contextData.put (key, value);
            // Adobe expects the product list under its reserved "&&products" variable
            if (key.equals("Products")) {
                contextData.put ("&&products", (String)value);
            }
        }

        contextData.put("sdkVersion",sdkVersion);

        return contextData;
    }

    public void TrackState (String state, String jsonDict) {

        // If the JSON is malformed, nothing is tracked; the error is only logged at verbose level.
        try {
            Analytics.trackState(state, EventTracker (jsonDict));

        } catch (JSONException err) {
            Log.v(TAG, err.getMessage());
        }
    }
    /**
     * Same flow as TrackState, but reports an action; the first parameter is passed as the action
     * name.
     */
    public void TrackAction (String state,  String jsonDict) {

        try {
            Analytics.trackAction(state, EventTracker (jsonDict));

        } catch (JSONException err) {
            Log.v(TAG, err.getMessage());
        }
    }
}
