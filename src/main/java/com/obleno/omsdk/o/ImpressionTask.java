/*
 * Sends an impression: the background step serialises jsonObject every time, and the post-execute
 * step passes that string with duration to each registered session whose id is in sessionIds, then
 * to super.a.
 */
package com.obleno.omsdk.o;

import com.obleno.omsdk.g.p;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public final class ImpressionTask extends OmsdkTask {
    public ImpressionTask(c contextType, HashSet<String> sessionIds, JSONObject jsonObject, long duration) {
        super(contextType, sessionIds, jsonObject, duration);
    }

    @Override
    public final void a(String result) {
        // Unlike the context update, this dispatches without checking the result for emptiness.
        com.obleno.omsdk.j.c registry = com.obleno.omsdk.j.c.c;
        if (registry != null) {
            Iterator iterator = Collections.unmodifiableCollection(registry.a).iterator();
            while (iterator.hasNext()) {
                p session = (p) iterator.next();
                // Sessions whose h is absent from the copied id set are skipped.
                if (this.sessionIds.contains(session.h)) {
                    session.e_2.a(result, duration);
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
    public final Object doInBackground(Object[] params) {
        return jsonObject.toString();
    }
}
