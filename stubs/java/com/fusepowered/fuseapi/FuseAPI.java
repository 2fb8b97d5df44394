/* Stand-in for the Fuse event API (the service can't be had here): keeps events as
 * {category, action, label, data}. */
package com.fusepowered.fuseapi;

import java.util.ArrayList;
import java.util.HashMap;

public class FuseAPI {

    public static ArrayList<Object[]> events = new ArrayList<Object[]>();

    public static void registerEvent(String category, String action, String label,
                                     HashMap<String, Number> data) {
        events.add(new Object[] {category, action, label, data});
    }
}
