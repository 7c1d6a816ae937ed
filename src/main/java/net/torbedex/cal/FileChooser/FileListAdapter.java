/*
 * Binds the chooser's FileItem list to rows showing an icon, the name and the detail text. getView
 * reuses inflated rows through a ViewHolder stored in each row's tag. It picks a folder or back
 * icon by comparing the detail text with the labels passed in, and other icons by file extension.
 * For image files it loads a small thumbnail asynchronously, and the icon's tag records the path
 * each row currently shows so a thumbnail that arrives after the row is recycled is dropped.
 */
package net.torbedex.cal.FileChooser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.R;

@SuppressLint("DefaultLocale")
public class FileListAdapter extends ArrayAdapter {
    /**
     * items is kept so rows can be read back typed by position.
     */
    private Context context;
    private int rowLayout;
    private List<FileItem> items;
    private String folderLabel;
    private String parentLabel;
 
    /**
     * Returns the typed item, so callers of the generic adapter API get a FileItem.
     */
    @Override
    public Object getItem(int i) {
        return getFileItem(i);
    }

    public FileListAdapter(Context context, int rowLayout, List<FileItem> items, String folderLabel, String parentLabel) {
        super(context, rowLayout, items);
        this.context = context;
        this.rowLayout = rowLayout;
        this.items = items;
        this.folderLabel = folderLabel;
        this.parentLabel = parentLabel;
    }
 
    public FileItem getFileItem(int i) {
        return items.get(i);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The row is inflated without attaching it so the list view places it itself; the holder
        // saves the three view lookups for reuse.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(rowLayout, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.detailsView = (TextView) convertView.findViewById(R.id.details);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileItem file = items.get(position);
        if (file != null) {
        	// A recycled row starts plain, and the tag names the file whose thumbnail it waits for.
        	holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	holder.icon.setTag(file.getPath());
        	// Folder and parent rows are recognised by their detail text, not by their flags, so
        	// these labels must be the same strings the activity used as details.
        	if (file.getDetails().equalsIgnoreCase(folderLabel))
        		holder.icon.setImageResource(R.drawable.ic_folder);
        	else if(file.getDetails().equalsIgnoreCase(parentLabel))
        		holder.icon.setImageResource(R.drawable.ic_chevron_left);
        	else {
            	// Extensions are matched on the lower-cased name, so Photo.JPG still gets a
            	// thumbnail.
            	String name = file.getName().toLowerCase();
            	if (name.endsWith(".xls") || name.endsWith(".xls"))
            		holder.icon.setImageResource(R.drawable.ic_file);
            	else if (name.endsWith(".doc") || name.endsWith(".docx"))
            		holder.icon.setImageResource(R.drawable.ic_file);
            	else if (name.endsWith(".ppt") || file.getName().endsWith(".pptx"))
            		holder.icon.setImageResource(R.drawable.ic_file);
            	else if (name.endsWith(".pdf"))
            		holder.icon.setImageResource(R.drawable.ic_file);
            	else if (name.endsWith(".apk"))
            		holder.icon.setImageResource(R.drawable.ic_file);
            	else if (name.endsWith(".txt"))
            		holder.icon.setImageResource(R.drawable.ic_file);
            	else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")|| name.endsWith(".gif"))
            	{
            		// The shared image loader is prepared through CalActivity before each request.
            		CalActivity.initImageLoader(getContext());
            		// The holder is captured for the callback; by the time the callback fires, the
            		// row may show another file.
            		final ViewHolder captured = holder;
                	// The request decodes the local file at thumbnail size and is not bound to a
                	// view, so the listener applies the bitmap itself.
                	ImageLoader.getInstance().loadImage("file://" + file.getPath(), ThumbnailSize.thumbnailSize, new SimpleImageLoadingListener() {
                	    @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                			// The result is dropped unless the icon's tag still holds this path;
                			// for example, a row reused for b.png ignores a late load of a.png.
                			if (!imageUri.equals("file://" + captured.icon.getTag()))
                				return;
                			// Thumbnails fill the square by cropping, while the plain icons set
                			// earlier use fit-center.
                			captured.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                			captured.icon.setImageBitmap(loadedImage);
                	    }
                	});
            	}
            	else if (name.endsWith(".zip"))
            		holder.icon.setImageResource(R.drawable.ic_file);
            	else if (name.endsWith(".rtf"))
            		holder.icon.setImageResource(R.drawable.ic_file);
            	else if (name.endsWith(".avi"))
            		holder.icon.setImageResource(R.drawable.ic_file);
            	else if (name.endsWith(".mp3") || name.endsWith(".mp4") || name.endsWith(".m4a") ||name.endsWith(".aac") ||name.endsWith(".ogg"))
            		holder.icon.setImageResource(R.drawable.ic_sound);
            	else if (name.endsWith(".rar"))
            		holder.icon.setImageResource(R.drawable.ic_file);
            	else
            		holder.icon.setImageResource(R.drawable.ic_file);
        	}
            holder.nameView.setText(file.getName());
            holder.detailsView.setText(file.getDetails());

        }
 
        return convertView;
    }
    
    /**
     * Caches a row's child views; one instance lives in the tag of each inflated row.
     */
    class ViewHolder {
        ImageView icon;
		TextView nameView;
        TextView detailsView;
    }
}
