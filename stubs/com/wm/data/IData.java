package com.wm.data;

import java.util.LinkedHashMap;

/**
 * Stand-in for the integration server's pipeline document: its named values, in the order they
 * were put.
 */
public class IData extends LinkedHashMap<String, Object> {
}
