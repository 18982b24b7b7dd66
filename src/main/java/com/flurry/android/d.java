/*
 * A task that calls one FlurryAgent helper with the context only when the agent's w flag is false.
 * It then always calls a second helper with the context and the stored flag.
 */
package com.flurry.android;

import android.content.Context;

final class d implements Runnable {
    private FlurryAgent c;
    private Context a;
    private boolean b;

    d(final FlurryAgent agent, Context context, boolean flag) {
        this.c = agent;
        this.a = context;
        this.b = flag;
    }

    @Override
    public final void run() {
        if (!this.c.w) {
            FlurryAgent.access$3800(this.c, this.a);
        }

        FlurryAgent.access$3900(this.c, this.a, this.b);
    }
}
