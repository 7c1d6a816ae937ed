/*
 * Thumbnail size of 20 density-scaled pixels square, such as 40 by 40 at density 2.
 */
package net.torbedex.cal.FileChooser;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import net.torbedex.cal.CalActivity;

public interface ThumbnailSize {
	
	public static final ImageSize thumbnailSize = new ImageSize(
			(int)(20 * CalActivity.density),
			(int)(20 * CalActivity.density));

}
