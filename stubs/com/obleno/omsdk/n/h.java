// Stand-in for the OM SDK's context holding the last published JSON.
package com.obleno.omsdk.n;

import org.json.JSONObject;

public class h implements com.obleno.omsdk.o.c {
    public JSONObject a;
}
