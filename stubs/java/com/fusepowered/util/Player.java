/* Stand-in for the Fuse SDK type (the service can't be had here); unused, so empty. */
package com.fusepowered.util;

public class Player {
}
