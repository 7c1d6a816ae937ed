/*
 * Holds one row of the file chooser list: a name, a display detail, a path, and folder and
 * parent-link flags. Rows are ordered by name ignoring case so the lists can be sorted.
 */
package net.torbedex.cal.FileChooser;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class FileItem implements Comparable<FileItem> {
	
	private String name;
	private String details;
	private String path;
	private boolean folder;
	private boolean parentLink;
	
	/**
	 * The two flags are independent; the chooser sets folder for subfolders and parentLink only
	 * for the .. row.
	 */
	public FileItem(String name, String details, String path, boolean folder, boolean parentLink) {
		this.name = name;
		this.details = details;
		this.path = path;
		this.folder = folder;
		this.parentLink = parentLink;
	}
	
	public String getName() { return name; }
	
	public String getDetails() { return details; }
	
	public String getPath() { return path; }
	
	@Override
	public int compareTo(FileItem o) { return this.compareName(o); }
	
	/**
	 * Orders items by name, ignoring case. A null name on this item throws
	 * IllegalArgumentException.
	 */
	public int compareName(FileItem o) {
		if(this.name != null)
			return this.name.toLowerCase().compareTo(o.getName().toLowerCase());
		else 
			throw new IllegalArgumentException();
	}
	
	public boolean isFolder() { return folder; }
	
	public boolean isParentLink() { return parentLink; }

}
