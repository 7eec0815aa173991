package foodie.mock.foodie4mock;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The run that Launcher starts inside Robolectric's sandbox; not a test (surefire runs *Test only). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {
	@Test
	public void run() throws Exception {
		AppDriver app = AppDriver.start();
		try {
			for (String step : System.getProperty("launcher.steps", "").split(";"))
				if (!step.trim().isEmpty()) {
					System.out.println("> " + step.trim());
					app.step(step.trim());
					// the app restarts itself after a sign-in, a sign-out or a new language
					if (app.activity.isFinishing() && shadowOf(app.activity).peekNextStartedActivity() != null)
						app = app.restarted();
				}
			System.out.println("== The screen shows:");
			for (String text : app.texts())
				System.out.println(text);
			File png = new File(System.getProperty("launcher.png", "target/screen.png"));
			app.screenshot(png);
			System.out.println("== Screenshot: " + png.getAbsolutePath());
		} finally {
			app.stop();
		}
	}
}
