/*
 * Stand-in for the Godot engine's native bridge. getGlobal answers from the project settings
 * (assets/engine.cfg); singleton and call are the script side's registry of singletons and its
 * calls into them; calldeferred hands a call to a script object and keeps it in handed, where
 * the start and the tests read it.
 */
package com.android.godot;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GodotLib {

    /** A call handed to a script object: calldeferred(id, method, args). */
    public static class Call {
        public final int id;
        public final String method;
        public final Object[] args;

        Call(int id, String method, Object[] args) {
            this.id = id;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return id + ":" + method + Arrays.deepToString(args);
        }
    }

    public static final List<Call> handed = Collections.synchronizedList(new ArrayList<Call>());
    public static final Map<String, Godot.SingletonBase> singletons = new LinkedHashMap<String, Godot.SingletonBase>();
    private static final Map<String, List<String>> methods = new HashMap<String, List<String>>();
    private static final Map<String, String> globals = new HashMap<String, String>();

    /** Loads the project settings: "[section]" headers and key=value lines, read as "section/key". */
    static void initialize(Context context) {
        globals.clear();
        singletons.clear();
        methods.clear();
        String section = "";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("engine.cfg")))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("[")) {
                    section = line.substring(1, line.indexOf(']'));
                } else if (line.contains("=")) {
                    String key = line.substring(0, line.indexOf('=')).trim();
                    String value = line.substring(line.indexOf('=') + 1).trim().replaceAll("^\"|\"$", "");
                    globals.put(section.isEmpty() ? key : section + "/" + key, value);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to read engine.cfg", e);
        }
    }

    public static String getGlobal(String p_key) {
        String value = globals.get(p_key);
        return value == null ? "" : value;
    }

    static void singleton(String p_name, Godot.SingletonBase p_object, String[] p_methods) {
        singletons.put(p_name, p_object);
        methods.put(p_name, Arrays.asList(p_methods));
        System.out.println("Registered singleton " + p_name + " " + Arrays.toString(p_methods));
    }

    /** A script's call of a registered method of a singleton. */
    public static Object call(String p_singleton, String p_method, Object... p_args) throws Exception {
        Godot.SingletonBase object = singletons.get(p_singleton);
        if (object == null || !methods.get(p_singleton).contains(p_method))
            throw new NoSuchMethodException(p_singleton + "." + p_method + " is not registered");
        for (Method m : object.getClass().getMethods()) {
            if (m.getName().equals(p_method) && m.getParameterTypes().length == p_args.length)
                return m.invoke(object, p_args);
        }
        throw new NoSuchMethodException(p_singleton + "." + p_method);
    }

    public static void calldeferred(int p_id, String p_method, Object[] p_params) {
        // Only recorded in handed; unlike the engine, which runs the method on the script object,
        // nothing runs here.
        handed.add(new Call(p_id, p_method, p_params));
    }
}
