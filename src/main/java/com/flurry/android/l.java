/*
 * A task that passes the held b's b and a fields to a FlurryAgent helper.
 */
package com.flurry.android;

final class l implements Runnable {
    private b a;

    l(final b holder) {
        this.a = holder;
    }

    @Override
    public final void run() {
        FlurryAgent.access$4200(this.a.b, this.a.a);
    }
}
