/*
 * Builds random newspaper front pages: loadWords reads template lines and word lists from text
 * assets, and generateHeadline fills each bracketed placeholder in a random template with a random
 * word, sets a random masthead, and starts a FetchImageTask with the finished headline text. The
 * lists must be loaded before any headline is generated. fetchImageTask is the one shared piece of
 * background state: it is cancelled before a new one starts and when the activity is destroyed.
 * The two setHeadlineImage methods post their view changes to the UI thread, so they can be called
 * from the fetch.
 */
package com.ralderen.headlines;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

public class HeadlineActivity extends Activity {
	private TextView				headline;
	private TextView				masthead;
	private ImageView			image;

	private RandomArrayList<String>	headlines;
	private RandomArrayList<String>	people;
	private RandomArrayList<String>	places;
	private RandomArrayList<String>	things;
	private RandomArrayList<String>	events;
	private RandomArrayList<String>	shows;

	private RandomArrayList<String>	newspaperCities;
	private RandomArrayList<String>	newspaperNames;

	/**
	 * Cancelled and replaced by generateHeadline, and cancelled again in onDestroy.
	 */
	private FetchImageTask			fetchImageTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		headline = findViewById(R.id.headline);
		masthead = findViewById(R.id.masthead);
		image = findViewById(R.id.headline_image);

		Typeface customFont = Typeface.createFromAsset(getAssets(), "dirtyheadline.ttf");
		headline.setTypeface(customFont);

		customFont = Typeface.createFromAsset(getAssets(), "OLDENGL.TTF");
		masthead.setTypeface(customFont);

		// Must run before generateHeadline below, which picks from these lists.
		loadWords();

		// On recreation the saved texts are shown instead of new ones. The image is not taken from
		// the bundle, so it is fetched again for the restored headline.
		if (savedInstanceState != null) {
			// Restore the saved texts and fetch the image again.
			headline.setText(savedInstanceState.getString("headline"));
			masthead.setText(savedInstanceState.getString("masthead"));

			fetchImageTask = new FetchImageTask(this);
			// getHeadline reads back the text set just above, so the fetch matches the restored
			// headline.
			fetchImageTask.execute(getHeadline());
		} else {
			// No button triggered this call, so the view is null; it is only passed on to
			// generateMasthead, which does not read it.
			generateHeadline(null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cleanup code on destroy
		if (fetchImageTask != null) {
			fetchImageTask.cancel(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("masthead", getMasthead());
		savedInstanceState.putString("headline", getHeadline());
		// The tag is set only by setHeadlineImage(Bitmap, String), so it is null until an image
		// has arrived.
		savedInstanceState.putString("imageURL", (String) image.getTag());
	}

	// Generate headline button
	public void generateHeadline(View view) {
		// Attempt to free up some memory by manually calling the garbage
		// collector.
		System.gc();

		// Kill any previous image fetching thread.
		if (fetchImageTask != null) {
			fetchImageTask.cancel(true);
			fetchImageTask = null;
		}

		generateMasthead(view);

		// Each loop replaces one occurrence at a time, so repeated placeholders each get their own
		// word; for example "[people] sues [people]" can become two different names.
		// quoteReplacement stops a "$" or "\" in a word from being read as a regex replacement
		// reference.
		String headlineTxt = headlines.randomElement();
		try {
			while (headlineTxt.indexOf("[people]") > -1) {
				headlineTxt = headlineTxt.replaceFirst("\\[people\\]", Matcher.quoteReplacement(people.randomElement()));
			}
			while (headlineTxt.indexOf("[places]") > -1) {
				headlineTxt = headlineTxt.replaceFirst("\\[places\\]", Matcher.quoteReplacement(places.randomElement()));
			}
			while (headlineTxt.indexOf("[things]") > -1) {
				headlineTxt = headlineTxt.replaceFirst("\\[things\\]", Matcher.quoteReplacement(things.randomElement()));
			}
			while (headlineTxt.indexOf("[events]") > -1) {
				headlineTxt = headlineTxt.replaceFirst("\\[events\\]", Matcher.quoteReplacement(events.randomElement()));
			}
			while (headlineTxt.indexOf("[shows]") > -1) {
				headlineTxt = headlineTxt.replaceFirst("\\[shows\\]", Matcher.quoteReplacement(shows.randomElement()));
			}
			headline.setText(headlineTxt);

			// The loading box stays until the task supplies an image through setHeadlineImage.
			image.setImageResource(R.drawable.loading_box);
			fetchImageTask = new FetchImageTask(this);
			fetchImageTask.execute(getHeadline());
		} catch (Exception e) {
			// An empty list makes randomElement throw, which ends up here. The headline keeps its
			// old text, but the masthead has already changed.
			Log.e("HeadlineActivity", "Caught error generating headline!  headlineTxt = " + headlineTxt);
			e.printStackTrace();
		}
	}

	public void generateMasthead(View view) {
		// A random city and a random name joined by a space, so both lists must be non-empty.
		masthead.setText(newspaperCities.randomElement() + " " + newspaperNames.randomElement());
	}

	/**
	 * The bitmap and tag are set together on the UI thread; the tag is what onSaveInstanceState
	 * stores under "imageURL".
	 */
	public void setHeadlineImage(final Bitmap bitmap, final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				image.setImageBitmap(bitmap);
				image.setTag(tag);
			}
		});
	}

