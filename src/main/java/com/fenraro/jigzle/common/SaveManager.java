/*
 * Keeps the saved-puzzle files in a folder on external storage. A serialized ".list" index names
 * the .jig image files, and a "saved" subfolder holds a ".sav" game state per image. The index
 * lives in the static fileNames, which loadList reloads on newFile and listFiles and which
 * saveList rewrites after every change. removeEntry and deleteFile index fileNames directly, so
 * they expect it to be loaded already; after listFiles, their positions match that method's
 * returned list. saveScaledBitmap writes and registers a resized image, saveState stores board
 * state, and openState and hasState read it back.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Random;

public class SaveManager {

	private static ArrayList<String> fileNames;
	
	private static File newFile() {
		loadList();
		String name;
		// Names are "c" plus seven random lowercase letters or digits plus ".jig". A name is drawn
		// again while the index already holds it; files on disk are not checked.
		do {
			name = "c" + randomString(7) + ".jig";
		}
		while (fileNames.contains(name));
		return new File(Environment.getExternalStorageDirectory(), "Jigzle21" + File.separator + name);  
	}
	
	public static ArrayList<String> listFiles() {
		loadList();
		ArrayList<String> list = new ArrayList<String>();
		boolean dirty = false;
		// Index entries whose file is gone are removed. The i-- keeps the next entry from being
		// skipped after the shift. The index is rewritten only if something was dropped.
		for (int i = 0; i < fileNames.size(); ++i) {
			File file = new File(Environment.getExternalStorageDirectory(), "Jigzle21" + File.separator + fileNames.get(i));
			if (file.exists()) {
				list.add(file.getPath());
			}
			else {
				fileNames.remove(i);
				i--;
				dirty = true;
			}
		}
		if (dirty) {
			saveList();
		}
		return list;
	}

	private static String randomString(int len) {
		Random r = new Random();
		String result = "";
		String choices = "0123456789abcdefghijklmnopqrstuvwxyz";
		for (int i = 0; i < len; i++) {
			result += choices.charAt(r.nextInt(choices.length()));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static void loadList() {
		ObjectInputStream input = null; 
		FileInputStream is = null;
		try {
			String path = Environment.getExternalStorageDirectory() + File.separator + "Jigzle21" + File.separator + ".list";
			is = new FileInputStream(path);
			// resolveClass rejects every class in the stream except ArrayList and String, and the
			// loop then checks each element is a String. Any failure, including a missing file,
			// leaves an empty index.
			input = new ObjectInputStream(is) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName())) {
						throw new InvalidClassException(name);
					}
					return super.resolveClass(desc);
				}
			};
			ArrayList<?> names = (ArrayList<?>)input.readObject();
			for (Object entry : names) {
				if (!(entry instanceof String)) {
					throw new InvalidClassException(String.valueOf(entry));
				}
			}
			fileNames = (ArrayList<String>)names;
		}
		catch (Exception e) {
			fileNames = new ArrayList<String>();
		}
		finally {
			if (input != null) {
				try {
					input.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void saveList() {
		ObjectOutputStream output = null; 
		FileOutputStream os = null;
		try {
			String path = Environment.getExternalStorageDirectory() + File.separator + "Jigzle21" + File.separator + ".list";
			os = new FileOutputStream(path);
			output = new ObjectOutputStream(os);
			// The whole list is written as one serialized object. Errors are only printed, so
			// callers are not told that the index was not stored.
			output.writeObject(fileNames);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (output != null) {
				try {
					output.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void addEntry(File file) {
		// Only the bare name is stored; every path is rebuilt from the folder.
		fileNames.add(file.getName());
		saveList();
	}
	
	public static void removeEntry(int pos) {
		fileNames.remove(pos);
		saveList();
	}
	
	public static boolean deleteFile(int position) {
		String name = fileNames.get(position);
		// The index entry and the matching .sav state are removed only when the image file itself
		// was deleted. The .sav deletion result is ignored.
		boolean deleted = new File(Environment.getExternalStorageDirectory(), "Jigzle21" + File.separator + name).delete();
		if (deleted) {
			removeEntry(position);
			new File(Environment.getExternalStorageDirectory(), 
					 "Jigzle21" + File.separator + "saved" + File.separator + name + ".sav").delete();
		}
		return deleted;
	}


	public static void saveScaledBitmap(Context context, PuzzleBitmap portion, int puzzle, SelectorPanel.Orientation orientation) throws IOException {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The default "2" selects linear resampling; any other stored value selects Lanczos.
		String resizeAlgorithm = sharedPref.getString("resize_algorithm", "2");

		PuzzleCatalog catalog = new PuzzleCatalog(context);
		PuzzleCatalog.PuzzleInfo info = catalog.getPuzzle(puzzle);
		int w, h;
		// Catalog sizes are portrait; landscape swaps width and height.
		if (orientation == SelectorPanel.Orientation.Portrait) {
			w = info.width;
			h = info.height;
		}
		else {
			w = info.height;
			h = info.width;
		}

		PuzzleBitmap scaled = PuzzleBitmap.scaled(portion, 
				w, 
				h, 
				resizeAlgorithm.equals("2") ? PuzzleBitmap.ResampleFilter.Linear : PuzzleBitmap.ResampleFilter.Lanczos);

		File scaledFile = newFile();
		scaledFile.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(scaledFile);
		DataOutputStream dos = new DataOutputStream(fos);
		try {
			// Header layout: the puzzle type, two empty UTF strings, then the image compressed at
			// quality 90.
			dos.writeUTF(info.type);
			dos.writeUTF("");
			dos.writeUTF("");
			scaled.compress(90, dos);
		} finally {
			dos.close();
			fos.close();
		}
		
		// The file enters the index only after it is fully written and closed; if writing throws,
		// it is never registered.
		addEntry(scaledFile);
	}

	public static String saveState(long time, PuzzleBoard board, boolean instance) {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		
		// With instance set, state goes to a private app file named by a string resource;
		// otherwise it goes to the .sav file named after the board's file.
		if (instance) {
			Context context = board.getContext();
			try {
				fos = context.openFileOutput(context.getString(R.string.savedInstanceFilename), Context.MODE_PRIVATE);
			}
			catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return e1.getMessage();
			} 
		}
		else {
			File file = new File(Environment.getExternalStorageDirectory(), "Jigzle21" + File.separator + "saved" + File.separator + board.getFileLocation().getFileName() + ".sav");
			file.getParentFile().mkdirs();
			try {
				fos = new FileOutputStream(file);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				return e.getMessage();
			}
		}
		
		// A null return means success. Otherwise the exception text is returned, or "Unknown
		// error" when the exception has none.
		String message = null;
		try {
			output = new ObjectOutputStream(fos);
			// Record order: rotating flag, screen lock flag, scale, background scale, view center
			// x and y, orientation, time, background name, then the chunks. A reader must use the
			// same order.
			output.writeBoolean(board.isRotating());
			output.writeBoolean(board.isScreenLocked());
			
			output.writeFloat(board.getScaleFactor());
			output.writeFloat(board.getBackgroundScaleFactor());
			output.writeInt(board.getViewCenterX());
			output.writeInt(board.getViewCenterY());
			output.writeShort(board.getOrientation());
			output.writeLong(time);
			output.writeUTF(board.getBackgroundResourceName());

			int chunkCount = board.getChildCount();
			// The chunk count is written as a short. Each chunk then adds its rotation as a short,
			// its left and top as ints, and its piece indexes as a serialized object.
			output.writeShort(chunkCount);
			for (int ci = 0; ci < chunkCount; ci++) {
				// Every child of the board is cast to Chunk.
				Chunk chunk = (Chunk)board.getChildAt(ci);
				output.writeShort(chunk.getChunkRotation());
				output.writeInt(chunk.getLeft());
				output.writeInt(chunk.getTop());
				output.writeObject(chunk.getPiecesIndexes());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			message = e.getMessage() == null ? "Unknown error" : e.getMessage();
		}
		finally {
			try {
				if (output != null)
					output.close();
				fos.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return message;
	}
	
	public static InputStream openState(FileLocation location) {
		File file = new File(Environment.getExternalStorageDirectory(), 
				 "Jigzle21" + File.separator + "saved" + File.separator + location.getFileName() + ".sav");
		FileInputStream fis = null;
		try {
			// Returns null when the file cannot be opened; otherwise the caller owns the stream
			// and must close it.
			fis = new FileInputStream(file);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return fis;
	}

	public static boolean hasState(FileLocation location) {
		File file = new File(Environment.getExternalStorageDirectory(), 
				 "Jigzle21" + File.separator + "saved" + File.separator + location.getFileName() + ".sav");
		return file.exists() && file.canRead();
	}
}
