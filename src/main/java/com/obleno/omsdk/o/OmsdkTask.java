/*
 * Base state read by the subclass tasks: the target session ids, the JSON payload and the
 * duration.
 */
package com.obleno.omsdk.o;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class OmsdkTask extends d {
    public final long duration;
    public final HashSet sessionIds;
    public final JSONObject jsonObject;

    public OmsdkTask(c contextType, HashSet<String> sessionIds, JSONObject jsonObject, long duration) {
        super(contextType);
        // Copying keeps the targets unaffected by later changes to the caller's set.
        this.sessionIds = new HashSet<String>(sessionIds);
        this.jsonObject = jsonObject;
        this.duration = duration;
    }
}
