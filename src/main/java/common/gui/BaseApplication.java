/*
 * Application subclass that adds no behaviour of its own.
 */
package common.gui;

import android.app.Application;

public class BaseApplication extends Application {
}