	/**
	 * Also posted to the UI thread; the image tag is left as it was.
	 */
	public void setHeadlineImage(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				image.setImageResource(resourceId);
			}
		});
	}

	private String getHeadline() {
		return headline.getText().toString();
	}

	private String getMasthead() {
		return masthead.getText().toString();
	}

	/**
	 * Each asset is read as UTF-8, one list entry per line, and blank lines become empty entries.
	 * An IOException stops the whole load, so the failing list and every list after it stay null
	 * or partly filled.
	 */
	private void loadWords() {
		BufferedReader br;
		String line;

		try {
			headlines = new RandomArrayList<String>();
			br = new BufferedReader(
					new InputStreamReader(getAssets().open("headlines.txt"), "UTF-8"));

			while ((line = br.readLine()) != null) {
				headlines.add(line);
			}
			br.close();

			people = new RandomArrayList<String>();
			br = new BufferedReader(
					new InputStreamReader(getAssets().open("people.txt"), "UTF-8"));

			while ((line = br.readLine()) != null) {
				people.add(line);
			}
			br.close();

			places = new RandomArrayList<String>();
			br = new BufferedReader(
					new InputStreamReader(getAssets().open("places.txt"), "UTF-8"));

			while ((line = br.readLine()) != null) {
				places.add(line);
			}
			br.close();

			things = new RandomArrayList<String>();
			br = new BufferedReader(
					new InputStreamReader(getAssets().open("things.txt"), "UTF-8"));

			while ((line = br.readLine()) != null) {
				things.add(line);
			}
			br.close();

			events = new RandomArrayList<String>();
			br = new BufferedReader(
					new InputStreamReader(getAssets().open("events.txt"), "UTF-8"));

			while ((line = br.readLine()) != null) {
				events.add(line);
			}
			br.close();

			shows = new RandomArrayList<String>();
			br = new BufferedReader(
					new InputStreamReader(getAssets().open("shows.txt"), "UTF-8"));

			while ((line = br.readLine()) != null) {
				shows.add(line);
			}
			br.close();

			newspaperCities = new RandomArrayList<String>();
			br = new BufferedReader(new InputStreamReader(
					getAssets().open("newspaper_cities.txt"), "UTF-8"));

			while ((line = br.readLine()) != null) {
				newspaperCities.add(line);
			}
			br.close();

			newspaperNames = new RandomArrayList<String>();
			br = new BufferedReader(new InputStreamReader(
					getAssets().open("newspaper_names.txt"), "UTF-8"));

			while ((line = br.readLine()) != null) {
				newspaperNames.add(line);
			}
			br.close();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
