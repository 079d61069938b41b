// Stand-in for the OM SDK's registry of ad sessions.
package com.obleno.omsdk.j;

import com.obleno.omsdk.g.p;

import java.util.ArrayList;

public final class c {
    public static final c c = new c();
    public final ArrayList<p> a = new ArrayList<>();
}
