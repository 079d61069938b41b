/*
 * Runs a context update: the background step compares jsonObject with the JSON held on b, and
 * stores and serialises it only if they differ. The post-execute step then sends that string with
 * duration to each registered session whose id was given.
 */
package com.obleno.omsdk.o;

import android.text.TextUtils;

import com.obleno.omsdk.g.p;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public final class ContextUpdateTask extends OmsdkTask {
    public ContextUpdateTask(c contextType, HashSet<String> sessionIds, JSONObject jsonObject, long duration) {
        super(contextType, sessionIds, jsonObject, duration);
    }

    @Override
    public final void a(String result) {
        // An empty or null result means nothing changed, so sessions are skipped, but super.a
        // still runs.
        if (!TextUtils.isEmpty(result)) {
            com.obleno.omsdk.j.c registry = com.obleno.omsdk.j.c.c;
            // With no registry instance, the dispatch is skipped.
            if (registry != null) {
                Iterator iterator = Collections.unmodifiableCollection(registry.a).iterator();
                while (iterator.hasNext()) {
                    p session = (p) iterator.next();
                    if (this.sessionIds.contains(session.h)) {
                        session.e_2.b(result, duration);
                    }
                }
            }
        }
        super.a(result);
    }

    @Override
    public final void onPostExecute(Object result) {
        this.a((String) result);
    }

    @Override
    public final Object doInBackground(Object[] voids) {
        // Returns null when the stored JSON already matches, otherwise stores and returns the new one
        boolean unchanged = com.obleno.omsdk.m.d.h(jsonObject, ((com.obleno.omsdk.n.h) b).a);
        String json = null;
        if (!unchanged) {
            ((com.obleno.omsdk.n.h) b).a = jsonObject;
            json = jsonObject.toString();
        }
        return json;
    }
}
