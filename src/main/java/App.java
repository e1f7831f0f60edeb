import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet {
  
	public static App instance;
  
	private static Random random;
  
	private static Runtime runtime;
  
	/** 
	 *	Class object, used for resource stream retrieval
	 */
	private static Class appClass;
  
	/** Start time in milliseconds */
	public static long startTime = 0;
  
	public static Display display;
  
	public static GameCanvas gameScreen;
  
	public static int spareCounter = 0;
  
	public static int frameCount = 0;
  
	public static int elapsedStart = 0;
  
	/** The time taken by the vibrate and record store probe */
	public static int vibrateTime = 0;
  
	public static int memoryDelta;
  
	public static int loadMemory = 0;
  
	/** The amount of memory used when started */
	public static long usedMemoryAtStart;
  
	public static boolean paused = false;
  
	public static boolean checkPassed = false;
  
	public static boolean debugEnabled = false;
  
	/** Prevents showError() from showing multiple error messages */
	private static boolean errorShown = false;
  
	private static int[] imageIndexTable;
  
	private static byte[] imageBuffer;
  
	private static int currentFileId;
  
	private static int currentImageIndex;
  
	private static InputStream imageStream;
  
	/** Used for loading resources */
	private InputStream resourceStream;
  
	public static byte[] bytesTable1;
  
	public static byte[] bytesTable2;
  
	public static byte[] bytesTable3;
  
	public static byte[] bytesTable4;
  
	public static byte[] bytesTable5;
  
	public static byte[] bytesTable6;
  
	public static byte[] bytesTable7;
  
	public static byte[] bytesTable8;
  
	public static short[] shortsTable1;
  
	public static short[] shortsTable2;
  
	public static short[] shortsTable3;
  
	public static short[] shortsTable4;
  
	public static short[] shortsTable5;
  
	public static short[] shortsTable6;
  
	public static short[] shortsTable7;
  
	public static short[] shortsTable8;
  
	public static short[] shortsTable9;
  
	public static int[] intTable;
  
	/**
	 *	Called when the MIDlet starts up
	 */	
	public final void startApp()
	throws MIDletStateChangeException {
		Launcher.launch(this, this);
	}
  
	/**
	 *	Initializes the application on the first call and resumes it afterwards
	 */	
	public final void initOrResume(int value, boolean flag) {
		checkPassed = Launcher.isReady();
		// gameScreen doubles as the first-run flag.
		if (gameScreen == null) {
			instance = this;
			appClass = getClass();
			// runtime and startTime must be set before usedMemory, elapsedMillis and
			// vibrateAndProbe use them. display must be set before loadData, whose error path
			// shows an Alert on it.
			runtime = Runtime.getRuntime();
			usedMemoryAtStart = usedMemory();
			startTime = System.currentTimeMillis();
			random = new Random();
			display = Display.getDisplay(this);
			loadData();
			vibrateAndProbe();
			gameScreen = new GameCanvas(this);
			display.setCurrent(gameScreen);
			gameScreen.start();
		}
		else {
			gameScreen.resume();
			display.setCurrent(gameScreen);
		}
		
	}
  
	/**
	 *	Called when the MIDlet pauses
	 */
	public final void pauseApp() {
		// pauseApp can arrive before the first initOrResume, while gameScreen is still null.
		if (gameScreen != null) {
			gameScreen.pause();
		}
	}
  
	/**
	 *	Called when the MIDlet is terminating
	 */
	public final void destroyApp(boolean unconditional)
	throws MIDletStateChangeException {
		// Launcher failures are swallowed so that the save below still runs.
		try {
			Launcher.shutdown();
		}
		catch (Exception e){}
		GameWorld.save();
		GameWorld.resetWorld();
		Renderer.releaseAll();
		GameCanvas.shutdown();
	}
  
	public final boolean isAllowed(int value) {
		return false;
	}
  
	/**
	 *	Forces the application to exit after a 1 second delay
	 */
	public final void exitAfterDelay() {
		try {
			Thread.sleep(1000);
			destroyApp(false);
		}
		catch (Exception e){}
		// This is reached even if sleep or destroyApp throws.
		notifyDestroyed();
	}
  
	/**
	 *	Runs the loading steps in order
	 *	=> returns false as soon as a loading step returns false, true otherwise
	 */
	public final boolean runLoadSequence() {
		elapsedMillis();
		try {
			elapsedStart = elapsedMillis();
			memoryDelta = freeMemory();
			if (!GameCanvas.initGame()) {
				return false;
			}
			GameCanvas.isBusy();
			GameCanvas.isBusy();
			if (!Renderer.initRenderState()) {
				return false;
			}
			GameCanvas.isBusy();
			if (!Achievements.prepare()) {
				return false;
			}
			GameCanvas.isBusy();
			if (!MenuScreens.loadMenus()) {
				return false;
			}
			GameCanvas.isBusy();
			if (!Effects.prepare()) {
				return false;
			}
			GameCanvas.isBusy();
			if (!GameWorld.load()) {
				return false;
			}
			GameCanvas.isBusy();
			if (!EntityTable.loadEntities()) {
				return false;
			}
			GameCanvas.isBusy();
			if (!GameWorld.init()) {
				return false;
			}
			GameCanvas.isBusy();
			MenuArt.load();
			GameCanvas.isBusy();
			if (!Achievements.initTables()) {
				return false;
			}
			// memoryDelta becomes the free memory consumed by the loading steps, replacing the
			// figure from vibrateAndProbe.
			memoryDelta -= freeMemory();
			GameWorld.loadConfig();
			try {
				Thread.sleep(1);
			}
			catch (InterruptedException e) {}
			GameCanvas.flushInput();
			// Waits in 1 ms steps until GameCanvas stops reporting busy.
			while (GameCanvas.isBusy()) {
				try {
					Thread.sleep(1);
				}
				catch (InterruptedException e) {}
			}
			if (GameCanvas.needsRestart) {
				GameCanvas.setMode(16);
			}
			else {
				GameCanvas.setRunning(true);
			}
		}
		catch (Exception e) {
			// An exception still ends in true, after the error Alert is shown.
			showError(e, 57);
		}
		elapsedMillis();
		return true;
	}
  
	public final static void showError(Throwable error, int code) {
		if (!errorShown) {
			// The flag is set first, so only the first error of the run is shown and later ones
			// are dropped.
			errorShown = true;
			GameCanvas.messageBuffer.setLength(0);
			GameCanvas.resetMessage();
			GameCanvas.appendCode(code);
			GameCanvas.appendMessage((short)0, (short)39, GameCanvas.messageBuffer);
			Messages.format(GameCanvas.messageBuffer);
			if (error != null) {
				GameCanvas.messageBuffer.append(" (");
				GameCanvas.messageBuffer.append(error.toString());
				GameCanvas.messageBuffer.append(")");
			}
			Alert alert = new Alert("Error " + code + "!");
			alert.setType(AlertType.ERROR);
			// The timeout is in milliseconds.
			alert.setTimeout(5000);
			alert.setString(GameCanvas.messageBuffer.toString());
			display.setCurrent(alert);
		}
	}
  
	public final static void showErrorCode(int errorCode) {
		showError(null, errorCode);
	}
  
	/**
	 *	Causes the application to quit
	 */
	public final void quitGame() {
		GameCanvas.running = false;
		GameWorld.save();
		// notifyDestroyed does not call destroyApp, so the world is saved here.
		notifyDestroyed();
	}
  
	public final static void loadIndex() {
		try {
			/** Load image table */
			imageIndexTable = ResourceReader.loadTable("/images.idx");
			/** Initialize image index values */
			currentImageIndex = -1;
			// -1 matches no file, so the first loadImage always opens one.
			currentFileId = -1;
			/** Initialize stream (to null) and buffer (4KB) */
			imageStream = null;
			// Every image must fit in this 4096-byte buffer.
			imageBuffer = new byte[4096];
		}
		catch (Throwable err) {
			showError(err, 56);
		}
	}
  
	/**
	 * Releases temporary image data
	 */
	public final static void releaseImages() {
		imageIndexTable = null;
		imageStream = null;
		imageBuffer = null;
		System.gc();
	}
  
	/**
	 * 	Opens a resource stream (closing the previous one) & prints status to System.out
	 */
	public final static InputStream getResourceLogged(String resource) {
		int startFreeMemory;
		int startTime;
		// Only one resource stream is open at a time, so opening any other resource closes the
		// stream loadImage is reading.
		if (instance.resourceStream != null) {
			try {
				instance.resourceStream.close();
			}
			catch (Exception e) {}
			instance.resourceStream = null;
			System.gc();
		}
		// Class.getResourceAsStream resolves names without a leading slash against the class's
		// package. An empty name throws here.
		if (resource.charAt(0) != '/') {
			resource = "/" + resource;
		}
		startFreeMemory = freeMemory();
		startTime = elapsedMillis();
		instance.resourceStream = appClass.getResourceAsStream(resource);
		if (instance.resourceStream == null) {
			// The byte figure is free memory before the call (after a gc) minus free memory after
			// it (without a gc).
			System.out.println("getResourceAsStream " + resource + " failed! (" + ((elapsedMillis() - startTime)) + " ms, " + (((startFreeMemory - runtime.freeMemory()))) + " bytes)");
		}
		else {
			System.out.println("getResourceAsStream " + resource + " ok (" + ((elapsedMillis() - startTime)) + " ms, " + (((startFreeMemory - runtime.freeMemory()))) + " bytes)");
		}
		return instance.resourceStream;
	}
	
	/**
	 * Loads and returns an image by index, reading it sequentially from the
	 * packed image files into the 4KB buffer
	 */
	public final static Image loadImage(int imageIndex) {
		InputStream inputStream;
		Image image = null;
		try {
			int size = imageIndexTable[imageIndex * 3 + 2];;
			/**
			 * 	Seek to image from beginning if it's in a different
			 * 	file than the last loaded image
			 */
			if (currentFileId != imageIndexTable[imageIndex * 3]) {
				/**
				 * Open the other file and seek to image from beginning
				 */
				currentFileId = imageIndexTable[imageIndex * 3];
				currentImageIndex = imageIndex;
				
				/** Create/reset input stream (close first) */
				imageStream = getResourceLogged("images" + currentFileId + ".bin");
				inputStream = imageStream;
				
				/** Skip to offset (start of image) */
				ResourceReader.readChunks(inputStream, imageIndexTable[imageIndex * 3 + 1]);
			}
			else {
				/** Skip from the end of the last loaded image to the start of this one */
				inputStream = imageStream;
				// Within one file, images must be read in ascending offset order. The skip runs
				// from the end of the previous image, so a previous image at offset 100 with size
				// 50 and this one at 200 skips 50. currentImageIndex must still hold the previous
				// image at this point.
				ResourceReader.readChunks(inputStream, 
					imageIndexTable[imageIndex * 3 + 1] - imageIndexTable[currentImageIndex * 3 + 1] - imageIndexTable[currentImageIndex * 3 + 2]);
				currentImageIndex = imageIndex;
			}
			/** Load the image */
			ResourceReader.readFully(inputStream, imageBuffer, 0, size);
			System.gc();
			image = Image.createImage(imageBuffer, 0, size);
		}
		catch (Throwable err) {
			// On failure the method returns null.
			showError(err, 56);
		}
		return image;
	}
  
	public final static int elapsedMillis() {
		// The int difference wraps after about 24.8 days of uptime.
		return ((int)((long)(System.currentTimeMillis()-(long)startTime)));
	}
  
	/**
	 *	Returns the number of bytes allocated to the application
	 */
	public final static int usedMemory() {
		System.gc();
		return ((int)(runtime.totalMemory()-runtime.freeMemory()));
	}
  
	/**
	 *	Returns the total number of bytes available to the application
	 */
	public final static int totalMemory() {
		System.gc();
		return ((int)runtime.totalMemory());
	}
  
	/**
	 *	Returns the total number of unallocated bytes available to the application
	 */
	public final static int freeMemory() {
		System.gc();
		return ((int)runtime.freeMemory());
	}
  
	/**
	 *	Returns the largest memory block (in bytes) that can be allocated
	 */
	public final static int largestAllocatable() {
		// Binary search: min is always an allocatable size and max an upper bound, so the result
		// is accurate to one byte. With 1000 free bytes the first probe is 500.
		int max = freeMemory();
		byte[] test = null;
		int half = 0;
		int min = 0;
		while (max - min > 1) {
			half = (max + min) / 2;
			try {
				test = new byte[half];
			}
			catch (OutOfMemoryError err) {
				test = null;
			}
			if (test != null) {
				test = null;
				System.gc();
				min = half;
				continue;
			}
			max = half;
		}
		return min;
	}
  
	/**
	 *	Loads the game assets (images)
	 */
	public final static void loadAssets() {
		loadMemory = freeMemory();
		GameCanvas.setBusy(true, false);
		loadIndex();
		GameCanvas.setBusy(true, false);
		// Keep these loads in ascending offset order within each file, because loadImage only
		// skips forward.
		MenuArt.menuImage = loadImage(1);
		Artwork.titleImage = loadImage(2);
		GameCanvas.setBusy(true, false);
		Artwork.panelImage = loadImage(4);
		Artwork.stripImage = loadImage(5);
		/** Load the extra image if the required width exceeds the loaded one */
		if (GameCanvas.imageSizes[2] > Artwork.stripImage.getWidth()) {
			Artwork.stripImageExtra = loadImage(6);
		}
		GameCanvas.setBusy(true, false);
		Artwork.iconImage = loadImage(7);
		Artwork.frameImage = loadImage(8);
		Artwork.cursorImage = loadImage(9);
		GameCanvas.setBusy(true, false);
		Artwork.fontImage = loadImage(10);
		GameCanvas.logoImage = loadImage(14);
		GameCanvas.bannerImage = loadImage(15);
		// After this, loadImage needs loadIndex to be called again.
		releaseImages();
		GameCanvas.setBusy(true, false);
		loadMemory -= freeMemory();
	}
  
	/**
	 *	Unloads the previously loaded game assets (for unloading)
	 */
	public final static void unloadAssets() {
		GameCanvas.logoImage = null;
		GameCanvas.bannerImage = null;
		Artwork.titleImage = null;
		Artwork.stripImage = null;
		Artwork.stripImageExtra = null;
		Artwork.fontImage = null;
		Artwork.cursorImage = null;
		Artwork.frameImage = null;
		Artwork.panelImage = null;
		Artwork.iconImage = null;
		MenuArt.menuImage = null;
		System.gc();
	}
  
	/**
	 *	Returns a random number from 0 to 255
	 */
	public final static short randomByte() {
		// Masking also keeps negative results of nextInt within 0 to 255.
		return ((short)(random.nextInt()&255));
	}
  
	/**
	 *	Returns a random number from 0 to 2147483647 (32-bit signed)
	 */
	public final static int randomPositiveInt() {
		// Clearing the sign bit, unlike Math.abs, never yields a negative for Integer.MIN_VALUE.
		return (random.nextInt()&2147483647);
	}
  
	/**
	 *	Tests the amount of time taken to vibrate and the amount of memory allocated
	 *	by RecordStore.
	 */
	private static final void vibrateAndProbe() {
		vibrateTime = elapsedMillis();
		memoryDelta = freeMemory();
		// In MIDP a zero duration turns vibration off.
		display.vibrate(0);
		System.gc();
		System.gc();
		System.gc();
		RecordStore.listRecordStores();
		System.gc();
		memoryDelta -= freeMemory();
		vibrateTime = elapsedMillis()-vibrateTime;
	}
  
	private static void loadData() {
		try {
			/** Open tables */
			ResourceReader.openTables();
			bytesTable3 = ResourceReader.readByteArray(1);
			bytesTable5 = ResourceReader.readByteArray(2);
			bytesTable6 = ResourceReader.readByteArray(3);
			bytesTable4 = ResourceReader.readByteArray(4);
			bytesTable2 = ResourceReader.readByteArray(7);
			bytesTable1 = ResourceReader.readByteArray(8);
			bytesTable7 = ResourceReader.readByteArray(11);
			bytesTable8 = ResourceReader.readByteArray(17);
			shortsTable7 = ResourceReader.readShortArray(0);
			shortsTable8 = ResourceReader.readShortArray(12);
			shortsTable1 = ResourceReader.readShortArray(15);
			shortsTable5 = ResourceReader.readShortArray(16);
			shortsTable3 = ResourceReader.readShortArray(5);
			shortsTable4 = ResourceReader.readShortArray(6);
			shortsTable9 = ResourceReader.readShortArray(18);
			shortsTable6 = ResourceReader.readShortArray(10);
			shortsTable2 = ResourceReader.readShortArray(19);
			intTable = ResourceReader.readIntArray(20);
			/** Close tables */
			ResourceReader.closeTables();
		}
		catch (Exception err) {
			// A failing read leaves the later tables null.
			showError(err, 77);
		}
	}
	
}
