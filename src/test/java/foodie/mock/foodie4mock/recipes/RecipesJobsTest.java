package foodie.mock.foodie4mock.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import foodie.mock.foodie4mock.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class RecipesJobsTest {
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void debug() {
		app.tap("Skip");
		app.tap("Open menu");
		app.tap("Recipes");
		app.tap("Search");
		app.search("chee", false);
		for (View w : app.windows()) dump(w, "");
		System.out.println(app.texts());
	}

	void dump(View v, String ind) {
		if (v instanceof SearchView) {
			View f = v.findFocus();
			System.out.println("SV focus=" + f + " hasWindowFocus=" + v.hasWindowFocus());
			android.widget.AutoCompleteTextView t = (android.widget.AutoCompleteTextView) ((SearchView) v).findViewById(v.getResources().getIdentifier("search_src_text", "id", "android"));
			System.out.println("winvis=" + t.getWindowVisibility());
			System.out.println("ACTV " + t + " popup=" + (t == null ? null : t.isPopupShowing()) + " adapter=" + (t == null ? null : t.getAdapter()) + " count=" + (t == null || t.getAdapter() == null ? -1 : t.getAdapter().getCount()) + " enough=" + (t == null ? null : t.enoughToFilter()) + " focus=" + (t == null ? null : t.hasFocus()));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), ind + " ");
	}
}
