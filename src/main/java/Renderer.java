import java.io.IOException;
import java.io.InputStream;

public final class Renderer {

	public static int renderScale = 1;

	/**
	 * Set from Game.viewport in initRenderState; screenHeight is rounded down to even so the two
	 * halves filled by renderPlanes are equal.
	 */
	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Row of the horizon: points at eye height (viewZ) project onto it, and heights above the eye
	 * land on rows above it.
	 */
	private static int halfViewHeight;

	/**
	 * Horizontal screen centre in 16.16 fixed point minus half a pixel, added to every projected
	 * x; for a 176-pixel view it is 88.0 - 0.5 = 87.5.
	 */
	private static int viewCenterOffset;

	/**
	 * Start offsets of the eleven slices packed into sectorData, each sectorCount entries long, so
	 * field f of sector s is sectorData[fOffset + s]. For a split node, flag bit 0x1 or 0x2 picks
	 * the x or y axis, sectorLinkOffset holds the split coordinate, and sectorFirstSegOffset and
	 * sectorSegCountOffset hold the two children. For a leaf (low two flag bits zero), the same
	 * two slices hold its first segment index and segment count. The first four slices form the
	 * bounding box read by checkSectorVisible.
	 */
	public static int sectorFloorHeightOffset,
			sectorCeilHeightOffset,
			sectorWallOffset,
			sectorLightOffset,
			sectorLinkOffset,
			sectorFlagsOffset,
			sectorFirstSegOffset,
			sectorSegCountOffset,
			sectorPrevOffset,
			sectorNextOffset,
			sectorHeadOffset;

	/**
	 * Eleven slices of sectorCount shorts, laid out by the offsets above; allocated in loadLevel
	 * and filled in loadNext stage 0.
	 */
	private static short[] sectorData;

	public static int sectorCount;

	/**
	 * Start offsets of the six slices of vertexData, each vertexCount long: per segment the start
	 * point (x, y), the texture coordinate at the start, the end point (vertexMaxOffset,
	 * vertexMinOffset) and the texture coordinate at the end, matching clipVertices slots 0 to 5
	 * as renderSector copies them.
	 */
	public static int vertexXOffset,
			vertexYOffset,
			vertexZOffset,
			vertexMaxOffset,
			vertexMinOffset,
			vertexFlagOffset;

	public static short[] vertexData;

	/**
	 * Per-segment byte from map part 4: the high nibble selects the first wall slot and the low
	 * nibble the second, both indexes into wallTextureIndices.
	 */
	public static byte[] vertexShade;

	/**
	 * Per-segment flag word, copied into renderFlags when the segment is drawn; renderEdge adds
	 * 0x200000 once the segment puts pixels on screen.
	 */
	public static int[] vertexFlags;

	public static int vertexCount;

	/**
	 * Start offsets of the slices of thingData, each thingCount (= segmentStride) long.
	 * thingNextOffset holds the leaf a thing is linked into and thingPrevOffset the next thing in
	 * that leaf's list. thingSortOffset links the per-frame depth list and thingSpriteOffset is an
	 * index into GameWorld.unitPool or -1. thingTexOffset is the height passed to drawPolygon, and
	 * thingScaleOffset a scale where 64 means 1.0.
	 */
	public static int thingXOffset,
			thingYOffset,
			thingTexOffset,
			thingStateOffset,
			thingNextOffset,
			thingPrevOffset,
			thingSortOffset,
			thingSpriteOffset,
			thingScaleOffset,
			thingCount;

	public static short[] thingData;

	/**
	 * The first thingCount entries hold each thing's flag word (type in the low byte, frame in
	 * bits 8 to 11, mode and orientation bits above). The second half, at thingCount + thing,
	 * holds the depth key computed in renderSector for sorting.
	 */
	public static int[] thingFlags;

	/**
	 * segmentCount counts map lines plus map things; segmentStride adds 16 + 8 reserved slots that
	 * loadNext stage 2 fills after them.
	 */
	public static int segmentCount,
			segmentStride;

	private static int mapLinesCount,
			mapThingsCount;

	/**
	 * Maps the 16 per-level wall slots to shapeMapping indices; slots 16 to 19 start at 255
	 * (free), and loadLevel may put a missing door texture there.
	 */
	public static short[] wallTextureIndices = new short[20];

	/**
	 * Slots of wallTextureIndices holding the values 19 and 18; loadNext stage 1 uses them to
	 * register the texture of the other door state too.
	 */
	public static byte doorLockedTexture,
			doorUnlockedTexture;

	/**
	 * Entries from map part 21: the low 10 bits are a tile index (0 to 1023) and the key for
	 * findIndexByKey, so the file must list them in ascending key order.
	 */
	public static int[] mapLineIndex;

	public static int lineIndexCountLoaded;

	/**
	 * Three ints per entry: a type byte and two data words, read from map parts 22 to 24.
	 */
	public static int[] mapThingIndex;

	public static int thingIndexCountLoaded;

	/**
	 * One byte per tile of a 32 by 32 grid. Bits 0 and 1 come from the map, and 0x4 and 0x8 mark
	 * the tiles named by doorTileFlag and secretTileFlag (0x8 also marks type-24 walls). Bit 0x10
	 * marks tiles with a line index entry that has any of bits 0x7f00000 set.
	 */
	public static byte[] tileFlags = new byte[1024];

	public static StringBuffer statusBuffer = new StringBuffer(17);

	public static int mapPaletteId;

	private static int levelNumber;

	public static int skyFlatIndex,
			skyTexture,
			mapGridWidth,
			doorTileFlag,
			secretTileFlag,
			floorColor,
			ceilColor;

	/**
	 * Vertical limits from the map header; renderView copies them into nearClipLevel and
	 * farClipLevel every frame.
	 */
	public static short minLightLevel,
			maxLightLevel;

	public static byte lightStep;

	/**
	 * After loading, the indices of the 16 reserved thing slots placed after the map things;
	 * resetTables sets every entry to -1.
	 */
	public static int[] paletteIndexTable = new int[16];

	/**
	 * Indices of the 8 further reserved thing slots; firstSpriteIndex is the first of them.
	 */
	public static int[] blockRenderBuffer = new int[8];

	public static int firstSpriteIndex,
			spriteSlotCount;

	/**
	 * Bytes of segmentData used by loaded shapes (writePos * 2), and bytes of palette data (16
	 * colours of 2 bytes per palette).
	 */
	public static int sectorDataSize,
			paletteSize;

	private static int loadProgressBytes;

	/**
	 * After loadTextures, wallDataEnd is the byte where wall textures end and shape texels begin,
	 * and wallDataSize is the byte count of the shape texels.
	 */
	public static int wallDataSize,
			wallDataEnd;

	/**
	 * One screen row each of the ceiling colour (A) and floor colour (B), copied row by row by
	 * renderPlanes.
	 */
	public static int[] colorBufferA,
			colorBufferB;

	public static boolean fullyClipped,
			skipRender;

	/**
	 * Lower and upper height limits for drawing: wall tiers are stacked between them, and sprites
	 * are cut at their projected rows.
	 */
	public static short nearClipLevel;

	public static short farClipLevel;

	public static int minSpanLevel;

	public static int clipMaskLevel;

	/**
	 * Camera basis set by renderView. A point (x, y) has depth x*viewCosA + y*viewSinA +
	 * viewOffsetA and side offset x*viewCosB + y*viewSinB + viewOffsetB, both 16.16 with the eye
	 * at the origin.
	 */
	private static int viewCosA,
			viewSinA,
			viewOffsetA,
			viewCosB,
			viewSinB,
			viewOffsetB;

	/**
	 * Indexed by angle & 0xff and read at angle + 64 for the cosine, so a full turn is 256 steps;
	 * products with it are shifted right by 16.
	 */
	public static final int[] sineTable = App.intTable;

	public static boolean disableFloor;
	public static boolean disableWalls;
	public static boolean disableFloorPass;
	public static boolean disableCeilPass;
	public static boolean disableSpriteEdges;
	public static boolean disableSprites;
	public static boolean disableLighting;
	public static boolean disableClipping;
	public static boolean noViewShift;
	public static boolean lightingDisabled;

	public static int statSegments;
	public static int statPolyChecks;
	public static int statSectorVisits;
	public static int statSectorsDrawn;
	public static int statSpritesTested;
	public static int statFloorTests;

	/**
	 * Eye position and angle of the current frame after shake and the backward shift; viewZ is
	 * clamped to at least nearClipLevel.
	 */
	private static int viewX;
	private static int viewY;
	private static int viewZ;
	private static int viewAngleIndex;
	/**
	 * Raw sine and cosine of the view angle, also used by renderSector to bias the depth of
	 * certain flat things.
	 */
	private static int viewSinCache;
	private static int viewCosCache;

	/**
	 * Per-column depth of the nearest surface drawn so far, reset to Integer.MAX_VALUE each frame.
	 * A column is drawn only when its depth is <= the stored value, and wall passes store theirs
	 * unless renderFlags has 0x10000.
	 */
	private static int[] columnClipDepth;

	/**
	 * sortHead starts the per-frame far-to-near thing list. sortSentinel is never assigned, so it
	 * stays 0 and the root node's prev/next slots serve as the ring head for visited leaves.
	 */
	private static short sortHead,
			sortSentinel;

	/**
	 * Indices into textureMapping that the level needs, deduplicated by addTexture and capped at
	 * 64 entries; freed after loadTextures.
	 */
	public static int[] visibleSectorList;

	private static int visibleSectorCount;

	/**
	 * Indices into sectorMapping that the level needs, deduplicated by addWallTexture and capped
	 * at 256 entries; freed after loadTextures.
	 */
	public static int[] visibleSegList;

	private static int visibleSegCount;

	/**
	 * Wall textures first, 4096 bytes each with one texel per byte in 64 columns of 64, then shape
	 * texels packed two per byte.
	 */
	private static byte[] textureColumnData;

	private static int floorTextureSize,
			ceilTextureSize;

	/**
	 * Run-length shape records built by loadShapes; sectorMapping[2 * shape] holds each record's
	 * offset.
	 */
	private static short[] segmentData;

	/**
	 * Every palette's 16 colour words, palette p starting at p * 16.
	 */
	private static short[] paletteColors;

	private static int paletteCount;

	/**
	 * Two entries per texture: [2i] is a source id until loadTextures replaces it with a byte
	 * offset into textureColumnData, and [2i + 1] is a palette base. The size gives the limit of
	 * 41 textures checked in loadMappings.
	 */
	private static short[] textureMapping = new short[82];
	/**
	 * Maps a wall or flat index to a textureMapping index; Short.MAX_VALUE means no mapping.
	 */
	private static short[] shapeMapping = new short[192];
	/**
	 * Two entries per shape: [2i] is a source id until loadShapes replaces it with a segmentData
	 * offset, and [2i + 1] is a palette base; at most 475 shapes.
	 */
	private static short[] sectorMapping = new short[950];
	/**
	 * Maps a sprite type to its first shape index in sectorMapping; Short.MAX_VALUE means no
	 * mapping.
	 */
	private static short[] wallMapping = new short[256];

	/**
	 * Colours read by the blit routines; renderFloorTextured swaps this array with savedPalette by
	 * reference between tiers.
	 */
	private static int[] currentPalette = new int[16];

	private static int[] savedPalette = new int[16];

	/**
	 * Scratch edge shared by the draw routines: slots 0 to 2 hold x, y and the texture coordinate
	 * of one end, and 3 to 5 those of the other. Values move from world units to view space (16.16
	 * depth and side offset), then to screen space (16.16 x, per-column scale, scaled texture
	 * coordinate).
	 */
	public static final int[] clipVertices = new int[7];

	/**
	 * Draw options of the current surface: 0x1 draws back faces, 0x10000 leaves columnClipDepth
	 * untouched, 0x80000 cuts at farClipLevel, and 0x800000 draws a shape. 0x3000 alternates two
	 * textures, 0x2000 stops at height 64, 0x100000 skips the surface, and 0x1000000 flips a shape
	 * vertically.
	 */
	public static int renderFlags;

	private static int lightOffset;

	/**
	 * Tint bits for setPalette: 0x4 grey, 0x8 brighter, 0x20 blue, 0x40 green, 0x80 and 0x100 red.
	 * Bit 0x1 also lets renderWallSlices draw below nearClipLevel's row.
	 */
	private static int paletteMode;

	/**
	 * Base height of the surface; the draw code uses spriteHeight - 32, so walls (32) start at
	 * level 0.
	 */
	private static int spriteHeight;

	/**
	 * 0 for unit scale, otherwise 2^32 / scale; renderWallSlices divides by it to shrink or grow
	 * shapes.
	 */
	private static int perspectiveScale;

	private static int currentTexture,
			secondaryTexture;

	/**
	 * Segment whose flags renderEdge marks as seen, or -1 while drawing things.
	 */
	private static int currentSegIndex;

	/**
	 * Millisecond timings of the last frame and its phases, taken from App.elapsedMillis().
	 */
	public static int frameTimer,
			renderTimeTotal,
			thingTimer,
			clipTimer,
			pointTimer,
			sectorTimer;

	/**
	 * The view's pixels: screenWidth * screenHeight ARGB ints.
	 */
	public static int[] framePixels;

	/**
	 * loadStage picks the next loadNext stage. The other three hold the drop in App.freeMemory()
	 * across the matching allocation in loadLevel.
	 */
	public static int loadStage,
			sectorLoadTime = 0,
			thingLoadTime = 0,
			vertexLoadTime = 0;

	public static int mapLoadTime = 0;

	/**
	 * First entry of this level's 25 map parts in GameController.mapSegmentTable.
	 */
	private static int mapBaseIndex;

	/**
	 * Three entries per map part from /maps.idx: file number, byte offset in that file, and
	 * length.
	 */
	private static int[] mapIndexTable;

	/**
	 * Key of the palette setPalette built last; -1 forces a rebuild.
	 */
	private static int lastPaletteKey;

	/**
	 * Screen clip rectangle: [0] is horizontal and [1] vertical, with min inclusive and max
	 * exclusive.
	 */
	public static int[] clipMin = new int[2];

	public static int[] clipMax = new int[2];

	/**
	 * File and part currently open in mapStream, so openMapStream can skip forward instead of
	 * reopening.
	 */
	private static int currentMapId,
			currentMapSegment;

	private static InputStream mapStream;

	/**
	 * Blend mode blitTexture applies. setPalette sets it, and the value 255 matches no branch in
	 * blitTexture.
	 */
	private static int lastBlendMode;

	// 2D layer drawn on the frame's Graphics over the view (Menu's particles): bounds, boundsAlt = the view (the whole screen).
	public static javax.microedition.lcdui.Graphics graphics;
	public static final int[] bounds = Game.viewport, boundsAlt = Game.viewport;
	/** 4 once the frame is on the screen; offsetX/Y: the particles' origin (view centre, bottom). */
	public static int renderMode, offsetX, offsetY;
	private static int drawColor;

	/** The layer has no background of its own (the view is under it): its colour is kept for the sprites. */
	public static final void clearBackground(int color) {
		drawColor = color;
	}

	public static final void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/** Puts the frame on the screen. */
	public static final void flushBuffer() {
		// Copies the whole frame to the view rectangle's top-left corner without alpha processing.
		graphics.drawRGB(framePixels, 0, screenWidth, bounds[0], bounds[1], screenWidth, screenHeight, false);
		renderMode = 4;
	}

	/**
	 * Fills a size-by-size square centred on (x, y) in the colour from clearBackground; size 5
	 * starts two pixels left of x and two pixels above y.
	 */
	public static final void drawSprite(int x, int y, int size) {
		graphics.setColor(drawColor);
		graphics.fillRect(x - (size >> 1), y - (size >> 1), size, size);
	}

