// Stand-in for the OM SDK's base task: an AsyncTask over a context, with a hook for the result.
package com.obleno.omsdk.o;

import android.os.AsyncTask;

public abstract class d extends AsyncTask<Object, Void, Object> {
    protected final c b;

    public d(c contextType) {
        this.b = contextType;
    }

    public void a(String result) {
    }
}
