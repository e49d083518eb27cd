// Stand-in for the app's shrunk event bus class: otto's Bus does the work, with one shared
// instance, a.a.
package com.squareup.a;

import com.squareup.otto.Bus;

public class a extends Bus {

    public static final a a = new a();
}
