package org.a.a;

import java.util.ArrayList;

/**
 * Stand-in for the YAML library's sequence, under the name the license code uses.
 */
public class a_2 extends ArrayList<Object> {
}
