package base;

import android.app.Application;

/**
 * The application base class of App.
 */
public class BaseApplication extends Application {

	public BaseApplication() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
