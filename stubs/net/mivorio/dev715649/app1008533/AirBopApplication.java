// Stand-in for the AirBop push-messaging base application: a plain Application, no push messaging.
package net.mivorio.dev715649.app1008533;

import android.app.Application;

public class AirBopApplication extends Application {
}
