package ipresolver51;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class IpResolver51App extends SingleFrameApplication {
    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        show(new IpResolver51View(this));
    }

    /**
     * Windows shown by the application need no additional configuration.
     */
    @Override protected void configureWindow(java.awt.Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of IpResolver51App
     */
    public static IpResolver51App getApplication() {
        // Returns the instance that launch created, so this works only after main has started the
        // application.
        return Application.getInstance(IpResolver51App.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // launch builds the application instance and calls startup, which opens the main frame.
        launch(IpResolver51App.class, args);
    }
}
