/*
 * Application subclass that adds nothing to android.app.Application.
 */
package my.garlelio;

import android.app.Application;

public class MyApplication extends Application {
}
