/*
 * A task whose non-null string goes to a v helper, after which a new f built from byte 8 and
 * b.d.j() is passed to b.c.a. A null string instead builds an "Unable to launch in app market"
 * message naming b.a and passes it to ai.d and b.d.e.
 */
package com.flurry.android;

final class m implements Runnable {
    private al b;
    private String a;

    m(final al holder, String value) {
        this.b = holder;
        this.a = value;
    }

    @Override
    public final void run() {
        if (this.a != null) {
            v.access$4000(b.d, b.b, this.a);
            b.c.a(new f((byte) 8, b.d.j()));
        } else {
            final String message =
                    "Unable to launch in app market: " + b.a;
            ai.d(v.a, message);
            b.d.e(message);
        }
    }
}
