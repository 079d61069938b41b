// Stand-in for the OM SDK's ad session: its id and a publisher that keeps what it was given.
package com.obleno.omsdk.g;

import java.util.ArrayList;
import java.util.List;

public final class p {
    public final String h;
    public final Publisher e_2 = new Publisher();

    public p(String id) {
        this.h = id;
    }

    public static final class Publisher {
        public final List<String> impressions = new ArrayList<>();
        public final List<String> contextUpdates = new ArrayList<>();

        public void a(String json, long duration) {
            impressions.add(json);
        }

        public void b(String json, long duration) {
            contextUpdates.add(json);
        }
    }
}
