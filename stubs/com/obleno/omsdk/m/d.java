// Stand-in for the OM SDK's JSON helper: whether two JSON objects hold the same content.
package com.obleno.omsdk.m;

import org.json.JSONObject;

public final class d {
    public static boolean h(JSONObject a, JSONObject b) {
        return a == b || (a != null && b != null && a.toString().equals(b.toString()));
    }
}
