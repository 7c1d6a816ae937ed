/*
 * Shows the release notes screen with the version name, a link that opens this app's store page,
 * and a button that closes it. Status bar colouring runs only on API 21 and above because
 * setStatusBarColor needs that level.
 */
package net.torbedex.cal;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.torbedex.cal.Utils.ThemedActivity;

public class ReleaseNotesActivity extends ThemedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.release_notes);

	    // Set status bar to dark theme color
		if (Build.VERSION.SDK_INT >= 21)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(0xFF202020);
		}
		
		// Panels
		final TextView releaseView = (TextView) findViewById(R.id.release);
		final TextView rateView = (TextView) findViewById(R.id.rate);
		final TextView doneView = (TextView) findViewById(R.id.done);
		
		// Release
		releaseView.setText(R.string.version_name);
		
		// Rate
		rateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store URL is built from the running package name, so the link follows
				// whatever package the app is installed under.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
			}
		});
		
		// Done
		doneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
}
