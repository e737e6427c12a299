package com.fenraro.jigzle.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is Parcelable so it can travel as the "puzzle_location" intent extra.
 */
public class FileLocation implements Parcelable {

	// Location type enumeration
	public static enum LocationType { ASSET, STORAGE };
	
	// Parcelable creator
	public static final Parcelable.Creator<FileLocation> CREATOR = new Parcelable.Creator<FileLocation>() {

		@Override
		public FileLocation createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		@Override
		public FileLocation[] newArray(int size) {
			return createArray(size);
		}
		
		// Creation from Parcel data
		public FileLocation readFromParcel(Parcel in) {
			return new FileLocation(in);
		}
		
		// Creation of a new array
		public FileLocation[] createArray(int size) {
			return new FileLocation[size];
		}
	};
	
	// Private variables
	// -----------------
	private LocationType type;
	private String path = null;
	
	// Private initialization from Parcel data
	private FileLocation(Parcel in) {
		// The read order must match writeToParcel: a type byte first, then the path. A 0 byte
		// means ASSET, and any other value means STORAGE.
		this.type = (in.readByte() == 0? LocationType.ASSET : LocationType.STORAGE); // reads file type
		this.path = in.readString(); // reads file path
	}
	
	// Usual constructor
	public FileLocation(LocationType type, String path) {
		this.type = type; // stores the LocationType value
		this.path = path; // stores the file path
	}
	
	// Equality method
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FileLocation)) return false;
		FileLocation value = (FileLocation) o;
	    // equals and hashCode both need a non-null path. They use the same fields, so equal
	    // objects hash alike.
	    return (this.type == value.type) && (this.path.equals(value.path));
	}
	
	// Hash code computation
	@Override
	public int hashCode() {
		int result = 17;
		// ASSET adds 1 and STORAGE adds 0 before the path hash is mixed in.
		result = 31 * result + (type == LocationType.ASSET? 1 : 0);
		result = 31 * result + path.hashCode();
		return result;
	}
	
	// Getter for the file's path
	public String getPath() {
		return path;
	}
	
	// Name getter
	public String getFileName() {
		File file = new File(path);
		return file.getName();
	}

	// Not used
	@Override
	public int describeContents() {
		return 0;
	}

	// Converts object to parcel
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte)(this.type == LocationType.ASSET? 0 : 1)); // stores file type
		dest.writeString(path); // stores file path
	}
	
	// Constructs a new input stream to read the file
	public InputStream openStream(Context context) throws IOException {
		// ASSET paths are relative to the APK assets. STORAGE paths are file system paths.
		if (type == LocationType.ASSET) {
			AssetManager assets = context.getAssets();
			return assets.open(path);
		}
		return new FileInputStream(path);
	}
}
