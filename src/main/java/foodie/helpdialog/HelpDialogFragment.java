/*
 * Shows a paged help dialog whose text, image, optional title and row of page indicators are all
 * chosen from the 1-based currentPage, which left-to-right and right-to-left swipes move back and
 * forth between 1 and lastPage. The hosting activity's rimi flag adds a seventh page and indicator
 * and puts a title on every page. Only the skip button dismisses the dialog, and dismissal stores
 * first_time_use as false in the activity's preferences.
 */
package foodie.helpdialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.SwipeDetector;
import foodie.mock.foodie4mock.cart.CartSwipeListener;

import java.util.ArrayList;
import java.util.List;

public class HelpDialogFragment extends DialogFragment implements View.OnClickListener {

	View mainView;
	TextView title;
	Button skip;
	protected TextView contents;
	protected View rec1, rec2, rec3, rec4, rec5, rec6, rec7;
	protected ImageView img;
	protected String[] helpContents;
	String[] helpTitles;
	protected TypedArray helpImages;
	/**
	 * Pages are 1-based while the content arrays and recs are 0-based, so every lookup subtracts
	 * one.
	 */
	protected int currentPage = 1;
	int firstPage = 1;
	
	MasterFragmentActivity root;
	SwipeDetector swipeDetector;
	/**
	 * Must not exceed the length of the help arrays or the size of recs, or rendering the last
	 * page reads past their ends.
	 */
	protected int lastPage = 6;
	int screenWidth;

	/**
	 * Order matters: the view at index i is highlighted when i equals currentPage - 1.
	 */
	protected List<View> recs = new ArrayList<View>();
	
	@Override
	public void onDismiss(DialogInterface dialog) {

		// commit writes synchronously, so the flag is stored before dismissal finishes.
		SharedPreferences prefs = root.getPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("first_time_use", false);
		edit.commit();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The hosting activity must be a MasterFragmentActivity or this cast throws.
		root = (MasterFragmentActivity) getActivity();
		
		this.setLastPage();

	}

	/**
	 * Sets page count depending on number of pages in rimi-tutorial
	 */
	protected void setLastPage() {
		if (root.rimi) {
			lastPage = 7;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.help_fragment_dialog, container,
				false);

		initView();

		renderView();

		// Back presses and outside touches no longer close the dialog, so the skip button's
		// dismiss is the only exit in this class.
		setCancelable(false);

		return mainView;
	}

	private void initView() {

		// A fully transparent background leaves only the inflated layout visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));		
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		root.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		
        // The first threshold is a tenth of the screen width, e.g. 108 px on a 1080-px-wide
        // display; 140 is passed as the second argument.
        swipeDetector = new SwipeDetector(new HelpSwipeListener(), screenWidth / 10, 140);

		img = (ImageView) mainView.findViewById(R.id.help_img);
		title = (TextView) mainView.findViewById(R.id.help_title);
		contents = (TextView) mainView.findViewById(R.id.help_contents);
		skip = (Button) mainView.findViewById(R.id.help_skip);

		rec1 = mainView.findViewById(R.id.help_rectangle_1);
		rec2 = mainView.findViewById(R.id.help_rectangle_2);
		rec3 = mainView.findViewById(R.id.help_rectangle_3);
		rec4 = mainView.findViewById(R.id.help_rectangle_4);
		rec5 = mainView.findViewById(R.id.help_rectangle_5);
		rec6 = mainView.findViewById(R.id.help_rectangle_6);

		this.addViewsToTheList();

		// Added after the six base indicators, so it lands at index 6 and lights up on page 7.
		if (root.rimi) {
			rec7 = mainView.findViewById(R.id.help_rectangle_7);
			recs.add(rec7);
		}
		
		LinearLayout rootView = (LinearLayout) mainView.findViewById(R.id.help_root);

		rootView.setClickable(true);
		rootView.setFocusable(true);
		rootView.setOnTouchListener(swipeDetector);
		
		skip.setOnClickListener(this);

		// Loaded here because renderView runs right after initView and needs them.
		helpContents = getResources().getStringArray(R.array.help_contents_array);
		helpTitles = getResources().getStringArray(R.array.help_titles_array);
		
		helpImages = getResources().obtainTypedArray(R.array.help_images);
	}

	protected void addViewsToTheList() {
		recs.add(rec1);
		recs.add(rec2);
		recs.add(rec3);
		recs.add(rec4);
		recs.add(rec5);
		recs.add(rec6);
	}

	private void renderView() {

		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(200);
		fadeIn.setFillAfter(true);

		setContents();

		// Outside rimi mode the title keeps its layout text and is shown only on the first page.
		if (root.rimi) {
			title.setText(helpTitles[currentPage - 1]);
		}

		if (currentPage == firstPage) {
			title.setVisibility(View.VISIBLE);
		} else if (!root.rimi) {
			title.setVisibility(View.GONE);
		}

		// On the final page the same button reads as close instead of skip.
		if (currentPage == lastPage)
			skip.setText(R.string.help_close);
		else
			skip.setText(R.string.help_skip);

		for (int i = 0; i < recs.size(); i++) {
			if (i == currentPage - 1)
				recs.get(i)
						.setBackgroundDrawable(
								getResources()
										.getDrawable(
												R.drawable.help_dialog_rectangle_active));
			else
				recs.get(i).setBackgroundDrawable(
						getResources().getDrawable(
								R.drawable.help_dialog_rectangle));
		}

		// One animation instance is shared, so both views fade in together over 200 ms and stay
		// opaque.
		contents.startAnimation(fadeIn);
		img.startAnimation(fadeIn);
		
	}

	protected void setContents() {

		// Page 3, for example, shows helpContents[2] and image 2.
		String helpContent = helpContents[currentPage - 1];
		Drawable helpImage = helpImages.getDrawable(currentPage - 1);

		contents.setText(helpContent);
		img.setImageDrawable(helpImage);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.help_skip:
			// The typed array is recycled before dismissal and must not be read afterwards.
			helpImages.recycle();
			this.dismiss();
			break;
		}
	}

	private void previousPage() {
		// Swiping back on page 1 does nothing.
		if (currentPage > 1) {
			currentPage--;
			renderView();
		}
	}

	private void nextPage() {
		// Swiping forward on the last page does nothing.
		if (currentPage < lastPage) {
			currentPage++;
			renderView();
		}
	}

	public class HelpSwipeListener implements CartSwipeListener
	{
		@Override
		public void onSwipe(float deltaX, float deltaY) {
			
		}

	

		@Override
		public void onSwipeFinish(SwipeDetector.Action action, SwipeDetector.Action actionDetected) {
			// Any other action leaves the page unchanged.
			if (action == SwipeDetector.Action.LR)
				previousPage();
			else if (action == SwipeDetector.Action.RL)
				nextPage();

		}
	}
	
}
