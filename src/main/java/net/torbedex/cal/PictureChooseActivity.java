package net.torbedex.cal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictureChooseActivity extends AppCompatActivity {

	/**
	 * Spinner position, shared by every instance because it is static; -1 means nothing is chosen
	 * yet, and getCount then returns 0. Position 0 is the small bundled set, 1 the large set, 2
	 * the curated gallery and higher values 500px categories.
	 */
	public static int selectedCategory = -1;

	/**
	 * Parallel to thumbImageIds and smallImageNames: index i in each of the three arrays must
	 * describe the same image, so entries are added or removed in all of them together.
	 */
	private static final int[] smallImageIds = new int[] {
		R.drawable.img001,
		R.drawable.img002,
		R.drawable.img003,
		R.drawable.img004,
		R.drawable.img005,
		R.drawable.img006,
		R.drawable.img007,
		R.drawable.img008,
		R.drawable.img009,
		R.drawable.img010,
		R.drawable.img011,
		R.drawable.img012,
		R.drawable.img013,
		R.drawable.img014,
		R.drawable.img015,
		R.drawable.img016,
		R.drawable.img017,
		R.drawable.img018
	};

	/**
	 * Grid thumbnails for the small set; getView indexes this array with the same position the
	 * click handler uses for smallImageIds.
	 */
	private static final int[] thumbImageIds = new int[] {
		R.drawable.img001t,
		R.drawable.img002t,
		R.drawable.img003t,
		R.drawable.img004t,
		R.drawable.img005t,
		R.drawable.img006t,
		R.drawable.img007t,
		R.drawable.img008t,
		R.drawable.img009t,
		R.drawable.img010t,
		R.drawable.img011t,
		R.drawable.img012t,
		R.drawable.img013t,
		R.drawable.img014t,
		R.drawable.img015t,
		R.drawable.img016t,
		R.drawable.img017t,
		R.drawable.img018t
	};

	/**
	 * Paired index by index with largeImageNames; the large set has no thumbnail array, so getView
	 * shows these drawables directly.
	 */
	private static final int[] largeImageIds = new int[] {
		R.drawable.img019,
		R.drawable.img020,
		R.drawable.img021,
		R.drawable.img022,
		R.drawable.img023,
		R.drawable.img024,
		R.drawable.img025,
		R.drawable.img026,
		R.drawable.img027,
		R.drawable.img028,
		R.drawable.img029,
		R.drawable.img030,
		R.drawable.img031,
		R.drawable.img032,
		R.drawable.img033,
		R.drawable.img034,
		R.drawable.img035,
		R.drawable.img036
	};

	/**
	 * Names returned by drawableResourceName when a URI matches an entry of smallImageIds.
	 */
	private static final String[] smallImageNames = new String[] {
		"img001",
		"img002",
		"img003",
		"img004",
		"img005",
		"img006",
		"img007",
		"img008",
		"img009",
		"img010",
		"img011",
		"img012",
		"img013",
		"img014",
		"img015",
		"img016",
		"img017",
		"img018"
	};

	private static final String[] largeImageNames = new String[] {
		"img019",
		"img020",
		"img021",
		"img022",
		"img023",
		"img024",
		"img025",
		"img026",
		"img027",
		"img028",
		"img029",
		"img030",
		"img031",
		"img032",
		"img033",
		"img034",
		"img035",
		"img036"
	};
	
	private GridView grid;
	private ImageView progressBar;
	/**
	 * Last parsed "photos" array; it is kept when the spinner moves between fetched categories, so
	 * the grid shows the old results until parsePhotos replaces them.
	 */
	private JSONArray photos = null;
	private PhotoAdapter adapter = null;
	private PhotoFetchTask fetchTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_picture_choose);

		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// The listener below uses adapter, progressBar and grid, which are only assigned further
		// down in onCreate.
		Spinner categoryButton = (Spinner) findViewById(R.id.spinner_toolbar);
		ArrayAdapter categoryAdapter = new ArrayAdapter(this, R.layout.toolbar_spinner_item, getResources().getStringArray(R.array.pref_image_categories));
		categoryAdapter.setDropDownViewResource(R.layout.simple_list_item);
		categoryButton.setAdapter(categoryAdapter);
		categoryButton.setSelection(selectedCategory);
		categoryButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedCategory = position;
				// The bundled sets need only a refresh; any other position starts a new network
				// fetch and shows the progress view until parsePhotos hides it.
				switch (selectedCategory) {
					case 0:
					case 1:
						adapter.notifyDataSetChanged();
						progressBar.setVisibility(View.GONE);
						break;

					default:
						progressBar.setVisibility(View.VISIBLE);
						grid.setSelection(0);

						fetchTask = new PhotoFetchTask();
						fetchTask.execute();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Gallery
		progressBar = (ImageView) findViewById(R.id.progress_bar);
		grid = (GridView) findViewById(R.id.gridview);
		grid.setAdapter(adapter = new PhotoAdapter(this));
		grid.setOnItemClickListener(new GridView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					// The tapped position indexes the same arrays getView used for the current
					// category, so it stays within their length.
					if (selectedCategory < 2) {
						if (selectedCategory == 0) {
							// Small images
							CalActivity.backgroundImageUri = "drawable://" + smallImageIds[position];
						} else {
							// Large images
							CalActivity.backgroundImageUri = "drawable://" + largeImageIds[position];
						}
						// Bundled images have no web page, so the link is cleared and a fixed
						// credit string is used.
						CalActivity.backgroundLink = null;
						CalActivity.backgroundCredit = "(c) Example Software";
					} else {
						// 500px image
						JSONObject photo = photos.getJSONObject(position);
						// The grid tile showed entry 0 of the photo's images array; the chosen
						// background takes entry 1, the second size asked for in PhotoFetchTask.
						CalActivity.backgroundImageUri = photo.getJSONArray("images").getJSONObject(1).getString("url");
						CalActivity.backgroundLink = "https://500px.com" + photo.getString("url");
						// The "user" field is read as a string and parsed again as its own JSON
						// object before the full name is taken.
						JSONObject owner = new JSONObject(photo.getString("user"));
						CalActivity.backgroundCredit = "(c) " + owner.getString("fullname") + "/500px";
					}
				} catch (Exception ex) {
					// Do nothing
				} finally {
					// Runs even when the try block throws, so whatever CalActivity values are
					// current at that point are saved and the activity still closes with
					// RESULT_OK.
					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PictureChooseActivity.this);
					SharedPreferences.Editor edit = p.edit();
					edit.putString("6", CalActivity.backgroundImageUri);
					edit.putString("7", CalActivity.backgroundLink);
					edit.putString("8", CalActivity.backgroundCredit);
					edit.apply();
					PictureChooseActivity.this.setResult(Activity.RESULT_OK);
					PictureChooseActivity.this.finish();
				}
			}
		});

		// Stays visible until a selection of 0 or 1 hides it or a fetch completes in parsePhotos.
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public static String drawableResourceName(String imageUri) {
		boolean isDrawableResource = imageUri.startsWith("drawable://");
		try {
			if (isDrawableResource) {
				// A non-numeric suffix throws NumberFormatException, which is caught below and
				// falls through to "500px".
				int resId = Integer.valueOf(imageUri.substring("drawable://".length()));
				
				// Check small resources
				for (int i = 0; i < smallImageIds.length; ++i) {
					if (smallImageIds[i] == resId) {
						return smallImageNames[i];
					}
				}

				// Check large resources
				for (int i = 0; i < largeImageIds.length; ++i) {
					if (largeImageIds[i] == resId) {
						return largeImageNames[i];
					}
				}
			}
		} catch (NumberFormatException ex) {
			// Do nothing
		}
		return "500px";
	}

	/**
	 * Image view whose height follows its measured width at a fixed ratio, so every grid tile has
	 * the same portrait shape.
	 */
	class RatioImageView extends AppCompatImageView {
		public RatioImageView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int maxWidth, int maxHeight) {
			super.onMeasure(maxWidth, maxHeight);
			int width = getMeasuredWidth();
			// Height is width times 1.77, truncated: a 300-pixel-wide tile becomes 531 pixels
			// tall.
			int height= (int) (width*1.77);
			setMeasuredDimension(width,  height);
		}
	}

	/**
	 * Reads the static selectedCategory and the photos field on every call, so
	 * notifyDataSetChanged is all it needs after either changes.
	 */
	public class PhotoAdapter extends BaseAdapter {
		private Context context;

		public PhotoAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// No items before any choice, and none for fetched categories until the first fetch
			// has stored photos.
			if (selectedCategory == -1 ||
					(selectedCategory > 1 && photos == null)) {
				return 0;
			}
			if (selectedCategory == 0) {
				return smallImageIds.length;
			}
			if (selectedCategory == 1) {
				return largeImageIds.length;
			}
			return photos.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RatioImageView imageView;
			// Every view this adapter creates is a RatioImageView, so a recycled convertView is
			// always of that type.
			if (convertView == null) {
				imageView = new RatioImageView(context);
			} else {
				imageView = (RatioImageView) convertView;
			}
			
			// The tag holds the URL the tile waits for, so a late bitmap for another tile is dropped.
			imageView.setTag(null);
			if (selectedCategory < 2) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (selectedCategory == 0) {
					imageView.setImageResource(thumbImageIds[position]);
				} else {
					imageView.setImageResource(largeImageIds[position]);
				}
			} else {
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// The progress animation stays until the bitmap for this tile's URL arrives.
				imageView.setImageResource(R.drawable.progress_animation);
				try {
					final RatioImageView target = imageView;
					String url = photos
							.getJSONObject(position)
							.getJSONArray("images")
							.getJSONObject(0)
							.getString("url");
					target.setTag(url);
					ImageLoader.getInstance().loadImage(url,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									// The view may have been recycled for another position since
									// the request; a URL that no longer matches the tag is
									// ignored.
									if (!imageUri.equals(target.getTag()))
										return;
									target.setScaleType(ImageView.ScaleType.CENTER_CROP);
									target.setImageBitmap(loadedImage);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									// On failure or cancellation the same URL is requested once
									// more through loadImageInto, whose listener does not try
									// again.
									Log.e("Loading", "FAILED FAILED FAILED");
									super.onLoadingFailed(imageUri, view, failReason);
									loadImageInto(imageUri, target);
								}
								
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
									Log.e("Loading", "CANCELLED CANCELLED CANCELLED");
									super.onLoadingCancelled(imageUri, view);
									loadImageInto(imageUri, target);
								}
							});
				} catch (Exception ex) {
					// JSON lookups that fail for this position are logged and shown as a toast;
					// the tile keeps the progress animation.
					Crashlytics.logException(ex);
					String msg = ex.getLocalizedMessage();
					if (msg != null) {
						Toast.makeText(PictureChooseActivity.this, msg, Toast.LENGTH_LONG).show();
					}
				}
			}
			return imageView;
		}
		
		/**
		 * Second attempt for a tile; the bitmap is applied only if the tile's tag still holds this
		 * URL, and a failure is ignored.
		 */
		private void loadImageInto (String url, final RatioImageView target) {
			ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (!imageUri.equals(target.getTag()))
						return;
					target.setScaleType(ImageView.ScaleType.CENTER_CROP);
					target.setImageBitmap(loadedImage);
				}
			});
		}
	}

	/**
	 * Fetches the photo list for the current selectedCategory on a background thread and hands the
	 * raw JSON text to parsePhotos on the UI thread.
	 */
	private class PhotoFetchTask extends AsyncTask<Void, Object, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Stays empty if building or fetching the URL throws, which makes parsePhotos fail to
			// parse and report the error.
			String result= "";
			try {
				String category;
				StringBuilder url = new StringBuilder();
				String apiKey = "YOUR_500PX_CONSUMER_KEY";
				// The setting "host.api.500px.com" may point the API at another host.
				String api = System.getProperty("host.api.500px.com", "https://api.500px.com");
				// Category 2 reads a fixed gallery's items; every other category asks for editors'
				// photos filtered by the name at the same position in R.array.image_categories,
				// which must therefore line up with the spinner's entries.
				if (selectedCategory == 2) {
					// Curated gallery
					url.append(api + "/v1/users/12345678");
					url.append("/galleries/87654321/items");
					url.append("?consumer_key=" + apiKey);
				} else {
					category = getResources().getStringArray(R.array.image_categories)[selectedCategory];
					url.append(api + "/v1/photos");
					url.append("?consumer_key=" + apiKey);
					url.append("&feature=editors");
					url.append("&only=" + category);
				}
				// Both branches already began the query with consumer_key, so each later parameter
				// starts with "&". For position 3 the result is api +
				// "/v1/photos?consumer_key=...&feature=editors&only=<name>&sort=highest_rating&page=1&rpp=100&image_size[]=3&image_size[]=5".
				url.append("&sort=highest_rating");
				url.append("&page=1");
				url.append("&rpp=100");
				url.append("&image_size[]=3");
				url.append("&image_size[]=5");
				result = fetchUrl(url.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				// Do nothing
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			parsePhotos(result);
		}

		/**
		 * Replaces photos with the response's "photos" array and refreshes the grid. Empty or
		 * malformed JSON throws before the progress view is hidden, so it stays visible while the
		 * error is logged and toasted.
		 */
		protected void parsePhotos(String json) {
			super.onPostExecute(json);

			try {
				JSONObject image = new JSONObject(json);
				photos = image.getJSONArray("photos");

				adapter.notifyDataSetChanged();

				progressBar.setVisibility(View.GONE);
			} catch (Exception ex) {
				Crashlytics.logException(ex);
				String msg = ex.getLocalizedMessage();
				if (msg != null) {
					Toast.makeText(PictureChooseActivity.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Performs a blocking GET and returns the body with its line breaks removed, which JSON
	 * parsing does not need. Any error returns an empty string after logging; the toast is posted
	 * through runOnUiThread because this runs on the fetch task's worker thread. Closing the
	 * stream in finally can still throw IOException to the caller.
	 */
	private String fetchUrl(String url) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try{
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.connect();
			iStream = urlConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
			StringBuffer sb  = new StringBuffer();
			String line = "";
			while( ( line = br.readLine())  != null){
				sb.append(line);
			}
			data = sb.toString();
			br.close();
		} catch(Exception ex){
			Crashlytics.logException(ex);
			final String msg = ex.getLocalizedMessage();
			if (msg != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(PictureChooseActivity.this, msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		} finally {
			if (iStream != null) iStream.close();
			if (urlConnection != null) urlConnection.disconnect();
		}
		return data;
	}
}
