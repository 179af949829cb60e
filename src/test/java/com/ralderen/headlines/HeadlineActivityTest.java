/*
 * Robolectric tests that drive HeadlineActivity against a local image search server started before
 * each test and stopped after. Timing rests on AsyncTask's serial executor: holdFetches parks a
 * blocking task at its head so later fetches wait, and awaitFetches queues a no-op behind them,
 * waits for it, then idles the main looper so results reach the views. The expected picture is
 * whatever the server lists first for the shown headline.
 */
package com.ralderen.headlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import imagesearch.ImageSearchServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HeadlineActivityTest {
	@Rule
	public TemporaryFolder	temporaryFolder	= new TemporaryFolder();
	private HttpServer		imageSearch;

	@Before
	public void startImageSearch() throws IOException {
		// Only the port of the app's configured search URL is used, so the app's fetches reach
		// this server; stubs/images is resolved against the working directory.
		imageSearch = ImageSearchServer.start(Uri.parse(searchURL()).getPort(), new File("stubs/images"));
	}

	@After
	public void stopImageSearch() {
		// Null once a test has stopped the server on purpose, so it is not stopped twice.
		if (imageSearch != null) {
			imageSearch.stop(0);
		}
	}

	@Test
	public void frontPageShowsFilledTextsThenThePictureForTheHeadline() throws Exception {
		CountDownLatch release = holdFetches();
		HeadlineActivity activity = Robolectric.buildActivity(HeadlineActivity.class).setup().get();
		assertEquals(R.drawable.loading_box, shownResource(activity));
		assertFilledTexts(activity);

		release.countDown();
		awaitFetches();
		// The test expects the image's tag to be the URL it was fetched from, the server's first
		// answer for the shown headline.
		assertEquals(firstImageFor(text(activity, R.id.headline)), image(activity).getTag());
	}

	@Test
	public void buttonGivesNewTextsAndFetchesTheirPicture() throws Exception {
		HeadlineActivity activity = Robolectric.buildActivity(HeadlineActivity.class).setup().get();
		awaitFetches();
		ViewGroup page = (ViewGroup) activity.findViewById(R.id.masthead).getParent();
		// The button is taken as the last child of the masthead's parent, so this depends on the
		// layout's order of views.
		Button button = (Button) page.getChildAt(page.getChildCount() - 1);
		button.performClick();

		assertEquals(R.drawable.loading_box, shownResource(activity));
		assertFilledTexts(activity);
		awaitFetches();
		assertEquals(firstImageFor(text(activity, R.id.headline)), image(activity).getTag());
	}

	@Test
	public void wordsWithDollarOrBackslashAreFilledInAsWritten() throws Exception {
		HeadlineActivity activity = Robolectric.buildActivity(HeadlineActivity.class).setup().get();
		RandomArrayList<String> places = new RandomArrayList<String>();
		// $ and \ are special in a regex replacement string, so this catches words filled in
		// through replaceAll without quoting; the test relies on the new headline using a place.
		places.add("Ca$h \\ Town");
		Field field = HeadlineActivity.class.getDeclaredField("places");
		field.setAccessible(true);
		field.set(activity, places);
		activity.generateHeadline(null);
		assertTrue(text(activity, R.id.headline).contains("Ca$h \\ Town"));
	}

	@Test
	public void recreateRestoresTextsAndFetchesThePictureAgain() throws Exception {
		ActivityController<HeadlineActivity> controller = Robolectric.buildActivity(HeadlineActivity.class).setup();
		awaitFetches();
		String masthead = text(controller.get(), R.id.masthead);
		String headline = text(controller.get(), R.id.headline);

		// recreate destroys and rebuilds the activity, so the texts must come back from saved
		// state and the picture is fetched anew.
		HeadlineActivity recreated = controller.recreate().get();
		assertEquals(masthead, text(recreated, R.id.masthead));
		assertEquals(headline, text(recreated, R.id.headline));
		awaitFetches();
		assertEquals(firstImageFor(headline), image(recreated).getTag());
	}

	@Test
	public void noPhotoWhenTheSearchFindsNothingOrTheServiceIsDown() throws Exception {
		imageSearch.stop(0);
		// With an empty folder every search answers nothing, so the fetch reads no URL and
		// no_photo shows with no tag.
		imageSearch = ImageSearchServer.start(Uri.parse(searchURL()).getPort(), temporaryFolder.newFolder());
		HeadlineActivity activity = Robolectric.buildActivity(HeadlineActivity.class).setup().get();
		awaitFetches();
		assertEquals(R.drawable.no_photo, shownResource(activity));
		assertNull(image(activity).getTag());

		imageSearch.stop(0);
		// With no server the next fetch fails to connect, and the caught exception gives no_photo.
		imageSearch = null;
		activity.generateHeadline(null);
		awaitFetches();
		assertEquals(R.drawable.no_photo, shownResource(activity));
	}

	@Test
	public void cancelledFetchHandsNothingOn() throws Exception {
		CountDownLatch release = holdFetches();
		ActivityController<HeadlineActivity> controller = Robolectric.buildActivity(HeadlineActivity.class).setup();
		// The activity is destroyed while its fetch is held, and the test expects that fetch to
		// change nothing once released.
		controller.pause().stop().destroy();
		release.countDown();
		awaitFetches();
		assertEquals(R.drawable.loading_box, shownResource(controller.get()));
		assertNull(image(controller.get()).getTag());
	}

	/** Blocks AsyncTask's serial executor: the fetches queued meanwhile wait for the release. */
	private static CountDownLatch holdFetches() {
		// Only one task runs at a time on SERIAL_EXECUTOR, so while this one blocks, every fetch
		// started later queues behind it; without the countDown, awaitFetches times out after 10
		// seconds.
		CountDownLatch release = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return release;
	}

	/** AsyncTask runs one task at a time: once this one has run, every earlier fetch has posted its result. */
	static void awaitFetches() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// onPostExecute is posted to the main looper, which Robolectric runs only when idled.
		ShadowLooper.idleMainLooper();
	}

	private static void assertFilledTexts(Activity activity) throws IOException {
		String masthead = text(activity, R.id.masthead);
		List<String> names = assetLines(activity, "newspaper_names.txt");
		// A masthead is a listed city, a space and a listed name: for "Lisbon Post", city "Lisbon"
		// leaves substring(7), "Post", to be found among the names.
		assertTrue(masthead, assetLines(activity, "newspaper_cities.txt").stream().anyMatch(
				city -> masthead.startsWith(city + " ") && names.contains(masthead.substring(city.length() + 1))));

		String headline = text(activity, R.id.headline);
		assertFalse(headline, headline.contains("["));
		// Each template is quoted and each lowercase [slot] is cut out as \E.+\Q, so "Fire in
		// [place]" becomes \QFire in \E.+\Q\E, matching any filled-in text after "Fire in ".
		assertTrue(headline, assetLines(activity, "headlines.txt").stream().anyMatch(
				line -> headline.matches(Pattern.quote(line).replaceAll("\\[[a-z]+\\]", "\\\\E.+\\\\Q"))));
	}

	private static List<String> assetLines(Activity activity, String asset) throws IOException {
		return Arrays.asList(new String(activity.getAssets().open(asset).readAllBytes(), "UTF-8").split("\n"));
	}

	private static String firstImageFor(String headline) throws IOException {
		URL search = new URL(searchURL() + URLEncoder.encode(headline, "UTF-8"));
		// Asks the running server itself, so the expected URL follows its ranking and is null when
		// nothing matches.
		try (BufferedReader answer = new BufferedReader(new InputStreamReader(search.openStream()))) {
			return answer.readLine();
		}
	}

	private static String searchURL() {
		return RuntimeEnvironment.getApplication().getString(R.string.image_search_url);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static ImageView image(Activity activity) {
		return activity.findViewById(R.id.headline_image);
	}

	private static int shownResource(Activity activity) {
		return shadowOf(image(activity).getDrawable()).getCreatedFromResId();
	}
}
