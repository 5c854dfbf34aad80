package taxi.step.driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (./start in the README): the app from its launcher, the host's part played for
 * start.seconds; with start.login and start.password it types them in and taps the login button.
 * Prints the visible texts of the screen in front and saves it as a PNG (start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        String login = System.getProperty("start.login", "");
        if (login.isEmpty()) {
            host.launch();
        } else {
            host.login(login, System.getProperty("start.password", ""));
        }
        host.run(Double.parseDouble(System.getProperty("start.seconds", "10")));
        System.out.println("== " + host.top().getClass().getSimpleName());
        for (String text : host.texts()) {
            System.out.println(text);
        }
        String png = System.getProperty("start.png", "target/screen.png");
        host.png(png);
        System.out.println("== saved " + png);
    }
}
