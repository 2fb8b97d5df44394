/*
 * Stand-in for the Godot engine's Android activity (the engine is not part of this project).
 * It loads the engine's project settings (assets/engine.cfg), creates every module listed in
 * android/modules through its static initialize(Activity), and hands the activity's lifecycle,
 * results and new intents to each singleton.
 */
package com.android.godot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Godot extends Activity {

    private final List<SingletonBase> singletons = new ArrayList<SingletonBase>();

    public static class SingletonBase {

        protected void registerClass(String p_name, String[] p_methods) {
            GodotLib.singleton(p_name, this, p_methods);
        }

        protected void onMainActivityResult(int requestCode, int resultCode, Intent data) {}
        protected void onMainNewIntent(Intent intent) {}
        protected void onMainPause() {}
        protected void onMainResume() {}
        protected void onMainStop() {}
        protected void onMainDestroy() {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GodotLib.initialize(this);
        for (String module : GodotLib.getGlobal("android/modules").split(",")) {
            try {
                Class<?> c = Class.forName(module.trim().replace('/', '.'));
                singletons.add((SingletonBase) c.getMethod("initialize", Activity.class).invoke(null, this));
            } catch (Exception e) {
                // Unlike the engine's activity, which logs a module that fails to load and goes on
                // with the rest, this stub stops the whole start with an exception.
                throw new RuntimeException("Unable to create module " + module, e);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (SingletonBase s : singletons) s.onMainNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (SingletonBase s : singletons) s.onMainActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (SingletonBase s : singletons) s.onMainResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (SingletonBase s : singletons) s.onMainPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (SingletonBase s : singletons) s.onMainStop();
    }

    @Override
    protected void onDestroy() {
        for (SingletonBase s : singletons) s.onMainDestroy();
        super.onDestroy();
    }
}
