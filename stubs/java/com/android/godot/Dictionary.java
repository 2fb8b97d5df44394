/*
 * Stand-in for the Godot engine's Dictionary, the type that scripts and singletons pass each
 * other: a map with get_keys.
 */
package com.android.godot;

import java.util.HashMap;

public class Dictionary extends HashMap<String, Object> {

    public String[] get_keys() {
        return keySet().toArray(new String[0]);
    }
}
