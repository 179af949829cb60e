/*
 * Turns a headline into a picture in two requests on a background thread: the search URL plus the
 * encoded headline yields a list of image URLs, of which only the first is downloaded and decoded.
 * onPostExecute then runs on the main thread and passes the activity either the bitmap with the
 * URL it came from, kept in imageURL between the two steps, or the no_photo drawable.
 */
package com.ralderen.headlines;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the image search service (R.string.image_search_url) for the headline, downloads the first
 * image it answers with and hands it to the activity. A cancelled task hands nothing on.
 */
public class FetchImageTask extends AsyncTask<String, Void, Bitmap> {
	private final HeadlineActivity	activity;
	private final String			searchURL;
	private String					imageURL;

	public FetchImageTask(HeadlineActivity activity) {
		this.activity = activity;
		searchURL = activity.getString(R.string.image_search_url);
	}

	@Override
	protected Bitmap doInBackground(String... headline) {
		try {
			// The service answers with one image URL a line, best match first.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new URL(searchURL + URLEncoder.encode(headline[0], "UTF-8")).openStream(), "UTF-8"));
			imageURL = br.readLine();
			br.close();
			if (imageURL == null) {
				return null;
			}

			InputStream in = new URL(imageURL).openStream();
			// decodeStream gives null for data it cannot decode, which also leads to no_photo.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			Log.e("FetchImageTask", "Could not fetch an image for " + headline[0], e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			activity.setHeadlineImage(bitmap, imageURL);
		} else {
			activity.setHeadlineImage(R.drawable.no_photo);
		}
	}
}
