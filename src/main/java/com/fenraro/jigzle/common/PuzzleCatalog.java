/*
 * Parses the puzzle list from an XML resource once per process into a static list that every
 * PuzzleCatalog instance shares; building an instance starts the load the first time. Each "item"
 * element becomes a PuzzleInfo. Its map, shape, width and height come from the high- or low-memory
 * attribute set, chosen by heap size, and items flagged is_big are kept only on tablets. The
 * instance methods then index into that list, search it, or take maxima over it.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class PuzzleCatalog {

	/**
	 * A null namespace makes every attribute lookup use the unqualified attribute name.
	 */
	private final static String namespace = null;

	private static ArrayList<PuzzleInfo> puzzles;

	private static boolean loaded = false;

	private static void loadPuzzles(Context context) {

		if (loaded) {
			return;
		}

		boolean tablet = DeviceUtils.isTablet(context);

		puzzles = new ArrayList<PuzzleInfo>();

		// The attribute names are chosen once for the whole parse; a heap of at least 32 MB
		// switches to the high_mem_* set.
		String memMap = "low_mem_map", memShape = "low_mem_shape", memWidth = "low_mem_width", memHeight = "low_mem_height";

		if (DeviceUtils.isHeapAtLeast32Mb()) {
			memMap = "high_mem_map";
			memShape = "high_mem_shape";
			memWidth = "high_mem_width";
			memHeight = "high_mem_height";
		}

		XmlResourceParser xmlpuzzles = context.getResources().getXml(R.xml.puzzlesinfo);
		try {
			int eventType =xmlpuzzles.getEventType();
			// Only START_TAG events named "item" build entries; every other event is skipped until
			// END_DOCUMENT.
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				PuzzleInfo puzzle;
				switch (eventType) {
				case XmlResourceParser.START_TAG:
					String name = xmlpuzzles.getName();
					if (name.equals("item")) {

						// Missing attributes fall back to defaults: 0 for numbers and resource
						// ids, false for is_big, and null for type and asset_folder.
						boolean is_big = xmlpuzzles.getAttributeBooleanValue(namespace, "is_big", false);
						puzzle = new PuzzleInfo();
						puzzle.type = xmlpuzzles.getAttributeValue(namespace, "type");
						puzzle.descriptionRes = xmlpuzzles.getAttributeResourceValue(namespace, "description", 0);
						puzzle.assetFolder = xmlpuzzles.getAttributeValue(namespace,
								"asset_folder");
						puzzle.shapeImageRes = xmlpuzzles.getAttributeResourceValue(namespace,
								"shape_image", 0);
						puzzle.map = xmlpuzzles.getAttributeResourceValue(namespace, memMap, 0);
						puzzle.shape = xmlpuzzles.getAttributeResourceValue(namespace, memShape, 0);
						puzzle.width = xmlpuzzles.getAttributeIntValue(namespace, memWidth, 0);
						puzzle.height = xmlpuzzles.getAttributeIntValue(namespace, memHeight, 0);
						puzzle.columns=xmlpuzzles.getAttributeIntValue(namespace, "columns", 0);
						puzzle.rows=xmlpuzzles.getAttributeIntValue(namespace, "rows", 0);
						puzzle.initPercOfScreen = xmlpuzzles.getAttributeFloatValue(namespace, "init_perc_of_screen", 0f);
						puzzle.cardboardColor = xmlpuzzles.getAttributeIntValue(namespace, "cardboard_color", 0);
						puzzle.shadowIntensity = xmlpuzzles.getAttributeIntValue(namespace, "shadow_intensity", 0);
						puzzle.shadowOffsetX = xmlpuzzles.getAttributeFloatValue(namespace, "shadow_offset_x", 0);
						puzzle.shadowOffsetY = xmlpuzzles.getAttributeFloatValue(namespace, "shadow_offset_y", 0);
						// whole-pixel offsets for the native composition
						puzzle.shadowDx = Math.round(puzzle.shadowOffsetX);
						puzzle.shadowDy = Math.round(puzzle.shadowOffsetY);
						puzzle.shadowBlurRadius = xmlpuzzles.getAttributeFloatValue(namespace, "shadow_blur_radius", 0);
						puzzle.alphaStrokeWidth = xmlpuzzles.getAttributeFloatValue(namespace, "alpha_stroke_width", 0);
						puzzle.borderPixels = xmlpuzzles.getAttributeIntValue(namespace, "border_pixels", 0);
						// An entry is dropped only when it is big and the device is not a tablet.
						if (!is_big || tablet) {
							puzzles.add(puzzle);
						}
					}
					break;
				}
				eventType = xmlpuzzles.next();
			}
			xmlpuzzles.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// loaded is set even after a parse or IO error, so the load is not retried and the list
		// keeps whatever items were read before the failure.
		loaded = true;
	}
	
	public PuzzleCatalog(Context context) {
		loadPuzzles(context);
	}

	public int getCount() {
		return puzzles.size();
	}

	public PuzzleInfo getPuzzle(int position) {
		// Positions follow XML order after filtering. An out-of-range position throws
		// IndexOutOfBoundsException.
		return puzzles.get(position);
	}

	/**
	 * Returns null when no puzzle has that type.
	 */
	public PuzzleInfo findPuzzle(String type) {
		for (PuzzleInfo info : puzzles) {
			// Returns the first entry in file order whose type matches.
			if (info.type.equals(type)) {
				return info;
			}
		}
		return null;
	}

	public int getMaxWidth() {
		// The maximum starts at 0, so an empty catalog gives 0. Width and height maxima are found
		// independently and may come from different puzzles.
		int max = 0;
		for (PuzzleInfo pi : puzzles) {
			max = Math.max(max, pi.width);
		}
		return max;
	}

	public int getMaxHeight() {
		int max = 0;
		for (PuzzleInfo pi : puzzles) {
			max = Math.max(max, pi.height);
		}
		return max;
	}

	/**
	 * A data holder filled only by loadPuzzles, with package-private fields that are read
	 * directly.
	 */
	public static class PuzzleInfo {
		String type;
		String assetFolder;
		int descriptionRes, shapeImageRes, map, shape, width, height;
		int columns, rows;
		float initPercOfScreen;
		int cardboardColor;
		int shadowIntensity;
		float shadowOffsetX;
		float shadowOffsetY;
		float shadowBlurRadius;
		float alphaStrokeWidth;
		int borderPixels;
		int shadowDx, shadowDy;
	}
}
