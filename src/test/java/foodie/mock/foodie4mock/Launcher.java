package foodie.mock.foodie4mock;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): runs the app under Robolectric, its host here, against the API
 * replacement, does the steps given in the system property launcher.steps (separated by ';': "tap=TEXT",
 * "type=ID:TEXT", "back"), prints what the screen shows and writes a PNG of it (launcher.png).
 */
public class Launcher {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(LauncherRun.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