	public static final void drawImageRegion(javax.microedition.lcdui.Image image, int sx, int sy, int w, int h, int x, int y, int transform) {
		if (image != null)
			graphics.drawRegion(image, sx, sy, w, h, transform, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
	}

	public static final void endFrame() {
		// Resets the clip to the view's full width and height, starting at the origin.
		graphics.setClip(0, 0, boundsAlt[2], boundsAlt[3]);
	}


	/**
	 * Resets the clip rectangle to the whole view.
	 */
	public static final void resetClipBounds() {
		clipMin[0] = 0;
		clipMin[1] = 0;
		clipMax[0] = screenWidth;
		clipMax[1] = screenHeight;
	}


	/**
	 * Prepares the renderer before any level: clears per-level arrays and switches, reads the
	 * palettes, sizes the view and allocates the two colour rows. Returns false only when the
	 * palettes fail to load, which happens before the view size is read.
	 */
	public static final boolean initRenderState() {
		disableFloor = false;
		disableFloorPass = false;
		disableCeilPass = false;
		disableSpriteEdges = false;
		disableSprites = false;
		noViewShift = false;

		vertexCount = 0;
		vertexData = null;
		vertexShade = null;
		vertexFlags = null;

		sectorCount = 0;
		sectorData = null;

		segmentCount = 0;
		thingData = null;
		thingFlags = null;

		lineIndexCountLoaded = 0;
		mapLineIndex = null;
		thingIndexCountLoaded = 0;
		mapThingIndex = null;

		farClipLevel = 64;
		nearClipLevel = 0;

		frameTimer = 0;

		fullyClipped = false;
		skipRender = false;

		if (!loadPalettes())
			return false;

		screenWidth = Game.viewport[2];
		screenHeight = Game.viewport[3];
		// An odd height loses its last row so halfViewHeight splits the view evenly; 121 becomes
		// 120, with the horizon at row 60.
		if ((screenHeight & 0x1) != 0)
			screenHeight--;
		halfViewHeight = screenHeight / 2;
		viewCenterOffset = (screenWidth / 2 << 16) - 32768;

		colorBufferA = new int[screenWidth];
		colorBufferB = new int[screenWidth];

		resetClipBounds();
		return true;
	}


	/**
	 * Must follow initRenderState, which sets the screen size; renderView and the draw routines
	 * need both buffers.
	 */
	public static final void allocateBuffers() {
		framePixels = new int[screenWidth * screenHeight];
		columnClipDepth = new int[screenWidth];
	}


	/**
	 * Drops the frame and depth buffers and asks for a garbage collection; allocateBuffers must
	 * run again before the next frame.
	 */
	public static final void releaseBuffers() {
		framePixels = null;
		columnClipDepth = null;
		System.gc();
	}


	/**
	 * Binary search of mapLineIndex on the low 10 bits of each entry, returning the position or
	 * -1. Entries must be sorted by that key, and lineIndexCountLoaded must be at least 1 because
	 * slot 0 is read before any check. With keys 3, 7, 9, 12 and key 10, it probes positions 2, 3
	 * and 2 again, then stops because position 2 equals hi - 1.
	 */
	public static final int findIndexByKey(int key) {
		int lo = 0, hi = lineIndexCountLoaded;
		while (true) {
			int i = lo + (hi - lo >> 1);
			int j, entry = mapLineIndex[i];
			if ((j = entry & 0x3ff) == key)
				return i;
			if (key < j) {
				hi = i;
			} else {
				lo = i;
			}
			if (i == 0 || i == hi - 1)
				break;
		}
		return -1;
	}


	// Number of texel bytes used by a shape's run-length columns, rounded up to even.
	private static final int segmentSize(int planeIdx) {
		// Reads the record that sectorMapping points at after loadShapes, so it is meaningful only
		// from loadTextures on; it walks each column's run list from the first to the last column
		// index.
		int size = 0, runCode, pos, seg = sectorMapping[planeIdx * 2];
		short maxScale = segmentData[seg + 2];
		short minScale = segmentData[seg + 3];
		int offsetTable = seg + 4;
		for (int i = maxScale; i <= minScale; i++) {
			pos = seg + segmentData[offsetTable + (i - maxScale)] + 2;
			while ((runCode = (segmentData[pos] & 0xff)) != 127) {
				size += segmentData[pos] >> 8;
				pos++;
			}
		}
		// Rounds up to whole bytes for two-texel packing: 37 texels count as 38, which is 19
		// bytes.
		return size + 1 & ~1;
	}


	/**
	 * Allocates textureColumnData and fills it in list order: each distinct wall texture unpacked
	 * to a byte per texel, then each distinct shape's packed texels. Each list entry's source id
	 * is replaced by its data offset. Both lists are sorted by source id (loadNext stage 3), so
	 * repeats sit next to each other and each data file is read forward. Returns false with an
	 * error code on a bad shape id or size.
	 */
	private static final boolean loadTextures() throws IOException {
		int texelPos = 0;
		int[] blockSizes = new int[512];
		floorTextureSize = visibleSectorCount * 4096;
		ceilTextureSize = 0;
		short lastSector = -1;

		// Sums texel sizes of distinct shapes; because the list is sorted, comparing with the
		// previous entry is enough to skip repeats.
		for (int idx = 0; idx < visibleSegCount; idx++) {
			blockSizes[idx] = segmentSize(visibleSegList[idx]);
			if (lastSector != sectorMapping[visibleSegList[idx] * 2]) {
				ceilTextureSize += blockSizes[idx];
				lastSector = sectorMapping[visibleSegList[idx] * 2];
			}
		}

		// 4096 bytes per distinct wall texture: 64 by 64 texels at one byte each.
		floorTextureSize = 0;
		short lastFlat = -1;
		for (int idx = 0; idx < visibleSectorCount; idx++) {
			if (lastFlat != textureMapping[visibleSectorList[idx] * 2]) {
				floorTextureSize += 4096;
				lastFlat = textureMapping[visibleSectorList[idx] * 2];
			}
		}

		// Shape texels are stored two per byte, so their texel sum halves into bytes.
		ceilTextureSize /= 2;
		textureColumnData = new byte[floorTextureSize + ceilTextureSize];

		// Three entries per texture id: data file number, byte offset in that file, and a third
		// field not read here.
		int[] texIndex = ResourceReader.loadTable("/wtexels.idx");
		InputStream stream = null;
		short lastTex = -1;
		int lastOffset = -1, lastFile = -1;
		int fileOffset = 0;

		for (int visIdx = 0; visIdx < visibleSectorCount; visIdx++) {
			int mapPos = visibleSectorList[visIdx] * 2;
			short texId;
			// A repeat of the previous texture reuses its offset instead of loading it again.
			if ((texId = textureMapping[mapPos]) == lastTex) {
				textureMapping[mapPos] = (short) lastOffset;
			} else {
				// Switching file restarts the offset count; within a file, readChunks skips
				// forward from the current position to the texture's offset.
				if (texIndex[texId * 3] != lastFile) {
					lastFile = texIndex[texId * 3];
					fileOffset = 0;
					if (stream != null)
						stream.close();
					stream = App.getResourceLogged("wtexels" + lastFile + ".bin");
				}
				if (fileOffset != texIndex[texId * 3 + 1]) {
					ResourceReader.readChunks(stream, texIndex[texId * 3 + 1] - fileOffset);
					fileOffset = texIndex[texId * 3 + 1];
				}

				// One byte before each texture's 2048 packed bytes is read and discarded.
				ResourceReader.fillBuffer(stream, 1);
				fileOffset++;

				// Offsets are kept in a short, so a texture starting past 32767 is reported with
				// code 101.
				if (texelPos > 32767)
					App.showErrorCode(101);

				textureMapping[mapPos] = (short) texelPos;
				lastTex = texId;
				lastOffset = texelPos;

				// 4-bit texels are unpacked into one byte each
				for (int i = 0; i < 2048; i += 256) {
					int chunkLen = (i + 256 > 2048) ? (2048 - i) : 256;
					ResourceReader.fillBuffer(stream, chunkLen);
					for (int col = 0; col < chunkLen; col++) {
						int raw = ResourceReader.buffer[col] & 0xff;
						textureColumnData[texelPos++] = (byte) (raw & 0xf);
						textureColumnData[texelPos++] = (byte) (raw >> 4 & 0xf);
					}
				}

				fileOffset += 2048;

				// GameController.checkpoint runs after every second list entry that loads a
				// texture.
				if ((visIdx & 0x1) != 0) {
					GameController.checkpoint();
				}
			}
		}

		// Wall textures end here; shape texels start at this byte.
		wallDataEnd = texelPos;
		wallDataSize = texelPos;

		int[] stexIndex = ResourceReader.loadTable("/stexels.idx");
		short lastSeg = -1;
		int lastStexelsFile = -1;
		fileOffset = 0;

		for (int segIdx = 0; segIdx < visibleSegCount; segIdx++) {
			short segMap;
			if ((segMap = sectorMapping[visibleSegList[segIdx] * 2]) == lastSeg) {
				segmentData[segMap] = segmentData[lastSeg];
				segmentData[segMap + 1] = segmentData[lastSeg + 1];
			} else {
				int seqId;
				// The two words loadShapes copied from the shape header form a 32-bit source id; a
				// negative id, or one past the index, stops loading.
				if ((seqId = segmentData[segMap] & 0xffff | segmentData[segMap + 1] << 16) < 0) {
					App.showErrorCode(96);
					return false;
				}
				if (seqId >= stexIndex.length) {
					App.showErrorCode(97);
					return false;
				}

				if (stexIndex[seqId * 3] != lastStexelsFile) {
					lastStexelsFile = stexIndex[seqId * 3];
					fileOffset = 0;
					if (stream != null)
						stream.close();
					stream = App.getResourceLogged("stexels" + lastStexelsFile + ".bin");
				}
				if (fileOffset != stexIndex[seqId * 3 + 1]) {
					ResourceReader.readChunks(stream, stexIndex[seqId * 3 + 1] - fileOffset);
					fileOffset = stexIndex[seqId * 3 + 1];
				}

				lastSeg = segMap;
				int halfBytes = blockSizes[segIdx] >> 1;

				ResourceReader.fillBuffer(stream, 1);
				fileOffset++;

				// The two words are overwritten with the shape's start as a nibble index (byte
				// offset * 2), which renderWallSlices and drawSpanMasked read back as segPos.
				int dstOffset = texelPos * 2;
				segmentData[segMap] = (short) (dstOffset & 0xffff);
				segmentData[segMap + 1] = (short) (dstOffset >> 16 & 0xffff);

				if (dstOffset + halfBytes > Integer.MAX_VALUE || dstOffset + halfBytes <= 0) {
					App.showErrorCode(79);
					return false;
				}

				// Shape texels are copied still packed, two per byte.
				for (int i = 0; i < halfBytes; i += 256) {
					int chunkLen = (i + 256 > halfBytes) ? (halfBytes - i) : 256;
					ResourceReader.fillBuffer(stream, chunkLen);
					for (int col = 0; col < chunkLen; col++) {
						textureColumnData[texelPos++] = ResourceReader.buffer[col];
					}
				}

				fileOffset += halfBytes;

				if ((segIdx & 0x1) != 0) {
					GameController.checkpoint();
				}
			}
		}

		// wallDataSize now holds only the shape bytes: the end position minus the wall end saved
		// above.
		wallDataSize = texelPos - wallDataSize;
		if (stream != null)
			stream.close();
		return true;
	}


	/**
	 * Reads the palette count from the 2-byte header, then reopens the file, skips the header and
	 * reads count * 16 colour words. Returns false after App.showError if either pass throws.
	 */
	private static final boolean loadPalettes() {
		try {
			InputStream stream;
			ResourceReader.fillBuffer(stream = App.getResourceLogged("/palettes.bin"), 2);
			paletteCount = ResourceReader.peekShort(0);
			paletteSize = paletteCount * 16 * 2;
			try {
				stream.close();
			} catch (Exception exception) {
			}
		} catch (Exception ex) {
			App.showError(ex, 59);
			return false;
		}

		System.gc();

		paletteColors = new short[paletteCount * 16];

		try {
			InputStream stream;
			ResourceReader.readChunks(stream = App.getResourceLogged("/palettes.bin"), 2);

			int total = paletteCount * 16 * 2, outPos = 0;
			for (int i = 0; i < total; i += 256) {
				int chunkLen = (i + 256 > total) ? (total - i) : 256;
				ResourceReader.fillBuffer(stream, chunkLen);
				for (int pos = 0; pos < chunkLen; pos += 2) {
					paletteColors[outPos++] = ResourceReader.peekShort(pos);
				}
			}

			try {
				stream.close();
			} catch (Exception exception) {
			}
			return true;
		} catch (Exception ex) {
			App.showError(ex, 59);
			return false;
		}
	}


	/**
	 * Makes two passes over the distinct shapes in visibleSegList, which is sorted so repeats are
	 * adjacent. The first pass reads only each 8-byte header to total the shorts needed. The
	 * second reads each full record, converts it into segmentData and points sectorMapping at it.
	 */
	private static final boolean loadShapes() throws IOException {
		int lastFile, totalSize;
		int sectorIdx;
		short sectorMap;
		int width;
		short writePos;

		int[] shapeIndex = ResourceReader.loadTable("/shapes.idx");
		InputStream stream = null;
		lastFile = -1;
		int fileOffset = 0;
		totalSize = 0;
		short lastSector = -1;

		for (int idx = 0; idx < visibleSegCount; idx++) {
			int segId = visibleSegList[idx];
			short sectorId = sectorMapping[segId * 2];
			if (lastSector != sectorId) {
				if (shapeIndex[sectorId * 3] != lastFile) {
					lastFile = shapeIndex[sectorId * 3];
					fileOffset = 0;
					if (stream != null)
						stream.close();
					stream = App.getResourceLogged("shapes" + lastFile + ".bin");
				}
				if (fileOffset != shapeIndex[sectorId * 3 + 1]) {
					ResourceReader.readChunks(stream, shapeIndex[sectorId * 3 + 1] - fileOffset);
					fileOffset = shapeIndex[sectorId * 3 + 1];
				}
				ResourceReader.fillBuffer(stream, 8);
				fileOffset += 8;
				// Header bytes 6 and 7, little-endian, give the record size in shorts.
				totalSize += ResourceReader.buffer[6] & 0xff | (ResourceReader.buffer[7] & 0xff) << 8;
				lastSector = sectorId;
			}
		}

		segmentData = new short[totalSize];

		byte[] shapeBytes = new byte[1024];

		writePos = 0;
		short sectorOffset = 0;
		short lastSectorSeen = -1;
		lastFile = -1;
		int fileOffset2 = 0;

		for (int k = 0; k < visibleSegCount; k++) {
			sectorIdx = visibleSegList[k];
			if ((sectorMap = sectorMapping[sectorIdx * 2]) == lastSectorSeen) {
				sectorMapping[sectorIdx * 2] = sectorOffset;
			} else {
				lastSectorSeen = sectorMap;

				if (shapeIndex[sectorMap * 3] != lastFile) {
					lastFile = shapeIndex[sectorMap * 3];
					fileOffset2 = 0;
					if (stream != null)
						stream.close();
					stream = App.getResourceLogged("shapes" + lastFile + ".bin");
				}
				if (fileOffset2 != shapeIndex[sectorMap * 3 + 1]) {
					ResourceReader.readChunks(stream, shapeIndex[sectorMap * 3 + 1] - fileOffset2);
					fileOffset2 = shapeIndex[sectorMap * 3 + 1];
				}
				// The record length comes from the index's third field and must fit the 1024-byte
				// buffer.
				ResourceReader.readFully(stream, shapeBytes, 0, shapeIndex[sectorMap * 3 + 2]);
				fileOffset2 += shapeIndex[sectorMap * 3 + 2];

				// Bytes 8 and 9 are the first and last column, and 10 and 11 the first and last
				// row; each column's bit mask follows from byte 12, rowBytes bytes per column.
				width = shapeBytes[9] - shapeBytes[8] + 1;

				// Rows round up to whole bytes: 13 rows need 2 bytes per column.
				int rowBytes, height = shapeBytes[11] - shapeBytes[10] + 1;
				if (height % 8 != 0) {
					rowBytes = height / 8 + 1;
				} else {
					rowBytes = height / 8;
				}

				sectorOffset = writePos;

				// writePos is a short, and each record must also fit within the total counted in
				// the first pass.
				if (sectorOffset + (shapeBytes[6] & 0xff | (shapeBytes[7] & 0xff) << 8) > totalSize) {
					App.showErrorCode(75);
					return false;
				}

				// Record header: two words of source id (turned into a texel offset by
				// loadTextures), then the first and last column index, then one word per column.
				segmentData[writePos++] = (short) (shapeBytes[0] & 0xff | shapeBytes[1] << 8 & 0xff00);
				segmentData[writePos++] = (short) (shapeBytes[2] & 0xff | shapeBytes[3] << 8 & 0xff00);
				segmentData[writePos++] = (short) shapeBytes[8];
				segmentData[writePos++] = (short) shapeBytes[9];

				writePos = (short) (writePos + width);

				// each column becomes a list of (start | length << 8) runs terminated by 127
				for (int row = 0; row < width; row++) {
					// Stored as offset minus 2, and readers add the 2 back. For example, a record
					// at 100 with width 5 has column 0's runs at 109, stored as 7.
					segmentData[sectorOffset + row + 4] = (short) (writePos - sectorOffset - 2);

					int rowBase = 12 + row * rowBytes, bit = 0;

					// A column with mask bits 0,1,1,0,1,1,1,0 and first row 10 gives (11 | 2 <<
					// 8), then (14 | 3 << 8), then the 127 end word.
					while (bit < height) {
						while (bit < height && (shapeBytes[rowBase + bit / 8] & 1 << (bit & 0x7)) == 0) {
							bit++;
						}
						if (bit == height) {
							break;
						}
						int runStart = bit;
						while (bit < height && (shapeBytes[rowBase + bit / 8] & 1 << (bit & 0x7)) != 0) {
							bit++;
						}
						int runLen = bit - runStart;
						segmentData[writePos++] = (short) (runStart + shapeBytes[10] & 0xff | runLen << 8);
					}
					segmentData[writePos++] = 127;
				}

				// Each list entry, repeats included, now resolves to its record's offset.
				sectorMapping[sectorIdx * 2] = sectorOffset;

				if ((k & 0x1) != 0) {
					GameController.checkpoint();
				}
			}
		}

		sectorDataSize = writePos * 2;
		if (stream != null)
			stream.close();
		return true;
	}


	/**
	 * Reads the four mapping tables from /mappings.bin: a header of four counts, 4-byte
	 * textureMapping and sectorMapping entries (id and palette number), and 2-byte shapeMapping
	 * and wallMapping entries. Each count is checked against its array before reading; an overflow
	 * gives an error code and false.
	 */
	private static final boolean loadMappings() {
		try {
			InputStream stream;
			ResourceReader.fillBuffer(stream = App.getResourceLogged("/mappings.bin"), 8);

			short textureCount = ResourceReader.readShort();
			short sectorMapCount = ResourceReader.readShort();
			short shapeMapCount = ResourceReader.readShort();
			short wallMapCount = ResourceReader.readShort();

			loadProgressBytes = 0;

			if (textureCount > 41) {
				App.showErrorCode(72);
				return false;
			}

			int texIdx = 0, texBytes = textureCount * 4;
			for (int i = 0; i < texBytes; i += 256) {
				int chunkLen = (i + 256 > texBytes) ? (texBytes - i) : 256;
				ResourceReader.fillBuffer(stream, chunkLen);
				for (int j = 0; j < chunkLen; j += 4) {
					textureMapping[texIdx * 2] = ResourceReader.readShort();
					// The palette number times 16 indexes paletteColors: palette 3 starts at entry
					// 48.
					textureMapping[texIdx * 2 + 1] = (short) (16 * ResourceReader.readShort());
					texIdx++;
				}
			}

			loadProgressBytes += 164;

			if (sectorMapCount > 475) {
				App.showErrorCode(70);
				return false;
			}

			int secIdx = 0, secBytes = sectorMapCount * 4;
			for (int i = 0; i < secBytes; i += 256) {
				int chunkLen = (i + 256 > secBytes) ? (secBytes - i) : 256;
				ResourceReader.fillBuffer(stream, chunkLen);
				for (int j = 0; j < chunkLen; j += 4) {
					sectorMapping[secIdx * 2] = ResourceReader.readShort();
					sectorMapping[secIdx * 2 + 1] = (short) (16 * ResourceReader.readShort());
					secIdx++;
				}
			}

			loadProgressBytes += 1900;

			if (shapeMapCount > 192) {
				App.showErrorCode(73);
				return false;
			}

			int shapeIdx = 0, shapeBytes = shapeMapCount * 2;
			for (int i = 0; i < shapeBytes; i += 256) {
				int chunkLen = (i + 256 > shapeBytes) ? (shapeBytes - i) : 256;
				ResourceReader.fillBuffer(stream, chunkLen);
				for (int j = 0; j < chunkLen; j += 2) {
					shapeMapping[shapeIdx++] = ResourceReader.readShort();
				}
			}

			loadProgressBytes += 768;

			if (wallMapCount > 256) {
				App.showErrorCode(71);
				return false;
			}

			int wallIdx = 0, wallBytes = wallMapCount * 2;
			for (int i = 0; i < wallBytes; i += 256) {
				int chunkLen = (i + 256 > wallBytes) ? (wallBytes - i) : 256;
				ResourceReader.fillBuffer(stream, chunkLen);
				for (int j = 0; j < chunkLen; j += 2) {
					wallMapping[wallIdx++] = ResourceReader.readShort();
				}
			}

			loadProgressBytes += 1024;
			try {
				stream.close();
			} catch (Exception exception) {
			}
			return true;
		} catch (Exception ex) {
			App.showError(ex, 58);
			return false;
		}
	}


	/**
	 * Frees all per-level data and unloads the level's GameController resource so loadLevel can
	 * run again. The reserved slot tables and lastPaletteKey go to -1, so the next setPalette
	 * rebuilds.
	 */
	public static final void resetTables() {
		textureColumnData = null;
		segmentData = null;

		visibleSectorList = null;
		visibleSegList = null;

		lineIndexCountLoaded = 0;
		thingIndexCountLoaded = 0;
		mapLineIndex = null;
		mapThingIndex = null;

		segmentCount = 0;
		thingData = null;
		thingFlags = null;

		vertexCount = 0;
		vertexData = null;
		vertexShade = null;
		vertexFlags = null;

		sectorCount = 0;
		sectorData = null;

		if (GameController.loadedResource != -1) {
			GameController.unloadResource(GameController.loadedResource);
		}
		GameController.loadedResource = -1;

		for (int i = 0; i < paletteIndexTable.length; i++) {
			paletteIndexTable[i] = -1;
		}
		for (int i = 0; i < blockRenderBuffer.length; i++) {
			blockRenderBuffer[i] = -1;
		}

		fullyClipped = false;
		skipRender = false;

		lastPaletteKey = -1;
	}


	/**
	 * With mapStream null, close throws and the empty catch swallows it, so this can run before
	 * any stream is open; both ids are reset so the next openMapStream opens a file.
	 */
	private static void closeMapStream() {
		try {
			mapStream.close();
		} catch (Exception exception) {
		}
		mapStream = null;
		currentMapSegment = -1;
		currentMapId = -1;
	}


	/**
	 * Returns a stream positioned at map part offsetIdx of the current level. If that part is in
	 * the open file, it skips from the end of the last part (its offset plus length) to the new
	 * offset. This requires parts to be opened in rising offset order, each read to its end. For
	 * example, after a part at offset 100 of length 40, a part at offset 180 skips 40 bytes.
	 */
	private static InputStream openMapStream(int offsetIdx) throws IOException {
		short seg = GameController.mapSegmentTable[mapBaseIndex + offsetIdx];

		// same file: skip forward from the end of the previous segment
		if (mapIndexTable[seg * 3] == currentMapId) {
			ResourceReader.readChunks(mapStream, mapIndexTable[seg * 3 + 1] - mapIndexTable[currentMapSegment * 3 + 1] - mapIndexTable[currentMapSegment * 3 + 2]);
			currentMapSegment = seg;
			return mapStream;
		}

		closeMapStream();
		InputStream stream;
		ResourceReader.readChunks(stream = App.getResourceLogged("/maps" + mapIndexTable[seg * 3] + ".bin"), mapIndexTable[seg * 3 + 1]);

		mapStream = stream;
		currentMapId = mapIndexTable[seg * 3];
		currentMapSegment = seg;
		return stream;
	}


	/**
	 * Reads map part 0 (a 53-byte header, then a 256-byte tile block), loads the mapping tables
	 * and the level resource, and allocates every per-level array sized from the header; loadNext
	 * fills them later. Returns false on a bad mapping table or header version, and throws when no
	 * wall slot is free for a door texture.
	 */
	public static final boolean loadLevel(int level) throws Exception {
		levelNumber = level;

		// Levels count from 1; level 1 uses resource 4.
		GameController.loadedResource = (short) (4 + (levelNumber - 1));
		GameController.loadResource(GameController.loadedResource);

		if (!loadMappings())
			return false;

		// Each level owns 25 consecutive entries of GameController.mapSegmentTable.
		mapBaseIndex = 25 * (levelNumber - 1);

		mapIndexTable = ResourceReader.loadTable("/maps.idx");

		closeMapStream();

		InputStream stream;
		ResourceReader.fillBuffer(stream = openMapStream(0), 53);

		short version = ResourceReader.readUnsignedByte();
		if (version != 9) {
			App.showErrorCode(68);
			return false;
		}

		mapGridWidth = ResourceReader.readInt();

		ResourceReader.readShort();

		mapPaletteId = 0xc00 | GameWorld.levelNameIds[levelNumber - 1];

		statusBuffer.setLength(0);
		GameController.appendText(mapPaletteId, statusBuffer);

		int colorPos = ResourceReader.readPos;

		// The two colours are read in place, then readPos moves 8 bytes, past the six colour bytes
		// and two more.
		int red = ResourceReader.peekByte(colorPos + 0);
		int green = ResourceReader.peekByte(colorPos + 1);
		int blue = ResourceReader.peekByte(colorPos + 2);
		ceilColor = 0xff000000 | red << 16 | green << 8 | blue;

		red = ResourceReader.peekByte(colorPos + 3);
		green = ResourceReader.peekByte(colorPos + 4);
		blue = ResourceReader.peekByte(colorPos + 5);
		floorColor = 0xff000000 | red << 16 | green << 8 | blue;

		ResourceReader.readPos += 8;

		skyFlatIndex = ResourceReader.readUnsignedShort();
		skyTexture = ResourceReader.readUnsignedByte();
		doorTileFlag = ResourceReader.readUnsignedShort();
		secretTileFlag = ResourceReader.readUnsignedShort();
		minLightLevel = ResourceReader.readUnsignedByte();
		maxLightLevel = ResourceReader.readUnsignedByte();
		lightStep = ResourceReader.readByte();

		// Slots 16 to 19 are marked free with 255 before the 16 map slots are read.
		for (int i = 16; i < 20; i++)
			wallTextureIndices[i] = 255;
		int doorFlags = 0;

		for (int i = 0; i < 16; i++) {
			wallTextureIndices[i] = ResourceReader.readUnsignedByte();
			if (wallTextureIndices[i] == 19) {
				doorLockedTexture = (byte) i;
				doorFlags |= 0x1;
			} else if (wallTextureIndices[i] == 18) {
				doorUnlockedTexture = (byte) i;
				doorFlags |= 0x2;
			}
		}

		// only one of the two door textures is present: add the other one
		if (doorFlags > 0 && doorFlags != 3) {
			// Searches all 20 slots for the first 255.
			int slot;
			for (slot = 0; slot < 20 && wallTextureIndices[slot] != 255; slot++)
				;
			if (slot == 20) {
				throw new Exception("MAX_WALL_TEXTURES trying to add locked/unlocked door reference");
			}
			// With only the locked texture present, 18 is added and doorUnlockedTexture points at
			// it; otherwise 19 is added.
			if ((doorFlags & 0x1) != 0) {
				wallTextureIndices[slot] = 18;
				doorUnlockedTexture = (byte) slot;
			} else {
				wallTextureIndices[slot] = 19;
				doorLockedTexture = (byte) slot;
			}
		}

		for (int i = 0; i < tileFlags.length; i++) {
			tileFlags[i] = 0;
		}

		sectorCount = ResourceReader.readShort();
		vertexCount = ResourceReader.readShort();
		mapLinesCount = ResourceReader.readShort();
		mapThingsCount = ResourceReader.readShort();
		// Things follow lines in the thing arrays, so map thing j sits at slot mapLinesCount + j.
		segmentCount = mapLinesCount + mapThingsCount;
		segmentStride = segmentCount + 16 + 8;

		lineIndexCountLoaded = ResourceReader.readShort();
		thingIndexCountLoaded = ResourceReader.readShort();

		// 256 bytes hold 1024 two-bit tile values, filling tileFlags in order.
		int bitPos = 256;
		int bitIdx = 0;

		ResourceReader.fillBuffer(stream, 256);

		// four 2-bit tile flags per byte
		while (--bitPos >= 0) {
			short packed = ResourceReader.readUnsignedByte();
			tileFlags[bitIdx++] |= (byte) (packed & 0x3);
			tileFlags[bitIdx++] |= (byte) (packed >> 2 & 0x3);
			tileFlags[bitIdx++] |= (byte) (packed >> 4 & 0x3);
			tileFlags[bitIdx++] |= (byte) (packed >> 6 & 0x3);
		}

		try {
			stream.close();
		} catch (Exception exception) {
		}

		closeMapStream();

		// Needs colorBufferA and colorBufferB, which initRenderState allocates.
		fillCeiling(ceilColor);
		fillFloor(floorColor);

		System.gc();

		// Each measurement records the drop in free memory across one group of allocations.
		sectorLoadTime = App.freeMemory();
		sectorData = new short[sectorCount * 11];
		sectorFloorHeightOffset = sectorCount * 0;
		sectorCeilHeightOffset = sectorCount * 1;
		sectorWallOffset = sectorCount * 2;
		sectorLightOffset = sectorCount * 3;
		sectorLinkOffset = sectorCount * 4;
		sectorFlagsOffset = sectorCount * 5;
		sectorFirstSegOffset = sectorCount * 6;
		sectorSegCountOffset = sectorCount * 7;
		sectorPrevOffset = sectorCount * 8;
		sectorNextOffset = sectorCount * 9;
		sectorHeadOffset = sectorCount * 10;
		sectorLoadTime -= App.freeMemory();

		vertexLoadTime = App.freeMemory();
		vertexData = new short[vertexCount * 6];
		vertexFlags = new int[vertexCount];
		vertexShade = new byte[vertexCount];
		vertexXOffset = vertexCount * 0;
		vertexYOffset = vertexCount * 1;
		vertexZOffset = vertexCount * 2;
		vertexMaxOffset = vertexCount * 3;
		vertexMinOffset = vertexCount * 4;
		vertexFlagOffset = vertexCount * 5;
		vertexLoadTime -= App.freeMemory();

		thingLoadTime = App.freeMemory();
		// Ten slices of segmentStride shorts laid out by the offsets below; thingFlags gets two
		// slices, for flags and the sort key.
		thingData = new short[segmentStride * 10];
		thingFlags = new int[segmentStride * 2];
		thingXOffset = segmentStride * 0;
		thingYOffset = segmentStride * 1;
		thingTexOffset = segmentStride * 2;
		thingStateOffset = segmentStride * 3;
		thingNextOffset = segmentStride * 4;
		thingPrevOffset = segmentStride * 5;
		thingSortOffset = segmentStride * 6;
		thingSpriteOffset = segmentStride * 7;
		thingScaleOffset = segmentStride * 8;
		thingCount = segmentStride;
		thingLoadTime -= App.freeMemory();

		mapLoadTime = App.freeMemory();
		mapLineIndex = new int[lineIndexCountLoaded];
		mapThingIndex = new int[thingIndexCountLoaded * 3];
		mapLoadTime -= App.freeMemory();

		visibleSectorList = new int[256];
		visibleSegList = new int[1024];

		// Tile index 0 doubles as "none", so neither mark can land on tile 0.
		if (doorTileFlag != 0)
			tileFlags[doorTileFlag] |= 0x4;
		if (secretTileFlag != 0)
			tileFlags[secretTileFlag] |= 0x8;
		return true;
	}


	/**
	 * Registers the textureMapping index that shapeMapping gives for texIdx, once. Short.MAX_VALUE
	 * means no mapping and is reported with code 63, and the list stops growing at 64 entries
	 * (code 65).
	 */
	private static final void addTexture(int texIdx) {
		short tex;
		if ((tex = shapeMapping[texIdx]) == Short.MAX_VALUE) {
			App.showErrorCode(63);
			return;
		}

		for (int i = 0; i < visibleSectorCount; i++) {
			if (visibleSectorList[i] == tex) {
				return;
			}
		}

		if (visibleSectorCount == 64) {
			App.showErrorCode(65);
			return;
		}
		visibleSectorList[visibleSectorCount++] = tex;
	}


	private static final void addTextureRef(int texIdx) {
		addTexture(texIdx);
	}


	/**
	 * Registers shape wallMapping[texIdx] + offset once; the list stops at 256 entries with code
	 * 65.
	 */
	private static final void addWallTexture(int texIdx, int offset) {
		short wallTex;
		if ((wallTex = wallMapping[texIdx]) == Short.MAX_VALUE) {
			App.showErrorCode(63);
			return;
		}

		int texId = wallTex + offset;

		for (int i = 0; i < visibleSegCount; i++) {
			if (visibleSegList[i] == texId) {
				return;
			}
		}

		if (visibleSegCount == 256) {
			App.showErrorCode(65);
			return;
		}

		visibleSegList[visibleSegCount++] = texId;
	}


	/**
	 * Registers the run of shapes one sprite type uses: wallMapping[frame] plus the count - 1
	 * shapes after it. Frame 38 registers 11 shapes, frame 30 nine, frame 5 three, frame 8 two and
	 * frame 100 one.
	 */
	private static final void addFrameTextures(int frame) {
		int count = 1;

		if (frame >= 38 && frame <= 40) {
			count = 11;
		} else if ((frame >= 17 && frame <= 19) || (frame >= 20 && frame <= 22) || (frame >= 44 && frame <= 46) || frame == 57) {
			count = 10;
		} else if (frame >= 17 && frame <= 64) {
			count = 9;
		} else if (frame == 5 || frame == 4 || frame == 3 || frame == 142
				|| frame == 144) {
			count = 3;
		} else if (frame == 8 || frame == 1 || frame == 7 || frame == 6
				|| frame == 10 || frame == 9 || frame == 11 || frame == 2
				|| frame == 147 || frame == 143 || frame == 145 || frame == 121) {
			count = 2;
		}

		for (int i = 0; i < count; i++) {
			addWallTexture(frame, i);
		}
	}


	// Builds the 16-colour palette from RGB565 entries and applies tint and blend modes.
	private static final void setPalette(int paletteBase, int blendMode) {
		// blendMode 255, or disableFloor, leaves currentPalette as it is and sets lastBlendMode to
		// 255, which no blitTexture branch draws.
		if (disableFloor || blendMode == 255) {
			lastBlendMode = 255;
			return;
		}
		if (lightingDisabled) {
			blendMode = 0;
		}
		// The key packs palette base, blend mode and tint bits; an unchanged key keeps the palette
		// already built.
		if (paletteBase + (blendMode << 16) + (paletteMode << 24) == lastPaletteKey)
			return;
		lastPaletteKey = paletteBase + (blendMode << 16) + (paletteMode << 24);

		for (int i = 0; i < 16; i++) {
			short color = paletteColors[paletteBase + i];
			int b = (color & 0x1f) << 3;
			currentPalette[i] = 0xff000000 | (color >> 11 & 0x3f) << 3 << 16 | (color >> 5 & 0x3f) << 2 << 8 | b;
		}

		// Greyscale: each entry becomes the plain average of its channels, so (90, 60, 30) gives
		// 60 in every channel; the alpha byte is dropped.
		if ((paletteMode & 0x4) != 0) {
			for (int i = 0; i < 16; i++) {
				int b = currentPalette[i] & 0xff;
				int g = currentPalette[i] >> 8 & 0xff;
				int r = currentPalette[i] >> 16 & 0xff;
				int avg = (r + g + b) / 3;
				currentPalette[i] = avg << 16 | avg << 8 | avg;
			}
		}

		// Adds 64 to every channel, clamped at 255.
		if ((paletteMode & 0x8) != 0) {
			for (int i = 0; i < 16; i++) {
				int b2 = currentPalette[i] & 0xff;
				int g2 = currentPalette[i] >> 8 & 0xff;
				int r2 = currentPalette[i] >> 16 & 0xff;
				r2 += 64;
				if (r2 > 255)
					r2 = 255;
				g2 += 64;
				if (g2 > 255)
					g2 = 255;
				b2 += 64;
				if (b2 > 255)
					b2 = 255;
				currentPalette[i] = r2 << 16 | g2 << 8 | b2;
			}
		}

		// Adds 64 to blue only.
		if ((paletteMode & 0x20) != 0) {
			for (int i = 0; i < 16; i++) {
				int b2 = currentPalette[i] & 0xff;
				int g2 = currentPalette[i] >> 8 & 0xff;
				int r2 = currentPalette[i] >> 16 & 0xff;
				b2 += 64;
				if (b2 > 255)
					b2 = 255;
				currentPalette[i] = r2 << 16 | g2 << 8 | b2;
			}
		}

		// Adds 64 to green only.
		if ((paletteMode & 0x40) != 0) {
			for (int i = 0; i < 16; i++) {
				int b1 = currentPalette[i] & 0xff;
				int g2 = currentPalette[i] >> 8 & 0xff;
				int r2 = currentPalette[i] >> 16 & 0xff;
				g2 += 64;
				if (g2 > 255)
					g2 = 255;
				currentPalette[i] = r2 << 16 | g2 << 8 | b1;
			}
		}

		// Adds 64 to red and takes 16 from green and blue, clamped to 0..255.
		if ((paletteMode & 0x80) != 0) {
			for (int i = 0; i < 16; i++) {
				int b1 = currentPalette[i] & 0xff;
				int g2 = currentPalette[i] >> 8 & 0xff;
				int r2 = currentPalette[i] >> 16 & 0xff;
				r2 += 64;
				g2 -= 16;
				b1 -= 16;
				if (g2 < 0)
					g2 = 0;
				if (b1 < 0)
					b1 = 0;
				if (r2 > 255)
					r2 = 255;
				currentPalette[i] = r2 << 16 | g2 << 8 | b1;
			}
		}

		// Adds 128 to red, clamped at 255.
		if ((paletteMode & 0x100) != 0) {
			for (int i = 0; i < 16; i++) {
				int b = currentPalette[i] & 0xff;
				int g = currentPalette[i] >> 8 & 0xff;
				int r = currentPalette[i] >> 16 & 0xff;
				r += 128;
				if (g > 255)
					g = 255;
				if (b > 255)
					b = 255;
				if (g < 0)
					g = 0;
				if (b < 0)
					b = 0;
				if (r > 255)
					r = 255;
				currentPalette[i] = r << 16 | g << 8 | b;
			}
		}

		// Blend 1 darkens the palette to a quarter, and blitTexture adds three quarters of the
		// screen pixel: texel 200 over pixel 100 gives 50 + 75 = 125.
		if (blendMode == 1) {
			for (int i = 0; i < 16; i++) {
				currentPalette[i] = (currentPalette[i] & 0xfcfcfc) >> 2;
			}
		} else if (blendMode == 3) {
			for (int i = 0; i < 16; i++) {
				currentPalette[i] = ((currentPalette[i] & 0xfefefe) >> 1) + ((currentPalette[i] & 0xfcfcfc) >> 2);
			}
		} else if (blendMode == 4) {
			for (int i = 0; i < 16; i++) {
				currentPalette[i] = currentPalette[i] & 0xfefefe;
			}
		} else if (blendMode == 5) {
			for (int i = 0; i < 16; i++) {
				currentPalette[i] = ((currentPalette[i] & 0xfcfcfc) >> 1) + ((currentPalette[i] & 0xf8f8f8) >> 2);
			}
			blendMode = 4;
		} else if (blendMode == 6) {
			for (int i = 0; i < 16; i++) {
				currentPalette[i] = (currentPalette[i] & 0xfcfcfc) >> 1;
			}
			blendMode = 4;
		} else if (blendMode == 7) {
			for (int i = 0; i < 16; i++) {
				currentPalette[i] = (currentPalette[i] & 0xf8f8f8) >> 2;
			}
			blendMode = 4;
		}

		lastBlendMode = blendMode;
	}


	/**
	 * Draws the projected segment in clipVertices column by column, in 64-unit tiers from height
	 * 64 down to nearClipLevel, all from the same wall texture via blitColumn. Returns true when
	 * no pixel was drawn; any Throwable makes it return false.
	 */
	private static final boolean renderFloorSpans() {
		try {
			int[] clip = clipVertices;
			int flags = renderFlags;
			int height;
			if ((height = clip[3] - clip[0]) <= 0) {
				return false;
			}

			boolean hidden = true;
			statPolyChecks++;
			// invH is about 2^32 / width, so a difference between the ends times invH, shifted
			// right 16, gives the change per column: 64000 over 16 columns steps 4000 per column.
			int invH = (Integer.MAX_VALUE / height) << 1;

			int dxRow = (int) ((long) (clip[4] - clip[1]) * invH >> 16);
			int dzRow = (int) ((long) (clip[5] - clip[2]) * invH >> 16);

			// Round the 16.16 start and end up to whole columns, then clamp them to the clip
			// rectangle.
			int rowStart = clip[0] + 65535 >> 16;
			int rowEnd = clip[3] + 65535 >> 16;

			if (rowStart < clipMin[0])
				rowStart = clipMin[0];
			if (rowEnd > clipMax[0])
				rowEnd = clipMax[0];

			// Advance the interpolated values from the exact start to the first column drawn.
			long xFrac = (rowStart << 16) - clip[0];
			int zPos = clip[2] + (int) (xFrac * dzRow >> 16);
			int xPos = clip[1] + (int) (xFrac * dxRow >> 16);

			short texId = textureMapping[currentTexture * 2];

			setPalette(textureMapping[currentTexture * 2 + 1], 0);

			int heightOffset = spriteHeight - 32;

			for (; rowStart < rowEnd; rowStart++) {
				// xPos is the projection scale, inversely proportional to depth, so invDepth is
				// proportional to depth. zPos * invDepth >> 32 divides the scale back out of the
				// texture coordinate, giving the perspective-correct texture column, wrapped to
				// 0..63.
				int invDepth = (1073741824 / xPos) << 2;
				int texU = (int) ((long) zPos * invDepth >> 32) & 0x3f;

				// Drawn only if nothing nearer has already claimed this column.
				if (invDepth <= columnClipDepth[rowStart]) {
					if ((flags & 0x10000) == 0)
						columnClipDepth[rowStart] = invDepth;

					// uStep is the texel step per screen row in 20.12 fixed point, and texBase is
					// the start of the 64-texel column.
					int uStep = invDepth >> 3;
					int texBase = texId + (texU << 6);

					int spanY = 64;
					short clipLevel = nearClipLevel;
					int screenY = -1;

					while (spanY > clipLevel) {
						int spanLen = 64;

						if ((flags & 0x80000) != 0 && spanY + heightOffset > farClipLevel) {
							spanLen = 64 - (spanY + heightOffset - maxLightLevel);
							texBase += (spanY + heightOffset - farClipLevel) * 64 >> 6;
							spanY = maxLightLevel - heightOffset;
						}

						if (spanY + heightOffset - spanLen < clipLevel) {
							spanLen = spanY + heightOffset - clipLevel;
						}

						if (spanLen > 0) {
							int spanBytes = spanLen * xPos >> 17;

							if (screenY == -1) {
								// Row of the tier's top: its height above the eye times the scale,
								// counted up from halfViewHeight.
								screenY = halfViewHeight - ((spanY - viewZ + heightOffset) * xPos + 32768 >> 17);
							}

							int dst = texBase << 12;
							// Rows above the clip rectangle are skipped by advancing the source
							// the same number of steps.
							if (screenY < clipMin[1]) {
								dst += uStep * (clipMin[1] - screenY);
								spanBytes -= clipMin[1] - screenY;
								screenY = clipMin[1];
							}

							if (screenY + spanBytes > clipMax[1]) {
								spanBytes = clipMax[1] - screenY;
							}

							if (spanBytes > 0) {
								hidden = false;
								blitColumn(rowStart + screenY * screenWidth, dst, uStep, screenWidth, spanBytes);
							}

							screenY += spanBytes;
						}
						spanY -= 64;
					}
				}
				xPos += dxRow;
				zPos += dzRow;
			}
			return hidden;
		} catch (Throwable ex) {
			return false;
		}
	}


	/**
	 * Like renderFloorSpans, but stacks tiers from farClipLevel downward, swapping two textures
	 * and their palettes after each tier; with renderFlags 0x2000 it stops at height 64.
	 */
	private static final boolean renderFloorTextured() {
		int[] clip = clipVertices;
		int flags = renderFlags;
		int height;
		if ((height = clip[3] - clip[0]) <= 0) {
			return false;
		}

		boolean hidden = true;
		statPolyChecks++;
		int invH = (Integer.MAX_VALUE / height) << 1;

		int dxRow = (int) ((long) (clip[4] - clip[1]) * invH >> 16);
		int dzRow = (int) ((long) (clip[5] - clip[2]) * invH >> 16);

		int rowStart = clip[0] + 65535 >> 16;
		int rowEnd = clip[3] + 65535 >> 16;

		if (rowStart < clipMin[0])
			rowStart = clipMin[0];
		if (rowEnd > clipMax[0])
			rowEnd = clipMax[0];

		long xFrac = (rowStart << 16) - clip[0];
		int zPos = clip[2] + (int) (xFrac * dzRow >> 16);
		int xPos = clip[1] + (int) (xFrac * dxRow >> 16);

		short texA = textureMapping[currentTexture * 2];
		short texB;

		int heightOffset = spriteHeight - 32;

		boolean noBlend = ((flags & 0x10000) != 0);
		boolean noClip = ((flags & 0x2000) != 0);
		boolean clipBottom = ((flags & 0x80000) != 0);

		// two textures alternate every 64 units of height
		boolean texChanged = (currentTexture != secondaryTexture);
		// With two different textures and farClipLevel above 64, the secondary palette is built
		// and saved first, then the primary becomes current; at 64 or less the secondary texture
		// is used throughout.
		if (texChanged) {
			if (farClipLevel > 64) {
				texB = textureMapping[secondaryTexture * 2];
				setPalette(textureMapping[secondaryTexture * 2 + 1], lightOffset);
				System.arraycopy(currentPalette, 0, savedPalette, 0, 16);
				setPalette(textureMapping[currentTexture * 2 + 1], lightOffset);
			} else {
				setPalette(textureMapping[secondaryTexture * 2 + 1], lightOffset);
				texB = texA = textureMapping[secondaryTexture * 2];
				System.arraycopy(currentPalette, 0, savedPalette, 0, 16);
			}
		} else {
			setPalette(textureMapping[currentTexture * 2 + 1], lightOffset);
			texB = texA;
			System.arraycopy(currentPalette, 0, savedPalette, 0, 16);
		}

		for (; rowStart < rowEnd; rowStart++) {
			int invDepth = (1073741824 / xPos) << 2;
			int texU = (int) ((long) zPos * invDepth >> 32) & 0x3f;

			if (invDepth <= columnClipDepth[rowStart]) {
				if (!noBlend)
					columnClipDepth[rowStart] = invDepth;

				int uStep = invDepth >> 3;
				int texBase = texA + (texU << 6);

				int spanY = 0;
				int screenY = 0;

				int depthY = farClipLevel;
				short clipLevel = nearClipLevel;
				if (noClip)
					clipLevel = 64;

				// Top row of the first tier; each later tier continues from where the previous one
				// ended.
				int startY = halfViewHeight - ((depthY - viewZ + heightOffset) * xPos + 32768 >> 17);

				while (depthY > clipLevel) {
					int spanLen = 64;
					int spanTop = depthY + heightOffset;

					if (clipBottom && spanTop > farClipLevel) {
						spanLen = 64 - (spanTop - farClipLevel);
						texBase += (spanTop - farClipLevel) * 64 >> 6;
						depthY = farClipLevel - heightOffset;
					}

					if (spanTop - spanLen < clipLevel) {
						spanLen = spanTop - clipLevel;
					}

					if (spanLen > 0) {
						int spanBytes = spanLen * xPos >> 17;

						int dst = texBase << 12;
						if (startY < clipMin[1]) {
							dst += uStep * (clipMin[1] - startY);
							spanBytes -= clipMin[1] - startY;
							startY = clipMin[1];
						}

						if (startY + spanBytes > clipMax[1]) {
							spanBytes = clipMax[1] - startY;
						}

						if (spanBytes > 0) {
							hidden = false;
							blitColumn(rowStart + startY * screenWidth, dst, uStep, screenWidth, spanBytes);
						}

						startY += spanBytes;
					}

					depthY -= 64;

					// After each tier the textures and palettes swap, so tiers alternate between
					// the two going down.
					short tmpTex = texA;
					texA = texB;
					texB = tmpTex;

					int[] tmp = currentPalette;
					currentPalette = savedPalette;
					savedPalette = tmp;

					texBase = texA + (texU << 6);
				}
			}
			xPos += dxRow;
			zPos += dzRow;
		}
		return hidden;
	}


	/**
	 * Draws a run-length shape across the projected edge. For each visible column it finds the
	 * shape column from the texture coordinate, walks segPos to that column's texels and blits
	 * each run at its height. Returns true when no pixel was drawn. It reads columnClipDepth but
	 * never writes it, so walls hide sprites but sprites do not hide one another.
	 */
	private static final boolean renderWallSlices() {
		int[] clip = clipVertices;
		int flags = renderFlags;
		int width;
		if ((width = clip[3] - clip[0]) <= 0)
			return true;
		boolean hidden = true;
		statFloorTests++;

		// Per-column steps come from direct division here.
		int dyRow = (int) (((long) (clip[4] - clip[1]) << 16) / width);
		int dzRow = (int) (((long) (clip[5] - clip[2]) << 16) / width);

		int colStart = clip[0] + 65535 >> 16;
		int colEnd = clip[3] + 65535 >> 16;

		if (colStart < clipMin[0])
			colStart = clipMin[0];
		if (colEnd > clipMax[0])
			colEnd = clipMax[0];

		long xFrac = (colStart << 16) - clip[0];

		int zPos = clip[2] + (int) (xFrac * dzRow >> 16);
		int yPos = clip[1] + (int) (xFrac * dyRow >> 16);

		int texIdx = currentTexture;

		short segBase = sectorMapping[texIdx * 2];

		setPalette(sectorMapping[texIdx * 2 + 1], lightOffset);

		int dataBase = segBase + 4;

		// segPos is the nibble index of the texels of the shape column rowIdx, starting at column
		// 0.
		int segPos = segmentData[segBase] & 0xffff | segmentData[segBase + 1] << 16;
		int rowIdx = 0;

		for (; colStart < colEnd; colStart++) {
			int invW = (1073741824 / yPos) << 2;

			int scale;
			if (perspectiveScale != 0) {
				scale = (int) (((long) perspectiveScale << 16) / yPos);
			} else {
				scale = invW;
			}

			// Shape column for this screen column: the texture coordinate with the projection (and
			// any extra scale) divided out.
			int targetRow = (int) ((long) zPos * scale >> 32);

			if (invW <= columnClipDepth[colStart]) {
				// walk the texel offset to the target column
				while (rowIdx != targetRow) {
					// Moving right adds the run lengths of column rowIdx, and moving left
					// subtracts those of column rowIdx - 1. Neighbouring screen columns usually
					// differ by zero or one shape column, so the walk is short.
					int stepY = (rowIdx < targetRow) ? 1 : -1, runPos;
					if (rowIdx < targetRow) {
						runPos = segBase + segmentData[dataBase + rowIdx] + 2;
					} else {
						runPos = segBase + segmentData[dataBase + rowIdx - 1] + 2;
					}
					int runDelta = 0;
					short runWord;
					int runCode;
					while ((runCode = (runWord = segmentData[runPos]) & 0xff) != 127) {
						runDelta += runWord >> 8;
						runPos++;
					}
					segPos += runDelta * stepY;
					rowIdx += stepY;
				}

				int rowSeg = segPos;
				int rowStep = scale >> 3;
				int rowPos = segBase + segmentData[dataBase + targetRow] + 2;

				// topY lifts the shape by the eye's height over its base; clipTop and clipBot are
				// the rows of nearClipLevel and farClipLevel at this depth.
				int topY = (viewZ - (spriteHeight - 32)) * yPos >> 17;
				int clipTop = halfViewHeight + ((viewZ - nearClipLevel) * yPos >> 17);
				int clipBot = halfViewHeight + ((viewZ - farClipLevel) * yPos >> 17);

				short runWord;
				int runCode;
				while ((runCode = (runWord = segmentData[rowPos]) & 0xff) != 127) {
					int runLen = runWord >> 8;
					rowPos++;

					int faceCode;
					// faceCode is the run's height above the base (64 - start row); when flipped
					// it is start + length, mirroring the shape.
					if ((flags & 0x1000000) != 0) {
						faceCode = runCode + runLen;
					} else {
						faceCode = 64 - runCode;
					}

					int segY;
					int segH;
					if (perspectiveScale != 0) {
						segH = yPos * runLen / perspectiveScale >> 1;
						segY = halfViewHeight - (yPos * faceCode / perspectiveScale >> 1) + topY;
					} else {
						segH = yPos * runLen >> 17;
						segY = halfViewHeight - (yPos * faceCode >> 17) + topY;
					}

					// With 0x80000, rows above farClipLevel's row are cut and the source is
					// advanced to match.
					if ((flags & 0x80000) != 0 && segY < clipBot) {
						int cut = clipBot - segY;
						segH -= cut;
						rowSeg += cut;
						segY = clipBot;
					}

					// Unless paletteMode has 0x1, rows below nearClipLevel's row are cut.
					if ((paletteMode & 0x1) == 0 && segY + segH > clipTop) {
						segH = clipTop - segY;
					}

					int dst = rowSeg << 12;
					// Flipped shapes start at the run's last texel and blit with a negative step.
					if ((flags & 0x1000000) != 0) {
						dst += rowStep * (segH - 1);
					}

					if (segY < clipMin[1]) {
						dst += rowStep * (clipMin[1] - segY);
						segH -= clipMin[1] - segY;
						segY = clipMin[1];
					}

					if (segY + segH > clipMax[1]) {
						segH = clipMax[1] - segY;
					}

					if (segH > 0) {
						hidden = false;
						blitTexture(colStart + segY * screenWidth, dst, ((flags & 0x1000000) != 0) ? -rowStep : rowStep, segH);
					}

					rowSeg += runLen;
				}
				yPos += dyRow;
				zPos += dzRow;
			} else {
				yPos += dyRow;
				zPos += dzRow;
			}
		}
		return hidden;
	}


	/**
	 * Moves one end of the edge to where a signed distance, startDist at end 0 and endDist at end
	 * 3, reaches zero, writing x, y and the texture coordinate into slot edge. t is measured from
	 * end 0 in 16.16: distances -2 and 6 give t = 0.25, a quarter of the way to end 3.
	 */
	private static final void interpolateEdge(int edge, int startDist, int endDist) {
		int[] clip = clipVertices;

		long t = ((long) (-startDist) << 16) / (endDist - startDist);
		long u = 65536L - t;

		clip[edge + 0] = (int) (clip[0] * u + clip[3] * t + 32768L >> 16);
		clip[edge + 1] = (int) (clip[1] * u + clip[4] * t + 32768L >> 16);
		clip[edge + 2] = (int) (clip[2] * u + clip[5] * t + 32768L >> 16);
	}


	// Clips the edge against the view frustum sides and the near plane.
	private static final boolean clipEdges() {
		int[] clip;
		// In view space, slot 0 is depth and slot 1 the side offset; depth + side and depth - side
		// are the distances to the two 45-degree sides, so the view is 90 degrees wide. An edge
		// with both ends outside one plane is rejected, and an edge with one end outside has that
		// end moved onto the plane.
		int sumX = (clip = clipVertices)[0] + clip[1],
				sumY = clip[3] + clip[4];
		if (sumX < 0) {
			if (sumY < 0)
				return false;
			interpolateEdge(0, sumX, sumY);
		} else if (sumY < 0) {
			interpolateEdge(3, -sumX, -sumY);
		}

		int diffX = clip[0] - clip[1], diffY;
		if ((diffY = clip[3] - clip[4]) < 0) {
			if (diffX < 0)
				return false;
			interpolateEdge(3, diffX, diffY);
		} else if (diffX < 0) {
			interpolateEdge(0, -diffX, -diffY);
		}

		// The near plane sits at depth 4.0 (262144 in 16.16).
		int limX = clip[0] - 262144,
				limY;
		if ((limY = clip[3] - 262144) < 0) {
			if (limX < 0)
				return false;
			interpolateEdge(3, limX, limY);
		} else if (limX < 0) {
			interpolateEdge(0, -limX, -limY);
		}
		return true;
	}


	/**
	 * Clips, projects and draws the edge in clipVertices with the routine renderFlags selects.
	 * Returns true when nothing was drawn, including edges that are skipped (0x100000) or fully
	 * clipped.
	 */
	private static final boolean renderEdge() {
		if ((renderFlags & 0x100000) != 0)
			return true;
		if (clipEdges()) {
			projectPoint(0);
			projectPoint(3);

			boolean hidden;
			if ((renderFlags & 0x800000) != 0) {
				hidden = renderWallSlices();
			} else {
				if ((renderFlags & 0x3000) != 0) {
					hidden = renderFloorTextured();
				} else {
					hidden = renderFloorSpans();
				}

				// A wall segment that showed pixels gets 0x200000 in its flags, unless
				// GameWorld.saveFlag is set or the segment has 0x10 without 0x4; things pass
				// currentSegIndex -1 and are never marked.
				if (!GameWorld.saveFlag && currentSegIndex >= 0 && !hidden && ((renderFlags & 0x10) == 0 || (renderFlags & 0x4) != 0)) {
					vertexFlags[currentSegIndex] |= 0x200000;
				}
			}
			return hidden;
		}
		return true;
	}


	/**
	 * Back-face test and view transform for a world-space edge. dot is the cross product of the
	 * eye-to-start vector and the edge direction; dot <= 0 means the eye sees the back. Such an
	 * edge is skipped (returns true) unless renderFlags has 0x1, in which case the ends swap to
	 * face the eye.
	 */
	private static final boolean renderTransformed() {
		int[] clip;
		int dx = (clip = clipVertices)[0] - viewX,
				dy = clip[1] - viewY;
		int edgeX = clip[3] - clip[0],
				edgeY = clip[4] - clip[1],
				dot = dx * edgeY + dy * -edgeX;
		if (dot <= 0) {
			if ((renderFlags & 0x1) == 0)
				return true;
			for (int swapIdx = 0; swapIdx < 3; swapIdx++) {
				int tmp = clip[0 + swapIdx];
				clip[0 + swapIdx] = clip[3 + swapIdx];
				clip[3 + swapIdx] = tmp;
			}
		}

		transformPoint(0);
		transformPoint(3);

		return renderEdge();
	}


	/**
	 * Sets up clipVertices and the draw state for one sprite or flat, draws it and returns true
	 * when nothing showed. With no orientation bits (0xf000000) it is a billboard in view space
	 * facing the eye; otherwise it is an edge along the x axis (0x1000000, 0x2000000) or y axis
	 * (0x4000000, 0x8000000). Flag 0x400000 draws a 64-unit texture through the wall routines
	 * without writing depth; otherwise sectorMapping[shapeBase + frame] goes through
	 * renderWallSlices.
	 */
	private static final boolean drawPolygon(int x, int y, int height, int shapeBase, int frame, int flags, int blendMode, int scale, int paletteFlags) {
		int[] clip = clipVertices;

		int shapeIdx = shapeBase + frame;

		if ((flags & 0xf000000) == 0) {
			clip[0] = x;
			clip[1] = y;
			// Billboards move 16 units nearer the eye (24 with paletteFlags 0x10) and are dropped
			// when closer than 4 units.
			transformPoint(0);

			if ((paletteFlags & 0x10) != 0) {
				clip[0] -= 1572864;
			} else {
				clip[0] -= 1048576;
			}

			if (clip[0] < 262144) {
				return true;
			}
		}

		if (scale != 65536) {
			// scale is 16.16 and perspectiveScale holds its inverse, so scale 32768 (half size)
			// gives 131072.
			perspectiveScale = (int) (4294967296L / scale);
		} else {
			perspectiveScale = 0;
		}
		renderFlags = 0;

		int startOff, endOff;

		if ((flags & 0x400000) != 0) {
			startOff = -32;
			endOff = 32;
			renderFlags |= 0x10000;
		} else {
			short segStart = sectorMapping[shapeIdx * 2];
			if (perspectiveScale != 0) {
				// Column range of the shape, centred on 0; when scaled it is v * scale - 32 *
				// scale, so column 10 at half scale becomes 5 - 16 = -11.
				int halfScale = (scale >> 11);
				startOff = (segmentData[segStart + 2] * scale >> 16) - halfScale;
				endOff = (segmentData[segStart + 3] * scale >> 16) - halfScale;
			} else {
				startOff = segmentData[segStart + 2] - 32;
				endOff = segmentData[segStart + 3] - 32;
			}
			renderFlags = 8388608;
		}

		// Mirroring negates and swaps the range, so -11..20 becomes -20..11.
		if ((flags & 0x20000) != 0) {
			int swapTmp = startOff;
			startOff = -endOff;
			endOff = -swapTmp;
		}

		currentTexture = (short) shapeIdx;
		secondaryTexture = currentTexture;
		lightOffset = blendMode;
		paletteMode = paletteFlags;
		currentSegIndex = -1;
		spriteHeight = height;

		// The texture coordinate runs from 0 at one end to the column count at the other.
		clip[2] = 0;
		clip[5] = endOff - startOff;

		if ((flags & 0x20000000) != 0) {
			renderFlags |= 0x2000;
		}
		if ((flags & 0x100000) != 0) {
			renderFlags |= 0x1;
		}
		if ((flags & 0x40000) != 0) {
			renderFlags |= 0x1000000;
		}

		boolean result;
		if ((flags & 0xf000000) == 0) {
			// billboard facing the viewer
			clip[3] = clip[0];

			if ((flags & 0x20000) != 0) {
				int swapZ = clip[2];
				clip[2] = clip[5];
				clip[5] = swapZ;
			}

			// Both billboard ends share one depth and are offset sideways by the column range.
			clip[4] = clip[1] + (endOff << 16);
			clip[1] += startOff << 16;

			result = renderEdge();
		} else {
			// axis-aligned flat placed in the world
			renderFlags |= 0x80000;

			// Each orientation lays the column range along one axis, with the sign chosen so the
			// edge faces one way; mirroring reverses it.
			if ((flags & 0x1000000) != 0) {
				if ((flags & 0x20000) != 0) {
					clip[0] = x - startOff;
					clip[3] = x - endOff;
				} else {
					clip[0] = x + startOff;
					clip[3] = x + endOff;
				}
				clip[1] = y;
				clip[4] = y;
			} else if ((flags & 0x2000000) != 0) {
				if ((flags & 0x20000) != 0) {
					clip[0] = x + startOff;
					clip[3] = x + endOff;
				} else {
					clip[0] = x - startOff;
					clip[3] = x - endOff;
				}
				clip[1] = y;
				clip[4] = y;
			} else if ((flags & 0x8000000) != 0) {
				if ((flags & 0x20000) != 0) {
					clip[1] = y - startOff;
					clip[4] = y - endOff;
				} else {
					clip[1] = y + startOff;
					clip[4] = y + endOff;
				}
				clip[0] = x;
				clip[3] = x;
			} else if ((flags & 0x4000000) != 0) {
				if ((flags & 0x20000) != 0) {
					clip[1] = y + startOff;
					clip[4] = y + endOff;
				} else {
					clip[1] = y - startOff;
					clip[4] = y - endOff;
				}
				clip[0] = x;
				clip[3] = x;
			}

			result = renderTransformed();
		}
		return result;
	}


	// Returns true when the sector's bounding box is fully hidden behind already drawn columns.
	private static final boolean checkSectorVisible(int sector) {
		short[] sd = sectorData;
		int[] clip = clipVertices;

		// disableFloorPass treats every leaf as visible.
		if (disableFloorPass)
			return false;
		// An eye within 5 units of the box always counts as visible.
		if (viewX >= sd[sectorFloorHeightOffset + sector] - 5 && viewX <= sd[sectorWallOffset + sector] + 5 && viewY >= sd[sectorCeilHeightOffset + sector] - 5 && viewY <= sd[sectorLightOffset + sector] + 5) {
			return false;
		}
		// Otherwise, two box corners that bound its outline from the eye's side are chosen as the
		// edge, depending on which of the regions around the box holds the eye.
		if (viewX < sd[sectorFloorHeightOffset + sector]) {
			if (viewY < sd[sectorCeilHeightOffset + sector]) {
				clip[0] = sd[sectorWallOffset + sector];
				clip[1] = sd[sectorCeilHeightOffset + sector];
				clip[3] = sd[sectorFloorHeightOffset + sector];
				clip[4] = sd[sectorLightOffset + sector];
			} else if (viewY < sd[sectorLightOffset + sector]) {
				clip[0] = sd[sectorFloorHeightOffset + sector];
				clip[1] = sd[sectorCeilHeightOffset + sector];
				clip[3] = sd[sectorFloorHeightOffset + sector];
				clip[4] = sd[sectorLightOffset + sector];
			} else {
				clip[0] = sd[sectorFloorHeightOffset + sector];
				clip[1] = sd[sectorCeilHeightOffset + sector];
				clip[3] = sd[sectorWallOffset + sector];
				clip[4] = sd[sectorLightOffset + sector];
			}
		} else if (viewX < sd[sectorWallOffset + sector]) {
			if (viewY < sd[sectorCeilHeightOffset + sector]) {
				clip[0] = sd[sectorWallOffset + sector];
				clip[1] = sd[sectorCeilHeightOffset + sector];
				clip[3] = sd[sectorFloorHeightOffset + sector];
				clip[4] = sd[sectorCeilHeightOffset + sector];
			} else if (viewY < sd[sectorLightOffset + sector]) {
				return false;
			} else {
				clip[0] = sd[sectorFloorHeightOffset + sector];
				clip[1] = sd[sectorLightOffset + sector];
				clip[3] = sd[sectorWallOffset + sector];
				clip[4] = sd[sectorLightOffset + sector];
			}
		} else if (viewY < sd[sectorCeilHeightOffset + sector]) {
			clip[0] = sd[sectorWallOffset + sector];
			clip[1] = sd[sectorLightOffset + sector];
			clip[3] = sd[sectorFloorHeightOffset + sector];
			clip[4] = sd[sectorCeilHeightOffset + sector];
		} else if (viewY < sd[sectorLightOffset + sector]) {
			clip[0] = sd[sectorWallOffset + sector];
			clip[1] = sd[sectorLightOffset + sector];
			clip[3] = sd[sectorWallOffset + sector];
			clip[4] = sd[sectorCeilHeightOffset + sector];
		} else {
			clip[0] = sd[sectorFloorHeightOffset + sector];
			clip[1] = sd[sectorLightOffset + sector];
			clip[3] = sd[sectorWallOffset + sector];
			clip[4] = sd[sectorCeilHeightOffset + sector];
		}

		transformPoint(0);
		transformPoint(3);

		// An edge fully outside the view counts as hidden.
		if (!clipEdges()) {
			return true;
		}

		projectPoint(0);
		projectPoint(3);

		int startX = clip[0] + 65535 >> 16,
				endX = clip[3] + 65535 >> 16;
		// Any column still at Integer.MAX_VALUE has nothing drawn yet, so the box may show there.
		for (; startX < endX; startX++) {
			if (columnClipDepth[startX] == Integer.MAX_VALUE)
				return false;
		}
		return true;
	}


	/**
	 * Recursive front-to-back walk from a tree node. A hidden box stops the walk, a leaf draws its
	 * segments and queues its things, and a split node visits the child on the eye's side first.
	 * That order lets nearer walls fill columnClipDepth before farther ones are tested against it.
	 */
	private static final void renderSector(short sector) {
		if (checkSectorVisible(sector)) {
			return;
		}

		statSectorVisits++;

		if ((sectorData[sectorFlagsOffset + sector] & 0x3) == 0) {
			// leaf: link into the drawn list, draw its walls and depth-sort its things
			statSectorsDrawn++;

			// The leaf is linked right after the sentinel in the prev/next ring, so the most
			// recently visited leaf comes first.
			short prevSector = sectorData[sectorPrevOffset + sector] = sortSentinel,
					nextSector = sectorData[sectorNextOffset + sector] = sectorData[sectorNextOffset + sortSentinel];
			sectorData[sectorNextOffset + prevSector] = sector;
			sectorData[sectorPrevOffset + nextSector] = sector;

			if (!disableSpriteEdges) {
				short segCount = sectorData[sectorSegCountOffset + sector];
				statSegments += segCount;

				int stampStart = App.elapsedMillis();

				for (int i = 0; i < segCount; i++) {
					currentSegIndex = sectorData[sectorFirstSegOffset + sector] + i;
					int segIdx = currentSegIndex;

					// Segment data is copied into the scratch edge because the draw routines
					// overwrite it.
					clipVertices[0] = vertexData[vertexXOffset + segIdx];
					clipVertices[1] = vertexData[vertexYOffset + segIdx];
					clipVertices[2] = vertexData[vertexZOffset + segIdx];
					clipVertices[3] = vertexData[vertexMaxOffset + segIdx];
					clipVertices[4] = vertexData[vertexMinOffset + segIdx];
					clipVertices[5] = vertexData[vertexFlagOffset + segIdx];

					renderFlags = vertexFlags[segIdx];
					// The nibbles of vertexShade pick wall slots, which wallTextureIndices and
					// shapeMapping turn into textureMapping indices.
					currentTexture = shapeMapping[wallTextureIndices[(vertexShade[segIdx] & 0xf0) >> 4]];
					secondaryTexture = shapeMapping[wallTextureIndices[vertexShade[segIdx] & 0xf]];
					lightOffset = 0;
					spriteHeight = 32;
					paletteMode = 0;

					renderTransformed();
				}

				pointTimer += App.elapsedMillis() - stampStart;
			}

			// A leaf's things are chained through thingPrevOffset from the head in
			// sectorHeadOffset.
			for (short thing = sectorData[sectorHeadOffset + sector]; thing != -1; thing = thingData[thingPrevOffset + thing]) {
				int thingType = thingFlags[thing] & 0xff;
				int dist;
				// Things with 0x10000000 get the largest key, so they are drawn before all others.
				if ((thingFlags[thing] & 0x10000000) != 0) {
					dist = Integer.MAX_VALUE;
				} else {
					// The key is the thing's view depth in 16.16, so all but one of the biases
					// below move it by only a few 1/65536 of a unit.
					dist = thingData[thingXOffset + thing] * viewCosA + thingData[thingYOffset + thing] * viewSinA + viewOffsetA;

					Unit lu = null;
					if (thingData[thingSpriteOffset + thing] != -1) {
						lu = GameWorld.unitPool[thingData[thingSpriteOffset + thing]];
					}

					// small depth biases keep overlapping sprites in a stable order
					if (lu != null && ((lu.flags & 0x1010000) != 0 || thingType == 141)) {
						dist++;
					} else if (lu != null && lu.order.flipX == 2) {
						dist--;
					} else if ((thingType >= 242 && thingType <= 253)
							|| thingType == 192 || thingType == 198 || thingType == 255) {
						dist -= 3;
					} else if ((thingFlags[thing] & 0x400000) != 0) {
						int code;
						if ((code = thingType + 257) >= 274 && code <= 286
								&& code != 282 && code != 283) {
							dist += (viewCosCache >> 15) * viewCosA - (viewSinCache >> 15) * viewSinA;
						} else {
							dist += 2;
						}
					} else if (thingType == 141) {
						dist++;
					} else if (thingType == 149) {
						dist -= 2;
					} else if (thingType == 138) {
						dist += 2;
					} else if (thingType == 15) {
						dist -= 2;
					}
				}
				thingFlags[thingCount + thing] = dist;

				// Sets 0x200000 in the thing's flags as it is queued.
				thingFlags[thing] |= 0x200000;

				// Insertion keeps the list in falling key order (far to near). A key equal to the
				// head's goes in front; elsewhere the thing goes before the first equal or smaller
				// key.
				if (sortHead == -1) {
					thingData[thingSortOffset + thing] = -1;
					sortHead = thing;
				} else if (dist >= thingFlags[thingCount + sortHead]) {
					thingData[thingSortOffset + thing] = sortHead;
					sortHead = thing;
				} else {
					short cursorSort = sortHead;
					while (thingData[thingSortOffset + cursorSort] != -1 && dist < thingFlags[thingCount + thingData[thingSortOffset + cursorSort]]) {
						cursorSort = thingData[thingSortOffset + cursorSort];
					}
					thingData[thingSortOffset + thing] = thingData[thingSortOffset + cursorSort];
					thingData[thingSortOffset + cursorSort] = thing;
				}
			}
			return;
		}

		// node: visit the near side first
		short split = sectorData[sectorLinkOffset + sector];
		// The child in sectorFirstSegOffset covers coordinates at or above the split (see
		// findSubsector), so it goes first when the eye is above.
		if (((sectorData[sectorFlagsOffset + sector] & 0x2) != 0 && viewY > split) || ((sectorData[sectorFlagsOffset + sector] & 0x1) != 0 && viewX > split)) {
			renderSector(sectorData[sectorFirstSegOffset + sector]);
			renderSector(sectorData[sectorSegCountOffset + sector]);
			return;
		}

		renderSector(sectorData[sectorSegCountOffset + sector]);
		renderSector(sectorData[sectorFirstSegOffset + sector]);
	}


	/**
	 * Draws one queued thing. It works out position, height, scale, frame and tint from the thing
	 * slot and any linked unit, may draw extra shapes before or after it, and writes an updated
	 * frame back into thingFlags. Things with flag 0x10000 draw nothing.
	 */
	private static final void renderThing(int thing) {
		int flagsWord = thingFlags[thing],
				thingType = flagsWord & 0xff,
				paletteFlags;

		int px = thingData[thingXOffset + thing],
				py = thingData[thingYOffset + thing],
				pz = thingData[thingTexOffset + thing],
				frameCol = (flagsWord & 0xf00) >> 8;
		short blendMode = thingData[thingStateOffset + thing];
		// Thing scale 64 becomes 65536, 1.0 in 16.16; 48 gives 49152.
		int scaleVal = thingData[thingScaleOffset + thing] << 10;

		paletteFlags = 0;
		Object extra = null;

		int drawType = thingType;
		if ((thingFlags[thing] & 0x400000) != 0)
			drawType += 257;

		// A type-130 thing at the player's position moves 18 units along GameController.dirX/dirY
		// (each shifted right by 6) and drops 32.
		if (thingType == 130 && px == GameController.posX && GameController.posY == py) {
			px += (GameController.dirX >> 6) * 18;
			py += (GameController.dirY >> 6) * 18;
			pz -= 32;
			if (thingData[thingScaleOffset + thing] != 64)
				scaleVal = 65536;
		}

		Unit lu;
		Monster mon;
		FrameHeader frame;
		if (thingData[thingSpriteOffset + thing] != -1) {
			mon = (lu = GameWorld.unitPool[thingData[thingSpriteOffset + thing]]).task;
			frame = lu.order;
		} else {
			lu = null;
			mon = null;
			frame = null;
		}

		if ((flagsWord & 0x10000) != 0) {
			return;
		}

		if (lu != null) {
			if (mon != null) {
				// Queues a move for the unit unless any of the player, unit or world states listed
				// rules it out.
				if (!Player.inactive
						&& (lu.flags & 0x1050000) == 0
						&& (mon.moveId & 0x8) == 0 && !Player.hidden
						&& !GameWorld.suspended && (mon.moveId & 0xe000) == 0) {
					GameWorld.queueUnitMove(lu, true, true);
				}

				short monFlags = mon.statusFlags;
				byte flipY = lu.order.flipY;

				// Status 0x4 shrinks the sprite to three quarters: 64 - 16 = 48, giving 49152.
				if (0 != (monFlags & 0x4)) {
					scaleVal = thingData[thingScaleOffset + thing] - (thingData[thingScaleOffset + thing] >> 2) << 10;
				}

				// Status bits choose a setPalette tint, checked in this order: 0x2 blue (0x20),
				// 0x8 red (0x80), 0x1 green (0x40); each forces blendMode 0.
				if (0 != (monFlags & 0x2)) {
					paletteFlags = 32;
					blendMode = 0;
				} else if (0 != (monFlags & 0x8)) {
					paletteFlags = 128;
					blendMode = 0;
				} else if (0 != (monFlags & 0x1)) {
					paletteFlags = 64;
					blendMode = 0;
				}

				// Grey (0x4) is added for moveId 0x100, or blue when flipY is 13 or 14 and moveId
				// has 0x1.
				if (flipY != 14 && flipY != 13 || (mon.moveId & 0x1) == 0) {
					if ((mon.moveId & 0x100) != 0) {
						paletteFlags |= 4;
						blendMode = 0;
					}
				} else {
					paletteFlags |= 32;
					blendMode = 0;
				}

				// Frames 2 and 4 advance to 3 and 5 once frameTimer passes mon.index, which is
				// then cleared; the frame is written back into bits 8 to 11 of the flags.
				if ((paletteFlags & 0x4) == 0 && (flagsWord & 0x80000) == 0) {
					if (frame.flipY == 6 && mon.nibble0 == 6) {
						frameCol = 2;
					} else if ((frameCol == 2 || frameCol == 4) && frameTimer > mon.index) {
						mon.index = 0;
						if (frameCol == 4) {
							frameCol = 5;
						} else {
							frameCol = 3;
						}
					}
					thingFlags[thing] = flagsWord & ~0xf00 | frameCol << 8;
				}

				if ((lu.flags & 0x4000000) != 0) {
					// Unit flag 0x4000000 jitters the position by 0 to 7 units on each axis.
					px += 7 - (App.randomByte() & 0x7);
					py += 7 - (App.randomByte() & 0x7);
				}

				if (frameCol == 8 && (frame.flipY == 9 || frame.flipY == 4)) {
					flagsWord |= 0x40000;
					scaleVal = 49152;
				}
			}

			// When nearClipLevel is not 0, qualifying unit sprites are raised by part of it:
			// nearClipLevel - 5 for type 117, a quarter with unit flag 0x1000000, otherwise a
			// half. The 0x7188 mask excludes flipX values 3, 7, 8, 12, 13 and 14.
			if (nearClipLevel != 0 && 0 == (1 << frame.flipX & 0x7188)
					&& 0 == (flagsWord & 0xf000000)
					&& (mon == null || 0 != (lu.flags & 0x1000000) || frame.flipY == 2)
					&& (frame.flipX != 6 || frame.flipY != 4)) {
				if (thingType == 117) {
					pz += nearClipLevel - 5;
				} else if (0 != (lu.flags & 0x1000000)) {
					pz += nearClipLevel >> 2;
				} else {
					pz += nearClipLevel >> 1;
				}
			}
		}

		// Flats (0x400000) draw a textureMapping texture through shapeMapping and nothing else.
		if ((flagsWord & 0x400000) != 0) {
			drawPolygon(px, py, pz, shapeMapping[thingType], frameCol, flagsWord, blendMode, scaleVal, paletteFlags);
			return;
		}

		if (mon != null) {
			// For flipY 9, frames 4 and 5 shift the sprite 8 or 16 units using the view angle's
			// sine and cosine.
			if (frame.flipY == 9) {
				int sinV = sineTable[viewAngleIndex & 0xff];
				int cosV = sineTable[viewAngleIndex + 64 & 0xff];
				if (frameCol == 4) {
					px -= 8 * cosV >> 16;
					py += 8 * sinV >> 16;
				} else if (frameCol == 5) {
					px -= 16 * cosV >> 16;
					py += 16 * sinV >> 16;
				}
			}

			// Unit flag 0x80000 draws shape 233 beneath in blend 5, then draws the unit in blend
			// 8, a darkened grey of what is already on screen.
			if ((lu.flags & 0x80000) != 0) {
				drawPolygon(px, py, pz - 8, wallMapping[233],
						0, flagsWord & ~0x20000 | (mon.moveId >> 13 & 0x1) << 17, 5, 73728, paletteFlags & ~0x8 | 0x4);
				blendMode = 8;
			}

			if (mon.nibble0 == 4) {
				drawPolygon(px, py, pz + 10, wallMapping[255],
						0, flagsWord & ~0x40000, 0, scaleVal, paletteFlags);
			}

			if ((mon.moveId & 0xe000) != 0) {
				// directional visibility check against the camera position
				boolean ok = true;
				int dirBits;
				// Bits 0xe000 hold one of four values; each hides the unit on one side of
				// GameController.targetY (8192, 16384) or targetX (24576, 32768).
				if ((dirBits = mon.moveId & 0xe000) < 24576) {
					int delta;
					if ((delta = py - GameController.targetY) < 0 && dirBits == 8192) {
						ok = false;
					} else if (delta > 0 && dirBits == 16384)
						ok = false;
				} else {
					int delta;
					if ((delta = px - GameController.targetX) > 0 && dirBits == 24576) {
						ok = false;
					} else if (delta < 0 && dirBits == 32768)
						ok = false;
				}

				int range = lu.distanceTo(GameController.posX, GameController.posY);
				if (range > Achievements.rangeSteps[3] || Player.hidden) {
					ok = false;
				}

				// A passing check clears the bits; a failing one draws frame 9 this time.
				if (ok) {
					mon.moveId &= ~0xe000;
				} else {
					frameCol = 9;
				}
			}

			if ((lu.order.flipY == 14 || lu.order.flipY == 13) && 0 != (lu.task.moveId & 0x1)) {
				pz += 7;
			}

			// Status 0x8 on units with flipX 2 or 9 adds shape 234 in blend 4, raised 10 units, or
			// less in the listed cases.
			if (thingType != 149 && lu != null && (lu.order.flipX == 2 || lu.order.flipX == 9) && mon != null && 0 != (mon.statusFlags & 0x8)) {
				int spanScale = scaleVal;
				int spanOff = 10;
				if (lu.order.flipX != 9 && (lu.flags & 0x20000) != 0) {
					if (lu.order.flipX == 2 && lu.order.flipY == 1 && lu.order.alpha == 0) {
						spanOff = 5;
					}
				} else {
					spanScale = 32768;
					spanOff = 0;
				}
				drawPolygon(px, py, pz + spanOff, wallMapping[234],
						0, 0, 4, spanScale, 0);
			}

			if ((lu.order.flipY == 14 || lu.order.flipY == 13) && 0 != (mon.moveId & 0x1)) {
				drawPolygon(px, py, pz, wallMapping[236], 0, flagsWord, 4,
						(int) (scaleVal * 78643L >> 16), 1);
			}
		} else if (drawType == 136) {
			// Type 136 first draws shape 193 at 3/4 scale in blend 6, 18 units up, then the main
			// draw follows.
			drawPolygon(px, py, pz + 18, wallMapping[193],
					frameCol, flagsWord, 6, 49152, paletteFlags);
		} else if (drawType != 192 && thingType != 198 && thingType != 233 && thingType != 244) {
			if (drawType == 151) {
				scaleVal -= scaleVal >> 2;
			} else if (drawType == 148 && (thingFlags[thing] & 0xf000000) == 0) {
				drawPolygon(px, py, pz, wallMapping[141], 0, thingFlags[thing], 0, scaleVal, paletteFlags);
				pz += 14;
			} else if (drawType == 121 && (thingFlags[thing] & 0xf000000) == 0) {
				drawPolygon(px, py, pz, wallMapping[141], 0, thingFlags[thing], 0, scaleVal, paletteFlags);
				pz += 10;
				scaleVal = 53248;
			} else if (drawType == 120) {
				drawPolygon(px, py, pz, wallMapping[141], 0, thingFlags[thing], 0, scaleVal, paletteFlags);
				pz += 10;
				scaleVal += scaleVal >> 1;
			} else if (drawType == 112) {
				scaleVal >>= 1;
			} else if (drawType == 153) {
				if (lu != null && (lu.flags & 0x100000) == 0) {
					thingType = 152;
				}
			} else if (drawType == 14 || drawType == 15 || drawType == 16) {
				scaleVal >>= 2;
				blendMode = 0;
			} else if (frame != null && frame.flipX == 3) {
				if (lu.extraValue != 0) {
					int offY = 0;
					if (lu.order.flipY == 2) {
						offY = 14;
					} else if (lu.order.flipY == 5) {
						offY = 14;
					}
					drawPolygon(px, py, pz + offY, wallMapping[254],
							frameCol, thingFlags[thing] & ~0x20000,
							0, scaleVal, paletteFlags);
				}
			} else if (drawType == 116) {
				// Type 116 draws two copies, the first mirrored and raised 6, the second shifted 4
				// units sideways, and returns.
				int sinA = sineTable[viewAngleIndex + 64 & 0xff];
				int sideX = 4 * sineTable[viewAngleIndex + 128 & 0xff] >> 16;
				int sideY = 4 * sinA >> 16;
				drawPolygon(px, py, pz + 6, wallMapping[thingType], frameCol, flagsWord ^ 0x20000, blendMode, scaleVal, paletteFlags);
				drawPolygon(px + sideX, py - sideY, pz, wallMapping[thingType], frameCol, flagsWord, blendMode, scaleVal, paletteFlags);
				return;
			}
		} else {
			// Types 192, 198, 233 and 244 are drawn vertically flipped at 3/4 scale.
			flagsWord |= 0x40000;
			scaleVal = 49152;
		}

		drawPolygon(px, py, pz, wallMapping[thingType], frameCol, flagsWord, blendMode, scaleVal, paletteFlags);

		// Frames 2 and 3 with flipY 4, 7, 12 or 14, and frames 4 and 5 with flipY 0, 3, 8, 13, 14
		// or 15, add shape 242 ten units up in blend 6 at half scale.
		if (((frameCol == 3 || frameCol == 2) && (1 << frame.flipY & 0x5090) != 0)
				|| ((frameCol == 5 || frameCol == 4) && (1 << frame.flipY & 0xe109) != 0)) {
			drawPolygon(px, py, pz + 8 + 2, wallMapping[242],
					0, flagsWord, 6, 32768, 0);
		}

		// For flipY 5, a second layer of the same type follows: frame 9 over frames 0 and 1, frame
		// 10 otherwise.
		if (mon != null && frame.flipY == 5 && (mon.moveId & 0x800) == 0 && (lu.flags & 0x1000000) == 0) {
			if (frameCol == 0 || frameCol == 1) {
				drawPolygon(px, py, pz, wallMapping[thingType],
						9, flagsWord, blendMode, scaleVal, paletteFlags);
				return;
			}
			drawPolygon(px, py, pz, wallMapping[thingType],
					10, flagsWord, blendMode, scaleVal, paletteFlags);
		}
	}


	/**
	 * Resets the per-frame counters and both lists, walks the tree from root node 0, then draws
	 * the queued things from far to near. sectorTimer excludes the time spent drawing segments
	 * (pointTimer).
	 */
	private static final void renderSectors() {
		statSectorVisits = 0;
		statSectorsDrawn = 0;
		statSegments = 0;
		statPolyChecks = 0;
		statSpritesTested = 0;
		statFloorTests = 0;
		pointTimer = 0;

		sectorTimer = App.elapsedMillis();

		sortHead = -1;

		sectorData[sectorPrevOffset + sortSentinel] = sectorData[sectorNextOffset + sortSentinel] = sortSentinel;

		renderSector((short) 0);

		sectorTimer = App.elapsedMillis() - sectorTimer - pointTimer;

		thingTimer = App.elapsedMillis();

		if (!disableSprites) {
			for (short thing = sortHead; thing != -1; thing = thingData[thingSortOffset + thing]) {
				statSpritesTested++;
				renderThing(thing);
			}
		}

		thingTimer = App.elapsedMillis() - thingTimer;
	}


	/**
	 * Renders one frame into framePixels. The order matters: columnClipDepth is cleared, ceiling
	 * and floor rows are copied, then walls and things are drawn over them.
	 */
	public static final void renderView(int x, int y, int z, int angleIndex) {
		viewSinCache = sineTable[angleIndex & 0xff];
		viewCosCache = sineTable[angleIndex + 64 & 0xff];

		frameTimer = App.elapsedMillis();

		// screen shake
		if (App.frameCount < GameController.shakeEndFrame) {
			// Until App.frameCount reaches shakeEndFrame, shifts the eye sideways by shakeOffset
			// and up by shakeHeight.
			int sinA = sineTable[angleIndex + 64 & 0xff];
			int cosA = sineTable[angleIndex + 64 + 64 & 0xff];
			x += GameController.shakeOffset * cosA >> 16;
			y += GameController.shakeOffset * -sinA >> 16;
			z += GameController.shakeHeight;
		}

		// Moves the eye 16 units back along the view direction, since the forward direction is
		// (cos, -sin).
		if (!noViewShift) {
			x -= 16 * viewCosCache >> 16;
			y += 16 * viewSinCache >> 16;
		}

		viewX = x;
		viewY = y;
		viewZ = z;
		viewAngleIndex = angleIndex;

		// Depth = (x - eyeX) * cos - (y - eyeY) * sin and side = (x - eyeX) * sin + (y - eyeY) *
		// cos, written as products plus precomputed offsets.
		viewCosA = viewCosCache;
		viewSinA = -viewSinCache;
		viewOffsetA = -(x * viewCosA + y * viewSinA);

		viewCosB = viewSinCache;
		viewSinB = viewCosCache;
		viewOffsetB = -(x * viewCosB + y * viewSinB);

		// The map's limits are copied every frame, and the eye is kept no lower than
		// nearClipLevel.
		nearClipLevel = minLightLevel;
		if (viewZ < nearClipLevel)
			viewZ = nearClipLevel;

		farClipLevel = maxLightLevel;

		// minSpanLevel rises to at least 40 while Player.state is 8; clipMaskLevel copies it but
		// is 0 while Player.inactive is set, GameController.screenState is 17 or Hud.mode is 1.
		if (Player.state == 8 && minSpanLevel < 40)
			minSpanLevel = 40;
		clipMaskLevel = minSpanLevel;
		if (Player.inactive || GameController.screenState == 17 || Hud.mode == 1) {
			clipMaskLevel = 0;
		}

		int col = screenWidth;
		while (--col >= 0) {
			columnClipDepth[col] = Integer.MAX_VALUE;
		}

		clipTimer = App.elapsedMillis();
		if (!disableWalls) {
			renderPlanes();
		}
		clipTimer = App.elapsedMillis() - clipTimer;

		renderSectors();

		renderTimeTotal = App.elapsedMillis() - frameTimer;
	}


	/**
	 * Relinks a thing using its stored position, after code has changed thingXOffset or
	 * thingYOffset.
	 */
	public static final void updateThingPosition(int thing) {
		moveThing(thing, thingData[thingXOffset + thing], thingData[thingYOffset + thing]);
	}


	/**
	 * Unlinks the thing from the leaf recorded in thingNextOffset and pushes it onto the head of
	 * the leaf that holds (newX, newY). Only the links change; the stored coordinates are left to
	 * the caller. Removal walks the old leaf's list.
	 */
	public static final void moveThing(int thing, int newX, int newY) {
		if (thingData[thingNextOffset + thing] != -1) {
			short oldSector = thingData[thingNextOffset + thing];

			if (sectorData[sectorHeadOffset + oldSector] == thing) {
				sectorData[sectorHeadOffset + oldSector] = thingData[thingPrevOffset + thing];
			} else {
				short prevThing;
				for (prevThing = sectorData[sectorHeadOffset + oldSector];
					 prevThing != -1 && thingData[thingPrevOffset + prevThing] != thing;
					 prevThing = thingData[thingPrevOffset + prevThing])
					;

				// A thing not found in its recorded list is just relinked.
				if (prevThing != -1) {
					thingData[thingPrevOffset + prevThing] = thingData[thingPrevOffset + thing];
				}
			}
		}

		short newSector = findSubsector(newX, newY);

		thingData[thingNextOffset + thing] = newSector;
		thingData[thingPrevOffset + thing] = sectorData[sectorHeadOffset + newSector];
		sectorData[sectorHeadOffset + newSector] = (short) thing;
	}


	/**
	 * Draws a shape in screen space with no depth test. Its columns start at screenX plus the
	 * shape's offset, and its frame top sits 64 + heightAboveBottom units above the bottom row.
	 * Returns true when nothing showed or disableClipping is set. Flag 0x20000 mirrors and 0x40000
	 * flips; a non-zero scale is 8-bit fixed point (256 = 1.0).
	 */
	public static final boolean drawSpanMasked(int spriteType, int frame, int screenX, int heightAboveBottom, int blendMode, int paletteFlags, int flags, int scale) {
		if (disableClipping) {
			return true;
		}

		// sx is shape units per pixel in 8.8 and sy pixels per unit; for a 176-pixel view sx = 186
		// and sy = 352, so 64 units span 88 pixels.
		int sx = 32768 / screenWidth;
		int sy;
		int heightScale = sy = 65536 / sx;
		int accumOff = 0;
		int texOff = wallMapping[spriteType] + frame;
		short seg = sectorMapping[texOff * 2];

		boolean hidden = true;

		int widthA, widthB, scaledRange, scaledHalf;
		if (scale != 0) {
			widthA = (sx << 8) / scale;
			widthB = segmentData[seg + 2] - 32;
			scaledRange = segmentData[seg + 3] - 32;
			heightScale = sy * scale >> 8;
			scaledHalf = (sx << 8) / scale << 4;
		} else {
			widthA = sx;
			widthB = segmentData[seg + 2] - 32;
			scaledRange = segmentData[seg + 3] - 32;
			scaledHalf = sx << 4;
		}

		int baseY = screenHeight - ((heightAboveBottom + 64) * heightScale >> 8);
		paletteMode = paletteFlags;

		setPalette(sectorMapping[texOff * 2 + 1], blendMode);

		int segPos = segmentData[seg] & 0xffff | segmentData[seg + 1] << 16;
		int dataBase = seg + 4;

		// Column positions round to the nearest pixel.
		int startX = screenX + (widthB * sy + 128 >> 8);
		int endX = screenX + (scaledRange * sy + 128 >> 8);

		// spanCount is the number of shape columns; the loop stops once the integer part of
		// accumOff reaches it.
		int spanCount = scaledRange - widthB + 1;

		// A start left of the clip moves the column accumulator forward by the skipped pixels.
		if (startX < clipMin[0]) {
			accumOff = 0 - widthA * (startX - clipMin[0]);
			startX = clipMin[0];
		}
		if (endX > clipMax[0]) {
			endX = clipMax[0];
		}
		if (startX < clipMin[0]) {
			if ((flags & 0x20000) == 0) {
				accumOff -= widthA * startX;
			}
			startX = clipMin[0];
		}
		if (endX >= clipMax[0]) {
			endX = clipMax[0] - 1;
		}

		int dir = 1;
		if ((flags & 0x20000) != 0) {
			int swapX = startX;
			startX = endX;
			endX = swapX;
			dir = -1;
		}

		int accumRow = 0;
		int rowAcc;
		// accumOff is the shape column in 8-bit fixed point, advanced by widthA per pixel; rowAcc
		// is its integer part.
		for (int endLimit = endX + dir; startX != endLimit && (rowAcc = accumOff >> 8) < spanCount; startX += dir) {
			accumOff += widthA;

			// The same incremental walk to the target column as in renderWallSlices.
			while (accumRow != rowAcc) {
				int stepSeg = (accumRow < rowAcc) ? 1 : -1, runPos;
				if (accumRow < rowAcc) {
					runPos = seg + segmentData[dataBase + accumRow] + 2;
				} else {
					runPos = seg + segmentData[dataBase + accumRow - 1] + 2;
				}
				int runDelta = 0;
				short runWord;
				int runCode;
				while ((runCode = (runWord = segmentData[runPos]) & 0xff) != 127) {
					runDelta += runWord >> 8;
					runPos++;
				}
				segPos += runDelta * stepSeg;
				accumRow += stepSeg;
			}

			int rowSeg = segPos,
					rowPos = seg + segmentData[dataBase + rowAcc] + 2;

			short runWord;
			int runCode;
			while ((runCode = (runWord = segmentData[rowPos]) & 0xff) != 127) {
				int runLen = runWord >> 8;
				rowPos++;

				int faceCode;
				if ((flags & 0x40000) != 0) {
					// faceCode is the run's distance below the frame top; flipped shapes mirror it
					// as 64 - start - length.
					faceCode = 64 - runCode - runLen;
				} else {
					faceCode = runCode;
				}

				int segH = heightScale * runLen >> 8;
				int segY = baseY + (heightScale * faceCode >> 8);
				int dst = rowSeg << 12;

				if (segY < clipMin[1]) {
					dst += scaledHalf * (clipMin[1] - segY);
					segH -= clipMin[1] - segY;
					segY = clipMin[1];
				}

				if (segY + segH > clipMax[1]) {
					segH = clipMax[1] - segY;
				}

				int step = scaledHalf;
				if ((flags & 0x40000) != 0) {
					dst += sx * (segH - 1);
					step = -scaledHalf;
				}

				if (segH > 0) {
					blitTexture(startX + segY * screenWidth, dst, step, segH);
					hidden = false;
				}

				rowSeg += runLen;
			}
		}
		return hidden;
	}


	/**
	 * Frees everything resetTables frees plus the buffers initRenderState built; initRenderState
	 * must run again before drawing.
	 */
	public static final void releaseAll() {
		resetTables();
		columnClipDepth = null;
		paletteColors = null;
		colorBufferA = null;
		colorBufferB = null;
	}


	/**
	 * ORs 0xff480080 into every pixel: alpha becomes opaque, and red and blue gain those bits, so
	 * they never fall below 0x48 and 0x80. Eight pixels per pass, then the rest.
	 */
	public static final void fillMask() {
		int[] mask = framePixels;
		int length = mask.length;
		while (length >= 8) {
			mask[--length] |= 0xff480080;
			mask[--length] |= 0xff480080;
			mask[--length] |= 0xff480080;
			mask[--length] |= 0xff480080;
			mask[--length] |= 0xff480080;
			mask[--length] |= 0xff480080;
			mask[--length] |= 0xff480080;
			mask[--length] |= 0xff480080;
		}
		while (length > 0) {
			mask[--length] |= 0xff480080;
		}
	}


	/**
	 * Descends from root node 0 to a leaf. At each split, flag 0x1 tests x and otherwise y;
	 * coordinates at or above the split go to the child in sectorFirstSegOffset and the rest to
	 * sectorSegCountOffset.
	 */
	private static final short findSubsector(int x, int y) {
		short node = 0;
		while ((sectorData[sectorFlagsOffset + node] & 0x3) != 0) {
			short split = sectorData[sectorLinkOffset + node];
			if ((sectorData[sectorFlagsOffset + node] & 0x1) != 0) {
				if (x >= split) {
					node = sectorData[sectorFirstSegOffset + node];
				} else {
					node = sectorData[sectorSegCountOffset + node];
				}
			} else if (y >= split) {
				node = sectorData[sectorFirstSegOffset + node];
			} else {
				node = sectorData[sectorSegCountOffset + node];
			}
		}
		return node;
	}


	/**
	 * Copies the one-row src into count consecutive rows of out, starting at index dst, eight rows
	 * per pass, then the rest.
	 */
	private static final void copyRows(int dst, int count, int[] src, int[] out) {
		int rowLen = screenWidth;

		while (count >= 8) {
			System.arraycopy(src, 0, out, dst, rowLen);
			System.arraycopy(src, 0, out, dst += rowLen, rowLen);
			System.arraycopy(src, 0, out, dst += rowLen, rowLen);
			System.arraycopy(src, 0, out, dst += rowLen, rowLen);
			System.arraycopy(src, 0, out, dst += rowLen, rowLen);
			System.arraycopy(src, 0, out, dst += rowLen, rowLen);
			System.arraycopy(src, 0, out, dst += rowLen, rowLen);
			System.arraycopy(src, 0, out, dst += rowLen, rowLen);
			dst += rowLen;
			count -= 8;
		}

		while (--count >= 0) {
			System.arraycopy(src, 0, out, dst, rowLen);
			dst += rowLen;
		}
	}


	/**
	 * Fills the top half from clipMin[1] with the ceiling row and the bottom half with the floor
	 * row, stopping at clipMax[1]. For a 200-row view clipped at 180, the floor fills 80 rows, 100
	 * to 179.
	 */
	private static final void renderPlanes() {
		int top = clipMin[1],
				half = screenHeight >> 1;

		copyRows(screenWidth * top, half - top, colorBufferA, framePixels);

		if (screenHeight > clipMax[1]) {
			half -= screenHeight - clipMax[1];
		}
		copyRows(screenWidth * (screenHeight >> 1), half, colorBufferB, framePixels);
	}


	/**
	 * Sets the floor row renderPlanes copies; initRenderState must have allocated it.
	 */
	public static final void fillFloor(int color) {
		for (int i = 0; i < colorBufferB.length; i++) {
			colorBufferB[i] = color;
		}
	}


	public static final void fillCeiling(int color) {
		for (int i = 0; i < colorBufferB.length; i++) {
			colorBufferA[i] = color;
		}
	}


	/**
	 * Tests whether any of a 64-unit cell's four side faces would show, drawing each as a flat
	 * through drawPolygon and stopping at the first that reports pixels. The flags are 0x400000
	 * (64-wide texture, no depth write) and 0x100000 (both sides) plus one orientation bit:
	 * 0x2000000 at y - 32, 0x1000000 at y + 32, 0x4000000 at x + 32 and 0x8000000 at x - 32. The
	 * cell centre is (cellX * 64 + 32, cellY * 64 + 32).
	 */
	public static final boolean canSeeCell(int cellX, int cellY) {
		int px = (cellX << 6) + 32,
				py = (cellY << 6) + 32;

		boolean northHidden = drawPolygon(px, py - 32, 32, 0, 0, 38797312, 255, 65536, 0);
		if (!northHidden)
			return true;
		boolean southHidden = drawPolygon(px, py + 32, 32, 0, 0, 22020096, 255, 65536, 0);
		if (!southHidden)
			return true;
		boolean eastHidden = drawPolygon(px + 32, py, 32, 0, 0, 72351744, 255, 65536, 0);
		if (!eastHidden)
			return true;
		boolean westHidden = drawPolygon(px - 32, py, 32, 0, 0, 139460608, 255, 65536, 0);
		if (!westHidden)
			return true;
		return false;
	}


	// Runs one loading stage; returns 1 while more stages follow, 0 when done, -1 on error.
	public static final int loadNext() throws IOException {
		int stage;
		// Stages run in order from 0 to 5, one per call; loadStage advances only on success, and
		// stage 5 returns 0 without advancing.
		if ((stage = loadStage) == 0) {
			// Stage 0 reads map parts 1 to 8 into the sector slices; parts 6 and 7 hold 2-byte
			// values, the rest one byte.
			for (int part = 0; part < 8; part++) {
				InputStream stream = openMapStream(1 + part);
				int stride, total = (stride = (part < 6) ? 1 : 2) * sectorCount;
				int idx = 0;

				for (int chunkStart = 0; chunkStart < total; chunkStart += 256) {
					int chunkLen = (chunkStart + 256 > total) ? (total - chunkStart) : 256;
					ResourceReader.fillBuffer(stream, chunkLen);

					for (int col = 0; col < chunkLen; ) {
						if (part == 0) {
							// Box coordinates are stored in 64-unit tiles and scaled to world
							// units: tile 3 becomes 192.
							sectorData[sectorFloorHeightOffset + idx] = (short) (ResourceReader.readUnsignedByte() << 6);
						} else if (part == 1) {
							sectorData[sectorCeilHeightOffset + idx] = (short) (ResourceReader.readUnsignedByte() << 6);
						} else if (part == 2) {
							sectorData[sectorWallOffset + idx] = (short) (ResourceReader.readUnsignedByte() << 6);
						} else if (part == 3) {
							sectorData[sectorLightOffset + idx] = (short) (ResourceReader.readUnsignedByte() << 6);
						} else if (part == 4) {
							// Flags keep the high byte set; only the low bits are tested as node
							// flags.
							sectorData[sectorFlagsOffset + idx] = (short) (ResourceReader.readUnsignedByte() | 0xff00);
						} else if (part == 5) {
							// The slices start zeroed from the new array, so |= stores the value.
							sectorData[sectorLinkOffset + idx] |= ResourceReader.readScaledByte();
						} else if (part == 6) {
							sectorData[sectorFirstSegOffset + idx] = ResourceReader.readShort();
						} else if (part == 7) {
							sectorData[sectorSegCountOffset + idx] |= ResourceReader.readShort();
							sectorData[sectorHeadOffset + idx] = -1;
						}

						col += stride;
						idx++;
					}
				}
			}
		} else if (stage == 1) {
			// Stage 1 reads map parts 9 to 14 into the segment slices and registers the textures
			// each segment uses.
			visibleSectorCount = 0;

			for (int part = 0; part < 6; part++) {
				InputStream stream = openMapStream(9 + part);
				int stride, total = (stride = (part == 5) ? 2 : 1) * vertexCount;
				int idx = 0;

				for (int chunkStart = 0; chunkStart < total; chunkStart += 256) {
					int chunkLen = (chunkStart + 256 > total) ? (total - chunkStart) : 256;
					ResourceReader.fillBuffer(stream, chunkLen);

					for (int col = 0; col < chunkLen; ) {
						if (part == 0) {
							vertexData[vertexXOffset + idx] = ResourceReader.readScaledByte();
						} else if (part == 1) {
							vertexData[vertexYOffset + idx] = ResourceReader.readScaledByte();
						} else if (part == 2) {
							vertexData[vertexMaxOffset + idx] = ResourceReader.readScaledByte();
						} else if (part == 3) {
							vertexData[vertexMinOffset + idx] = ResourceReader.readScaledByte();
						} else if (part == 4) {
							byte packed;
							int lowNib = (packed = ResourceReader.readByte()) & 0xf,
									highNib = (packed & 0xf0) >> 4;

							addTextureRef(wallTextureIndices[highNib]);
							addTextureRef(wallTextureIndices[lowNib]);

							vertexShade[idx] = packed;

							// A type-24 wall marks the tile under its midpoint with 0x8: a segment
							// from (128, 64) to (192, 64) marks tile (2, 1), index 34.
							if (wallTextureIndices[highNib] == 24
									|| wallTextureIndices[lowNib] == 24) {
								int midX = vertexData[vertexXOffset + idx] + (vertexData[vertexMaxOffset + idx] - vertexData[vertexXOffset + idx]) / 2 >> 6,
										midY = vertexData[vertexYOffset + idx] + (vertexData[vertexMinOffset + idx] - vertexData[vertexYOffset + idx]) / 2 >> 6;
								tileFlags[midY * 32 + midX] |= 0x8;
							} else if (highNib == doorLockedTexture || lowNib == doorLockedTexture) {
								addTextureRef(18);
							} else if (highNib == doorUnlockedTexture || lowNib == doorUnlockedTexture) {
								addTextureRef(19);
							}
						} else if (part == 5) {
							vertexFlags[idx] = ResourceReader.readShort() & 0xffff;

							// Bit 0x8000 sets the texture direction. When clear, the coordinate
							// runs from 0 at the start to the segment length at the end; when set,
							// it runs the other way. The length is the larger of |dx| and |dy|.
							if ((vertexFlags[idx] & 0x8000) == 0) {
								vertexData[vertexZOffset + idx] = 0;
								vertexData[vertexFlagOffset + idx] = (short) Math.max(Math.abs(vertexData[vertexMaxOffset + idx] - vertexData[vertexXOffset + idx]), Math.abs(vertexData[vertexMinOffset + idx] - vertexData[vertexYOffset + idx]));
							} else {
								vertexData[vertexZOffset + idx] = (short) Math.max(Math.abs(vertexData[vertexMaxOffset + idx] - vertexData[vertexXOffset + idx]), Math.abs(vertexData[vertexMinOffset + idx] - vertexData[vertexYOffset + idx]));
								vertexData[vertexFlagOffset + idx] = 0;
							}

							// Flag 0x4 with 0x40 or 0x20 shifts the whole segment 2 units along x
							// or y; 0x800/0x400 or 0x100/0x200 choose the sign.
							if ((vertexFlags[idx] & 0x4) != 0) {
								if ((vertexFlags[idx] & 0x40) != 0) {
									if ((vertexFlags[idx] & 0x800) != 0) {
										vertexData[vertexXOffset + idx] += 2;
										vertexData[vertexMaxOffset + idx] += 2;
									} else if ((vertexFlags[idx] & 0x400) != 0) {
										vertexData[vertexXOffset + idx] -= 2;
										vertexData[vertexMaxOffset + idx] -= 2;
									}
								} else if ((vertexFlags[idx] & 0x20) != 0) {
									if ((vertexFlags[idx] & 0x100) != 0) {
										vertexData[vertexYOffset + idx] += 2;
										vertexData[vertexMinOffset + idx] += 2;
									} else if ((vertexFlags[idx] & 0x200) != 0) {
										vertexData[vertexYOffset + idx] -= 2;
										vertexData[vertexMinOffset + idx] -= 2;
									}
								}
							}
						}

						col += stride;
						idx++;
					}
				}
			}
		} else if (stage == 2) {
			// Stage 2 reads map parts 15 to 18 for every line and thing slot, then parts 19 and 20
			// for things only. It then links each slot into its leaf and registers textures.
			visibleSegCount = 0;

			for (int part = 0; part < 4; part++) {
				InputStream stream = openMapStream(15 + part);
				int stride, total = (stride = (part == 3) ? 2 : 1) * segmentCount;
				int idx = 0;

				for (int chunkStart = 0; chunkStart < total; chunkStart += 256) {
					int chunkLen = (chunkStart + 256 > total) ? (total - chunkStart) : 256;
					ResourceReader.fillBuffer(stream, chunkLen);

					for (int col = 0; col < chunkLen; ) {
						// Link and default fields are reset on every part's pass and end with the
						// same values.
						thingData[thingNextOffset + idx] = -1;
						thingData[thingPrevOffset + idx] = -1;
						thingData[thingSortOffset + idx] = -1;
						thingData[thingSpriteOffset + idx] = -1;
						thingData[thingScaleOffset + idx] = 64;
						thingData[thingTexOffset + idx] = 32;

						if (part == 0) {
							thingData[thingXOffset + idx] = ResourceReader.readScaledByte();
						} else if (part == 1) {
							thingData[thingYOffset + idx] = ResourceReader.readScaledByte();
						} else if (part == 2) {
							thingFlags[idx] = ResourceReader.readUnsignedByte();
						} else if (part == 3) {
							thingFlags[idx] |= (ResourceReader.readShort() & 0xffff) << 16;
						}

						col += stride;
						idx++;
					}
				}
			}

			// extra data for the things that follow the lines
			for (int part = 0; part < 2; part++) {
				InputStream stream = openMapStream(19 + part);
				int thingsTotal = mapThingsCount,
						linesTotal = mapLinesCount;

				for (int chunkStart = 0; chunkStart < thingsTotal; chunkStart += 256) {
					int chunkLen = (chunkStart + 256 > thingsTotal) ? (thingsTotal - chunkStart) : 256;
					ResourceReader.fillBuffer(stream, chunkLen);

					for (int col = 0; col < chunkLen; col++, linesTotal++) {
						if (part == 0) {
							// Thing heights are stored as byte - 32, so byte 40 gives 8.
							thingData[thingTexOffset + linesTotal] = (short) (-32 + ResourceReader.readUnsignedByte());
						} else if (part == 1) {
							thingFlags[linesTotal] |= ResourceReader.readUnsignedByte() << 8;
						}
					}
				}
			}

			int m;
			for (m = 0; m < segmentCount; m++) {
				// Things with 0x10000000 move one unit along x or y, by their orientation bit,
				// before being linked.
				if ((thingFlags[m] & 0x10000000) != 0) {
					if ((thingFlags[m] & 0x2000000) != 0) {
						thingData[thingYOffset + m]++;
					} else if ((thingFlags[m] & 0x1000000) != 0) {
						thingData[thingYOffset + m]--;
					} else if ((thingFlags[m] & 0x4000000) != 0) {
						thingData[thingXOffset + m]++;
					} else if ((thingFlags[m] & 0x8000000) != 0) {
						thingData[thingXOffset + m]--;
					}
				}

				updateThingPosition(m);

				int i;
				// Blend state per type: 4 for the listed types, 9 for 161 and 210, 0 otherwise;
				// type 200 is also flipped (0x40000).
				if ((i = thingFlags[m] & 0xff) == 176
						|| i == 208 || i == 206 || i == 234
						|| i == 130 || i == 242 || i == 243) {
					thingData[thingStateOffset + m] = 4;
				} else if (i == 161 || i == 210) {
					thingData[thingStateOffset + m] = 9;
				} else {
					thingData[thingStateOffset + m] = 0;
					if (i == 200) {
						thingFlags[m] |= 0x40000;
					}
				}

				// Flats register a texture; other things register their own shape run plus the
				// runs of related types listed here.
				if ((thingFlags[m] & 0x400000) != 0) {
					addTextureRef(i);
				} else {
					if (i == 153) {
						addFrameTextures(152);
					} else if (i == 142) {
						addFrameTextures(143);
					} else if (i == 144) {
						addFrameTextures(145);
					} else if (i == 174) {
						addFrameTextures(173);
					} else if (i == 173) {
						addFrameTextures(174);
					} else if (i >= 29 && i <= 31) {
						addFrameTextures(192);
					} else if (i >= 35 && i <= 37) {
						addFrameTextures(233);
						addFrameTextures(198);
					} else if (i == 148 || i == 121) {
						addFrameTextures(141);
					} else if ((i >= 32 && i <= 34) || i == 58) {
						addFrameTextures(15);
					} else if (i >= 20 && i <= 22) {
						addFrameTextures(114);
					} else if (i >= 41 && i <= 43) {
						addFrameTextures(105);
					} else if (i >= 44 && i <= 46) {
						addFrameTextures(98);
						addFrameTextures(99);
					} else if (i >= 23 && i <= 25) {
						addFrameTextures(98);
						addFrameTextures(99);
						addFrameTextures(114);
					} else if (i == 59 || i == 60) {
						addFrameTextures(236);
						if (i == 60) {
							addFrameTextures(206);
						}
					} else if (i == 136) {
						addFrameTextures(193);
					} else if (i == 56 || i == 57) {
						addFrameTextures(113);
					}
					addFrameTextures(i);
				}
			}

			// These runs are registered for every level regardless of its contents.
			addFrameTextures(255);
			addFrameTextures(234);
			addFrameTextures(254);
			addFrameTextures(13);
			addFrameTextures(70);
			addFrameTextures(130);

			// reserved slots after the map things
			for (int i = 0; i < 16; i++) {
				paletteIndexTable[i] = m;
				thingData[thingNextOffset + m] = -1;
				thingFlags[m] = 0;
				thingData[thingPrevOffset + m] = -1;
				thingData[thingSortOffset + m] = -1;
				thingData[thingSpriteOffset + m] = -1;
				thingData[thingStateOffset + m] = 0;
				thingData[thingScaleOffset + m] = 64;
				thingData[thingXOffset + m] = thingData[thingYOffset + m] = 0;
				thingData[thingTexOffset + m] = 32;
				m++;
			}

			firstSpriteIndex = m;

			for (int i = 0; i < 8; i++) {
				blockRenderBuffer[i] = m;
				thingData[thingNextOffset + m] = -1;
				thingFlags[m] = 0;
				thingData[thingPrevOffset + m] = -1;
				thingData[thingSortOffset + m] = -1;
				thingData[thingSpriteOffset + m] = -1;
				thingData[thingStateOffset + m] = 0;
				thingData[thingScaleOffset + m] = 64;
				thingData[thingXOffset + m] = thingData[thingYOffset + m] = 0;
				thingData[thingTexOffset + m] = 32;
				m++;
			}

			for (int i = 1; i <= 11; i++) {
				addFrameTextures(i);
			}

			addFrameTextures(243);
			addFrameTextures(242);
			addFrameTextures(14);
			addFrameTextures(15);
			addFrameTextures(16);
			addFrameTextures(237);
		} else if (stage == 3) {
			// Stage 3 reads the line index (part 21) and the thing index (parts 22 to 24),
			// registers the textures the index refers to, then sorts both lists.
			App.elapsedMillis();
			if (lineIndexCountLoaded > 0) {
				int i = 0;
				InputStream stream = openMapStream(21);
				int total = lineIndexCountLoaded * 4;
				for (int chunkStart = 0; chunkStart < total; chunkStart += 256) {
					int chunkLen = (chunkStart + 256 > total) ? (total - chunkStart) : 256;
					ResourceReader.fillBuffer(stream, chunkLen);
					for (int col = 0; col < chunkLen; col += 4) {
						int flagWord;
						// Any of bits 0x7f00000 in an entry marks its tile with 0x10.
						if (((flagWord = ResourceReader.readInt()) & 0x7f00000) != 0) {
							tileFlags[flagWord & 0x3ff] |= 0x10;
						}
						mapLineIndex[i++] = flagWord;
					}
				}
			}

			if (thingIndexCountLoaded > 0) {
				for (int part = 0; part < 3; part++) {
					InputStream stream = openMapStream(22 + part);
					int stride, total = (stride = (part == 0) ? 1 : 4) * thingIndexCountLoaded;
					int idx = 0;

					for (int chunkStart = 0; chunkStart < total; chunkStart += 256) {
						int chunkLen = (chunkStart + 256 > total) ? (total - chunkStart) : 256;
						ResourceReader.fillBuffer(stream, chunkLen);

						for (int col = 0; col < chunkLen; ) {
							if (part == 0) {
								mapThingIndex[idx * 3 + 0] = ResourceReader.readUnsignedByte();
							} else {
								mapThingIndex[idx * 3 + part] = ResourceReader.readInt();

								if (part == 2) {
									// Type 34 entries name a texture (code - 257 when the code is
									// at least 257) or a shape run in bits 13 and up of the first
									// data word; type 25 names a shape run in bits 16 to 23.
									if (mapThingIndex[idx * 3 + 0] == 34) {
										int code;
										if ((code = mapThingIndex[idx * 3 + 1] >> 13) >= 257) {
											addTextureRef(code - 257);
										} else {
											addFrameTextures(code);
										}
									} else if (mapThingIndex[idx * 3 + 0] == 25) {
										int code;
										addFrameTextures(code = mapThingIndex[idx * 3 + 1] >> 16 & 0xff);
									}
								}
							}

							col += stride;
							idx++;
						}
					}
				}
			}

			// sort by source offset so the data files are read sequentially
			for (int m = 0; m < visibleSegCount - 1; m++) {
				for (int i = 0; i < visibleSegCount - 1 - m; i++) {
					if (sectorMapping[visibleSegList[i + 1] * 2] < sectorMapping[visibleSegList[i] * 2]) {
						int swap = visibleSegList[i];
						visibleSegList[i] = visibleSegList[i + 1];
						visibleSegList[i + 1] = swap;
					}
				}
			}

			// The same bubble sort for textures, by textureMapping source id.
			for (int m = 0; m < visibleSectorCount - 1; m++) {
				for (int i = 0; i < visibleSectorCount - 1 - m; i++) {
					if (textureMapping[visibleSectorList[i + 1] * 2] < textureMapping[visibleSectorList[i] * 2]) {
						int swap = visibleSectorList[i];
						visibleSectorList[i] = visibleSectorList[i + 1];
						visibleSectorList[i + 1] = swap;
					}
				}
			}
		} else if (stage == 4) {
			// Stages 4 and 5 load shape records and then texels, and both rely on the sorted
			// lists.
			if (!loadShapes())
				return -1;
		} else if (stage == 5) {
			if (!loadTextures()) {
				return -1;
			}

			try {
				mapStream.close();
			} catch (Exception exception) {
			}

			// Stage 5 frees the stream, the map index and both lists, completing the load.
			mapStream = null;
			mapIndexTable = null;
			visibleSegList = null;
			visibleSectorList = null;
			return 0;
		}

		loadStage = stage + 1;
		return 1;
	}


	/**
	 * Turns the world point in slots idx and idx+1 into view space: depth into slot idx and side
	 * offset into idx+1, both 16.16; slot idx+2 is untouched.
	 */
	private static final void transformPoint(int idx) {
		int[] clip = clipVertices;
		int x = clip[idx + 0],
				y = clip[idx + 1];
		clip[idx + 0] = x * viewCosA + y * viewSinA + viewOffsetA;
		clip[idx + 1] = x * viewCosB + y * viewSinB + viewOffsetB;
	}


	/**
	 * Projects a view-space point. Slot idx+1 becomes the scale screenWidth * 2^32 / depth, and
	 * slot idx the screen x in 16.16 (side * scale >> 17 plus viewCenterOffset). Slot idx+2
	 * becomes the texture coordinate times the scale, for perspective-correct interpolation. A
	 * point whose side offset equals its depth lands half a view width from the centre, at the
	 * view's edge.
	 */
	private static final void projectPoint(int idx) {
		int[] clip = clipVertices;
		long depth = clip[idx + 1];
		clip[idx + 1] = (int) (screenWidth * 4294967296L / clip[idx + 0]);
		clip[idx + 0] = (int) (depth * clip[idx + 1] >> 17);
		clip[idx + 0] = viewCenterOffset + clip[idx + 0];
		clip[idx + 2] = clip[idx + 2] * clip[idx + 1];
	}


	// Draws a vertical run of packed 4-bit texels using the current blend mode.
	private static final void blitTexture(int dst, int src, int step, int count) {
		int rowLen = screenWidth;
		byte[] texData = textureColumnData;
		int[] palette = currentPalette;
		int[] pixels = framePixels;

		int blend;
		// Blend 0 copies the palette colour.
		if ((blend = lastBlendMode) == 0) {
			while (count >= 8) {
				pixels[dst] = palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				count -= 8;
			}
			while (--count >= 0) {
				pixels[dst] = palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
			}
		} else if (blend == 4) {
			// 50% blend with saturation of the per-channel carry
			int sum, carry;
			// Masking each channel's low bit of the screen pixel (setPalette masked the texel's)
			// leaves bits 8, 16 and 24 of the sum holding only carries. Each carry is cleared and
			// spread into its channel's top three bits: blue 200 + 100 leaves 44, which becomes 44
			// | 0xe0 = 236.
			while (count >= 8) {
				sum = (pixels[dst] & 0xfefefe) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				carry = sum & 0x1010100;
				pixels[dst] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
				src += step;
				dst += rowLen;
				sum = (pixels[dst] & 0xfefefe) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				carry = sum & 0x1010100;
				pixels[dst] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
				src += step;
				dst += rowLen;
				sum = (pixels[dst] & 0xfefefe) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				carry = sum & 0x1010100;
				pixels[dst] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
				src += step;
				dst += rowLen;
				sum = (pixels[dst] & 0xfefefe) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				carry = sum & 0x1010100;
				pixels[dst] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
				src += step;
				dst += rowLen;
				sum = (pixels[dst] & 0xfefefe) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				carry = sum & 0x1010100;
				pixels[dst] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
				src += step;
				dst += rowLen;
				sum = (pixels[dst] & 0xfefefe) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				carry = sum & 0x1010100;
				pixels[dst] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
				src += step;
				dst += rowLen;
				sum = (pixels[dst] & 0xfefefe) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				carry = sum & 0x1010100;
				pixels[dst] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
				src += step;
				dst += rowLen;
				sum = (pixels[dst] & 0xfefefe) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				carry = sum & 0x1010100;
				pixels[dst] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
				src += step;
				dst += rowLen;
				count -= 8;
			}
			while (--count >= 0) {
				sum = (pixels[dst] & 0xfefefe) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				carry = sum & 0x1010100;
				pixels[dst] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
				src += step;
				dst += rowLen;
			}
		} else if (blend == 3) {
			while (count >= 8) {
				pixels[dst] = 0xff000000 | palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf] + ((pixels[dst] & 0xfcfcfc) >> 2);
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf] + ((pixels[dst] & 0xfcfcfc) >> 2);
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf] + ((pixels[dst] & 0xfcfcfc) >> 2);
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf] + ((pixels[dst] & 0xfcfcfc) >> 2);
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf] + ((pixels[dst] & 0xfcfcfc) >> 2);
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf] + ((pixels[dst] & 0xfcfcfc) >> 2);
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf] + ((pixels[dst] & 0xfcfcfc) >> 2);
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf] + ((pixels[dst] & 0xfcfcfc) >> 2);
				src += step;
				dst += rowLen;
				count -= 8;
			}
			while (--count >= 0) {
				pixels[dst] = 0xff000000 | palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf] + ((pixels[dst] & 0xfcfcfc) >> 2);
				src += step;
				dst += rowLen;
			}
		} else if (blend == 1) {
			while (count >= 8) {
				pixels[dst] = 0xff000000 | ((pixels[dst] & 0xfefefe) >> 1) + ((pixels[dst] & 0xfcfcfc) >> 2) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | ((pixels[dst] & 0xfefefe) >> 1) + ((pixels[dst] & 0xfcfcfc) >> 2) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | ((pixels[dst] & 0xfefefe) >> 1) + ((pixels[dst] & 0xfcfcfc) >> 2) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | ((pixels[dst] & 0xfefefe) >> 1) + ((pixels[dst] & 0xfcfcfc) >> 2) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | ((pixels[dst] & 0xfefefe) >> 1) + ((pixels[dst] & 0xfcfcfc) >> 2) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | ((pixels[dst] & 0xfefefe) >> 1) + ((pixels[dst] & 0xfcfcfc) >> 2) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | ((pixels[dst] & 0xfefefe) >> 1) + ((pixels[dst] & 0xfcfcfc) >> 2) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				pixels[dst] = 0xff000000 | ((pixels[dst] & 0xfefefe) >> 1) + ((pixels[dst] & 0xfcfcfc) >> 2) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
				count -= 8;
			}
			while (--count >= 0) {
				pixels[dst] = 0xff000000 | ((pixels[dst] & 0xfefefe) >> 1) + ((pixels[dst] & 0xfcfcfc) >> 2) + palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				src += step;
				dst += rowLen;
			}
		} else if (blend == 9) {
			// multiply
			while (--count >= 0) {
				// Each channel product is divided by 256: 200 times 128 gives 100.
				int pixel = pixels[dst],
						texel = palette[texData[src >> 13] >> (src >> 10 & 0x4) & 0xf];
				pixels[dst] = 0xff000000
						| (pixel >> 16 & 0xff) * (texel >> 16 & 0xff) << 8 & 0xff0000
						| (pixel >> 8 & 0xff) * (texel >> 8 & 0xff) & 0xff00
						| (pixel & 0xff) * (texel & 0xff) >> 8 & 0xff;
				src += step;
				dst += rowLen;
			}
		} else if (blend == 8) {
			// darkened greyscale of what is already on screen
			while (--count >= 0) {
				// Weights 3, 6 and 1 over 20 give half the weighted grey, so white becomes 127;
				// the texture is not read and src never advances.
				int pixel,
						blue = (pixel = pixels[dst]) & 0xff,
						green = pixel >> 8 & 0xff,
						red = pixel >> 16 & 0xff,
						avg = (red * 3 + green * 6 + blue * 1) / 20;
				pixels[dst] = 0xff000000 | avg << 16 | avg << 8 | avg;
				dst += rowLen;
			}
		}
	}


	// Draws a run of unpacked (one byte per texel) texels.
	private static final void blitColumn(int dst, int src, int step, int rowStep, int count) {
		// disableFloor skips every blitColumn draw; callers still record depth.
		if (disableFloor) {
			return;
		}

		int[] pixels = framePixels;
		byte[] texData = textureColumnData;
		int[] palette = currentPalette;

		// src is a byte index in 20.12 fixed point, one texel per byte, so no nibble selection is
		// needed.
		while (count >= 8) {
			pixels[dst] = palette[texData[src >> 12]];
			src += step;
			dst += rowStep;
			pixels[dst] = palette[texData[src >> 12]];
			src += step;
			dst += rowStep;
			pixels[dst] = palette[texData[src >> 12]];
			src += step;
			dst += rowStep;
			pixels[dst] = palette[texData[src >> 12]];
			src += step;
			dst += rowStep;
			pixels[dst] = palette[texData[src >> 12]];
			src += step;
			dst += rowStep;
			pixels[dst] = palette[texData[src >> 12]];
			src += step;
			dst += rowStep;
			pixels[dst] = palette[texData[src >> 12]];
			src += step;
			dst += rowStep;
			pixels[dst] = palette[texData[src >> 12]];
			src += step;
			dst += rowStep;
			count -= 8;
		}

		while (--count >= 0) {
			pixels[dst] = palette[texData[src >> 12]];
			src += step;
			dst += rowStep;
		}
	}
}
