package base;

import android.app.Application;

/**
 * The application base class: MainApp adds its own start-up on top of the framework's.
 */
public class BaseApplication extends Application {
}
