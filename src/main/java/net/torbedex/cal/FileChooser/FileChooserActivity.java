/*
 * Lets the user browse folders and pick one file, then returns that file's absolute path to the
 * caller. onCreate reads an optional starting folder and extension list from the launching intent.
 * It also sets up a toolbar through an AppCompat delegate and lists the first folder.
 * loadDirectory rebuilds the adapter whenever currentDir changes, whether from a row tap or the
 * back key, and onKeyDown and loadDirectory both test currentDir against the external storage
 * root. Tapping a file finishes with RESULT_OK and the path under FILE_SELECTED, while backing out
 * past the root finishes with RESULT_CANCELED.
 */
package net.torbedex.cal.FileChooser;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.torbedex.cal.R;
import net.torbedex.cal.Utils.ThemedActivity;

public class FileChooserActivity extends ListActivity {
	
    private File currentDir;
    private File selectedFile;
    private FileFilter fileFilter;
    private ArrayList<String> extensions;
    private FileListAdapter adapter;
    private String folderLabel;
    private String parentFolderLabel;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is set before super.onCreate so the window is created with it.
    	setTheme(ThemedActivity.getThemeId(this));
        super.onCreate(savedInstanceState);
        
        folderLabel = getString(R.string.cmn_folder);
        parentFolderLabel = getString(R.string.cmn_parent_folder);
        
        // ListActivity has no AppCompat support, so a delegate supplies the toolbar as action bar;
        // its callback returns null and ignores action mode events.
        AppCompatDelegate delegate = AppCompatDelegate.create(this, new AppCompatCallback() {
			@Override public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) { return null; }
			@Override public void onSupportActionModeStarted(ActionMode mode) {}
			@Override public void onSupportActionModeFinished(ActionMode mode) {} });
        delegate.onCreate(savedInstanceState);
        delegate.setContentView(R.layout.activity_file_chooser);
        
        // The toolbar can only be found after the delegate has set the content view.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(toolbar);
        delegate.getSupportActionBar().setTitle(R.string.attachment_type_30);
        toolbar.setTitleTextColor(Color.WHITE);
        // The back arrow is tinted white to match the title, and when the drawable cannot be
        // loaded no up button is shown.
        Drawable back = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        if (back != null) {
        	back.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        	delegate.getSupportActionBar().setHomeAsUpIndicator(back);
        	delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both extras are optional; without EXTENSIONS no filter is set and every entry is
            // listed.
            if (extras.getString("STARTING PATH") != null)
                currentDir = new File(extras.getString("STARTING PATH"));
            if (extras.getStringArrayList("EXTENSIONS") != null) {
                extensions = extras.getStringArrayList("EXTENSIONS");
                fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Folders always pass so navigation stays possible. A file passes only
                        // when the text from its last dot onward matches an entry exactly, dot
                        // included and case-sensitive: for report.final.PDF the key is .PDF, which
                        // an entry of .pdf does not match; a name with no dot never passes.
                        return file.isDirectory()
                                || (file.getName().contains(".") && extensions.contains(file.getName().substring(file.getName().lastIndexOf("."))));
                    }
                };
            }
        }

        // With no starting path given, the chooser opens at the external storage root.
        if (currentDir == null)
            currentDir = Environment.getExternalStorageDirectory();
        loadDirectory(currentDir);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
    	switch (item.getItemId()) { 
    	// The toolbar up button closes the chooser at once instead of stepping up a folder,
    	// because it calls the superclass back handling directly; no result is set, so the caller
    	// gets the default canceled result.
    	case android.R.id.home:
        	try { 	    
    	    	super.onBackPressed();
    	    	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        	} catch (IllegalStateException e) {}
	    	result = true;
	    	break;

    	default:
    		result = super.onOptionsItemSelected(item);
    		break;
    	}

    	return result;
    }
	
	@Override
	public void onBackPressed() {
	  	try { 	    
	    	super.onBackPressed();
	    	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    	} catch (IllegalStateException e) {}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
            // Back moves up one folder until the storage root or the filesystem root is reached,
            // and then cancels.
            if (!currentDir.equals(Environment.getExternalStorageDirectory()) && currentDir.getParentFile() != null) {
                currentDir = currentDir.getParentFile();
                loadDirectory(currentDir);
            }
            else {
                Log.i("FILE CHOOSER", "canceled");
                setResult(RESULT_CANCELED);
                finish();
            }
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    /**
     * Rebuilds the list for the given folder: visible subfolders sorted by name, then visible
     * files sorted by name, with a parent link first unless the folder is the storage root or has
     * no parent. A new adapter is made on every call.
     */
    private void loadDirectory(File currentDir) {
    	File[] dirs;
    	// listFiles returns null for an unreadable folder or a non-folder; the loop then throws,
    	// the catch below absorbs it, and the list holds at most the parent link.
    	if (fileFilter != null) dirs = currentDir.listFiles(fileFilter);
    	else dirs = currentDir.listFiles();
    	
        setTitle("> " + currentDir.getName());

        List<FileItem> dirList = new ArrayList<FileItem>();
        List<FileItem> fileList = new ArrayList<FileItem>();
        try {
            for (File file : dirs) {
                if (file.isDirectory()) {
                	if (!file.isHidden())
                		dirList.add(new FileItem(file.getName(), folderLabel, file.getAbsolutePath(), true, false));
                }
                else if (!file.isHidden()) {
                    // Sizes are whole kilobytes by integer division, so 1500 bytes shows as 1 KB
                    // and 500 bytes as 0 KB.
                    fileList.add(new FileItem(file.getName(), file.length()/1024 + " KB", file.getAbsolutePath(), false, false));
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        Collections.sort(dirList);
        Collections.sort(fileList);
        // Folders come before files because the sorted file list is appended after the sorted
        // folder list.
        dirList.addAll(fileList);
        // The parent link is inserted at index 0 after sorting, so it is always the first row; it
        // is flagged as a parent link, not a folder, and carries the parent path.
        if (!currentDir.equals(Environment.getExternalStorageDirectory()) && currentDir.getParentFile() != null)
            dirList.add(0, new FileItem("..", parentFolderLabel, currentDir.getParent(), false, true));

        adapter = new FileListAdapter(this, R.layout.file_row, dirList, folderLabel, parentFolderLabel);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        FileItem file = adapter.getFileItem(position);
        // Folders and the parent link both navigate by path; any other row is taken as the chosen
        // file.
        if (file.isFolder() || file.isParentLink()) {
            currentDir = new File(file.getPath());
            loadDirectory(currentDir);
        } else {
            selectedFile = new File(file.getPath());
            Intent intent = new Intent();
            intent.putExtra("FILE_SELECTED", selectedFile.getAbsolutePath());
            setResult(RESULT_OK, intent);
            Log.i("FILE CHOOSER", "result ok");
            finish();
        }
    }

}
