package org.a.a;

import java.util.LinkedHashMap;

/**
 * Stand-in for the YAML library's mapping, under the name the license code uses.
 */
public class c extends LinkedHashMap<Object, Object> {
}
