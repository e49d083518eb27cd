// Stand-in for the push-messaging service's Application base class; no push messages are
// received, so it is the plain framework Application.
package com.jaldevio.babycrying;

import android.app.Application;

public class AirBopApplication extends Application {
}
