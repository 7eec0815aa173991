package foodie.mock.foodie4mock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The run that Launcher starts inside Robolectric's sandbox; not a test (surefire runs *Test only). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {
	@Test
	public void run() throws Exception {
		// the device is an Estonian phone: its clock runs in Tallinn's time
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Tallinn"));
		AppDriver app = AppDriver.start();
		try {
			for (String step : System.getProperty("launcher.steps", "").split(";"))
				if (!step.trim().isEmpty()) {
					System.out.println("> " + step.trim());
					int toasts = ShadowToast.shownToastCount();
					Intent before = shadowOf(app.activity).peekNextStartedActivity();
					app.step(step.trim());
					// what the step brought: a message, another app that a device would open
					Intent started = shadowOf(app.activity).peekNextStartedActivity();
					if (started != null && started != before && started.getComponent() == null)
						System.out.println("  intent:" + Stream.of(started.getAction(), started.getType(), started.getData(),
								started.getStringExtra(Intent.EXTRA_TEXT)).filter(Objects::nonNull).map(o -> " " + o).collect(Collectors.joining()));
					// the app restarts itself after a sign-in, a sign-out or a new language
					if (app.activity.isFinishing() && shadowOf(app.activity).peekNextStartedActivity() != null)
						app = app.restarted();
					if (ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast() != null)
						System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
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
