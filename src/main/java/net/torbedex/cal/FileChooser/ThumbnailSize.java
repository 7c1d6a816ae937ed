package net.torbedex.cal.FileChooser;

import com.c.a.b.a.e;

import net.torbedex.cal.CalActivity;

public interface ThumbnailSize {
	
	/**
	 * A 20 dp square in pixels; density 2.0 gives 40 by 40.
	 */
	public static final e thumbnailSize = new e(
			(int)(20 * CalActivity.density),
			(int)(20 * CalActivity.density));

}
