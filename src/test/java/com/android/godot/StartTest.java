/*
 * Checks that the start registers exactly these five singletons with GodotLib, in this order; the
 * order is reliable because GodotLib keeps them in a LinkedHashMap.
 */
package com.android.godot;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

public class StartTest extends GameCase {
    @Test
    public void startRegistersEverySingletonOfTheSettings() {
        assertEquals(Arrays.asList("Parse", "Fuseboxx", "CNAnalytics", "Apptentive", "LocalNotification"),
                new ArrayList<String>(GodotLib.singletons.keySet()));
    }
}
