/*
 * Static Android helpers that callers use independently: file and storage access, a JSON cache
 * kept in SharedPreferences, display and orientation queries, camera, gallery, share and store
 * intents, an HTTP GET, XML parsing, permissions and logging. The cache and JSON methods share the
 * static sGson and sSharedPref, which must hold instances before those methods run. Many I/O
 * helpers catch exceptions and return a fallback such as an empty string, null, -1 or 0, logging
 * through logex only when debug is true. Some helpers chain: assetToString and httpGet reuse
 * streamToString, and getPhotoOrientation and getGalleryPhotoPath resolve paths through
 * getPathFromUri.
 */
package common.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaseU {

	/**
	 * Every logex call in this class's catch blocks is guarded by this flag, so when it is false
	 * caught exceptions vanish without a trace.
	 */
	public static boolean debug = false;

	/**
	 * Backing store for saveCache and loadCache; it must be non-null before those calls, otherwise
	 * they throw NullPointerException.
	 */
	protected static SharedPreferences sSharedPref;

	/**
	 * Used by jsonToObject and objToJson, and so indirectly by saveCache; like sSharedPref it has
	 * to be assigned before any of those run.
	 */
	protected static Gson sGson;

	public static File getInternalDir(Context context) {
		return context.getFilesDir();
	}

	/**
	 * Returns the primary external storage directory
	 */
	public static File getExternalDir() {
		return Environment.getExternalStorageDirectory();
	}

	/** Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// MEDIA_MOUNTED is the only state accepted here, so a read-only mount reports false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/** Checks if external storage is available to at least read */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Unlike the writable check, a read-only mount also counts as readable.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	//#region shared preference cache
	public static void saveCache(Object object) {
		// The key is the runtime simple class name, so two classes with the same simple name in
		// different packages overwrite each other's entry; a null object throws
		// NullPointerException.
		saveCache(object.getClass().getSimpleName(), object);
	}

	public static void saveCache(String key, Object object) {
		// The value is stored as Gson JSON text; commit() writes synchronously and blocks the
		// calling thread until the write finishes.
		SharedPreferences.Editor editor = sSharedPref.edit();
		editor.putString(key, objToJson(object));
		editor.commit();
	}

	public static Object loadCache(Class type) {
		// Uses the same simple-name key as saveCache(Object), but returns the raw stored JSON
		// string; pass it to jsonToObject to get an object back.
		return loadCache(type.getSimpleName());
	}

	public static String loadCache(String key) {
		// A key that was never saved returns an empty string.
		return sSharedPref.getString(key, "");
	}
	//#endregion

	/**
	 * Reads the value of a static int field by name, e.g. an id constant in R.java
	 */
	public static int getResourceId(String pVariableName, Class<?> pResourceClass) {
		try {
			// getDeclaredField finds only fields declared by that class itself, not inherited
			// ones, and get(null) reads the field as static; a missing name, an instance field or
			// a non-Integer value all throw and end in the catch.
			Field idField = pResourceClass.getDeclaredField(pVariableName);
			return (Integer) idField.get(null);
		} catch (Exception e) {
			if (debug) logex(BaseU.class, e);
			// -1 is the failure marker, so callers must check for it before using the result as an
			// id.
			return -1;
		}
	}

	public static void writeToFile(String data, File file, boolean append) {
		// Null and empty both write zero bytes, which still creates the file and, with append
		// false, truncates any existing content.
		if (isNull(data)) {
			data = "";
		}
		// getBytes uses the platform default charset.
		writeToFile(data.getBytes(), file, append);
	}

	public static void writeToFile(byte[] data, File file, boolean append) {
		try {
			if (!file.exists()) {
				// createNewFile throws IOException when the parent directory does not exist; the
				// catch below then swallows it and nothing is written.
				file.createNewFile();
			}
			// try-with-resources closes the stream even when write throws.
			try (FileOutputStream fOut = new FileOutputStream(file, append)) {
				fOut.write(data);
			}
		} catch (Exception e) {
			if (debug) logex(BaseU.class, e);
		}
	}

	public static String streamToString(InputStream is) {
		String line;
		StringBuilder total = new StringBuilder();
		// The reader uses the platform default charset, and closing it also closes the given
		// stream.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
			while ((line = r.readLine()) != null) {
				// readLine strips \n, \r or \r\n, and every line including the last gets
				// BaseConstant.LINE_SEPARATOR, so the result always ends with a separator when any
				// line was read.
				total.append(line).append(BaseConstant.LINE_SEPARATOR);
			}
		} catch (Exception e) {
			// A read error keeps whatever lines were collected before it.
			if (debug) logex(BaseU.class, e);
		}
		return total.toString();
	}

	public static void sendEmail(Context context) {
		// ACTION_SENDTO with a mailto URI limits the chooser to email apps; the recipient, subject
		// and body are fixed text.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.fromParts("mailto", "developer@mail.example", null));
		String subject = "Subject";
		String body = "Hi there";
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(emailIntent, "Send email"));
	}

	/** Get year, month, day, hour, minute, second */
	public static int[] getCurTime(Context pContext) {
		// pContext is not used; values come from a Calendar in the default time zone and locale.
		Calendar lCal = Calendar.getInstance();

		int lDay = lCal.get(Calendar.DATE);
		// Calendar.MONTH counts from 0, so +1 makes January 1; for example 5 March at 14:07:09
		// yields {year, 3, 5, 14, 7, 9}.
		int lMonth = lCal.get(Calendar.MONTH) + 1;
		int lYear = lCal.get(Calendar.YEAR);

		int lHour = lCal.get(Calendar.HOUR_OF_DAY);
		int lMinute = lCal.get(Calendar.MINUTE);
		int lSecond = lCal.get(Calendar.SECOND);

		return new int[] { lYear, lMonth, lDay, lHour, lMinute, lSecond };
	}

	//#region utility
	public static float pixelToSp(Context context, float pixels) {
		if (context == null) {
			return 0;
		} else {
			// scaledDensity is density times the user's font scale; for example 48 px at density 3
			// and font scale 1.0 gives 16 sp. A null context returns 0.
			return pixels / context.getResources().getDisplayMetrics().scaledDensity;
		}
	}

	/**
	 * Deletes the specified file
	 *
	 * @param fullName The full path to the file to delete
	 * @return true if the file was deleted successfully
	 */
	public static boolean deleteFile(String fullName) {
		return deleteFile(new File(fullName));
	}

	public static boolean deleteFile(File f) {
		// A null or nonexistent file counts as already deleted and returns true.
		if (f == null || !f.exists()) {
			return true;
		}
		if (!f.isDirectory()) {
			return f.delete();
		} else {
			// Children are deleted first because File.delete fails on a non-empty directory; their
			// individual results are ignored, but any child left behind makes the final delete
			// return false. listFiles can return null, and then only the directory itself is
			// tried.
			File[] files = f.listFiles();
			if (files != null) {
				for (File child : files) {
					deleteFile(child);
				}
			}
			return f.delete();
		}
	}

	/**
	 * Convert a JSON string to obj
	 *
	 * @param jsonString the JSON text
	 * @param type the object type
	 * @param <T> the object type
	 * @return the object or null if error
	 */
	public static <T> T jsonToObject(String jsonString, Class<T> type) {
		// String targets skip Gson and return the input unchanged, so a quoted JSON string keeps
		// its quotes.
		if (type.equals(String.class)) {
			return (T) jsonString;
		}
		try {
			// Any parse exception becomes null, so a null result does not tell malformed JSON
			// apart from JSON that decodes to null.
			return sGson.fromJson(jsonString, type);
		} catch (Exception e) {
			return null;
		}
	}

	public static String objToJson(Object object) {
		return sGson.toJson(object);
	}

	public static int getPhotoOrientation(Context context, Uri photoUri) {
		int rotation = 0;
		try {
			context.getContentResolver().notifyChange(photoUri, null);
			// getPathFromUri returns null when the uri cannot be resolved, and new File(null) then
			// throws NullPointerException, which the catch turns into a rotation of 0.
			File imageFile = new File(getPathFromUri(context, photoUri));

			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			// Only the four plain rotations are mapped; mirrored or transposed values and a
			// missing tag (ORIENTATION_UNDEFINED) leave rotation at 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				rotation = 0;
				break;
			}
		} catch (Exception e) {
			if (debug) logex(BaseU.class, e);
		}
		return rotation;
	}

	/**
	 * Get text file from asset folder and convert the content to String
	 *
	 * @param context
	 * @param fileName the path to asset folder
	 * @return content string
	 */
	public static String assetToString(Context context, String fileName) {
		AssetManager mgr = context.getAssets();//create a mgr
		String result = "";
		try {
			// A missing asset makes open throw IOException, which yields an empty string, the same
			// result as an empty asset.
			result = BaseU.streamToString(mgr.open(fileName));
		} catch (IOException e) {
			if (debug) logex(BaseU.class, e);
		}
		return result;
	}

	public static Uri startCamera(Activity activity, int requestCode) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "new photo");
		values.put(MediaStore.Images.Media.DESCRIPTION, "from camera");
		// the caller should keep the returned uri for later usage (also in onSaveInstanceState)
		Uri imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// create new Intent
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera app write the full-size image to imageUri, so the result
		// intent is not needed to find the photo.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		activity.startActivityForResult(intent, requestCode);
		// The same uri must be read back in onActivityResult, since the camera result does not
		// carry it.
		return imageUri;
	}

	public static void startGallery(Activity activity, int requestCode) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// CATEGORY_OPENABLE limits results to URIs that can be opened as streams; the chosen uri
		// comes back in onActivityResult for getGalleryPhotoPath.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, requestCode);
	}

	public static String getGalleryPhotoPath(Context context, Intent data) {
		if (data == null) {
			return null;
		}
		// data.getData() can be null, which getPathFromUri maps to null.
		return getPathFromUri(context, data.getData());
	}

	public static String getPathFromUri(Context context, Uri pathUri) {
		if (context == null || pathUri == null) {
			return null;
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		String photoPath = null;
		// Only the first row's DATA column is read; a null cursor is skipped by try-with-resources
		// and leaves null, while a cursor without that column makes getColumnIndexOrThrow throw
		// IllegalArgumentException, which is not caught here.
		try (Cursor cursor = context.getContentResolver().query(pathUri, projection, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				photoPath = cursor.getString(columnIndex);
			}
		}
		return photoPath;
	}

	/**
	 * Get the size in pixel
	 *
	 * @return a integer array with x is width and y is height
	 */
	public static int[] getDisplaySizeInPixel() {
		DisplayMetrics metrics = getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	/**
	 * Get the display width and height
	 *
	 * @return width and height in inches, or null on error
	 */
	public static double[] getDisplaySizeInInches() {
		try {
			DisplayMetrics displayMetrics = getDisplayMetrics();
			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;

			// xdpi and ydpi are physical dots per inch per axis; for example 1080 px wide at 400
			// xdpi gives 2.7 inches.
			double x = width / displayMetrics.xdpi;
			double y = height / displayMetrics.ydpi;
			return new double[] { x, y };
		} catch (Exception e) {
			if (debug) logex(BaseU.class, e);
			return null;
		}
	}

	public static DisplayMetrics getDisplayMetrics() {
		// System resources need no Context, but they do not reflect any configuration set on an
		// app's own resources.
		return Resources.getSystem().getDisplayMetrics();
	}

	public static void hideSoftKeyboard(Context context, View inputView) {
		if (context == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// inputView must not be null; its window token picks the window whose keyboard is
			// hidden, and flags 0 adds no conditions.
			imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
		}
	}

	public static void lockOrientation(Activity context) {
		// SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Parses an xml file
	 *
	 * @param path the file full path
	 * @return the child nodes of the parsed document, or null on error
	 */
	public static NodeList parseXml(String path) {
		try {
			File fXmlFile = new File(path);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				// Turning off external general and parameter entities keeps the parser from
				// loading outside resources named in the document; a parser without these features
				// throws, and parsing then goes ahead without them.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// the parser does not support these features
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);

			// These are the document node's children, so the root element is one of the returned
			// nodes rather than its children being returned directly.
			return doc.getChildNodes();
		} catch (Exception e) {
			if (debug) logex(BaseU.class, e);
			return null;
		}
	}

	/**
	 * Print content of a node xml file
	 */
	public static void printNodeList(NodeList nodeList) {
		// Walks depth-first: each element prints its attributes as "name: value" lines, then its
		// child list is processed recursively.
		for (int count = 0; count < nodeList.getLength(); count++) {
			Node tempNode = nodeList.item(count);
			// make sure it's element node.
			if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
				if (tempNode.hasAttributes()) {
					// get attributes names and values
					NamedNodeMap nodeMap = tempNode.getAttributes();
					for (int i = 0; i < nodeMap.getLength(); i++) {
						Node node = nodeMap.item(i);
						System.out.println(node.getNodeName() + ": " + node.getNodeValue());
					}
				}
				if (tempNode.hasChildNodes()) {
					// loop again if has child nodes
					printNodeList(tempNode.getChildNodes());
				}
				// One extra blank line follows each element, after its attributes and descendants.
				System.out.println();
			}
			// This runs for every node, including text and comment nodes, so whitespace-only text
			// between tags also prints blank lines.
			System.out.println();
		}
	}

	public static int getScreenRotation(Activity context) {
		final int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
		// Combines the configured orientation with the display rotation to get a fixed
		// SCREEN_ORIENTATION_* value for setScreenOrientation; for example a portrait-natural
		// phone at ROTATION_90 reports landscape and gets SCREEN_ORIENTATION_LANDSCAPE, while at
		// ROTATION_270 it gets REVERSE_LANDSCAPE.
		switch (context.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		// Portrait and any other configured orientation land here; ROTATION_0 or ROTATION_270
		// means normal portrait.
		default:
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		}
	}

	public static boolean isNull(String str) {
		// Empty counts as null, but whitespace counts as content, unlike isWhite.
		return str == null || str.length() == 0;
	}

	public static boolean isWhite(String str) {
		// trim removes leading and trailing characters up to U+0020, so a string of spaces, tabs
		// or newlines counts as white.
		return str == null || str.trim().length() == 0;
	}

	public static <T> boolean isEquals(T a, T b) {
		// Null equals only null; otherwise a's equals decides, so the result is only as symmetric
		// as that equals method.
		if (a == null) return b == null;
		return a.equals(b);
	}

	public static String getAppVersion(Context pContext) {
		// The fallback is used only when package lookup fails; versionName itself can still be
		// null when the manifest sets none.
		String result = "1.0.0";
		PackageManager manager = pContext.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(pContext.getPackageName(), 0);
			result = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * Check network connection is available or not
	 *
	 * @return true if a network is available
	 */
	public static boolean isOnline(Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo (no active network) and any state other than CONNECTED, such as
		// CONNECTING, both count as offline.
		if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		return false;
	}

	public static void gotoGpsSetting(Context context) {
		// No FLAG_ACTIVITY_NEW_TASK is added, so starting this from a non-Activity context can
		// throw.
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public static String formatDate(long time, String format) {
		Date date = new Date(time);
		// time is milliseconds since the epoch and is shown in the default time zone;
		// BaseStatic.locale decides month and day names, and a new formatter per call means no
		// SimpleDateFormat state is shared between threads.
		SimpleDateFormat sdFormat = new SimpleDateFormat(format, BaseStatic.locale);
		return sdFormat.format(date);
	}

	/**
	 * Sets the requested android screen orientation
	 */
	public static void setScreenOrientation(Activity activity, int screenOrientation) {
		activity.setRequestedOrientation(screenOrientation);
	}

	/**
	 * Go to home screen
	 */
	public static void closeApp(Activity activity) {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Only brings the home screen forward; the activity and process keep running.
		activity.startActivity(startMain);
	}

	public static void setFullScreen(Activity activity) {
		// Remove title bar and notification bar
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must be called before the activity sets its content view, otherwise
		// Android throws, so call this early in onCreate.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static String httpGet(String urlStr) {
		String result = "";
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(20000 /* milliseconds */);
			// Connecting may take up to 10 s and each read waits up to 20 s; an expired timeout
			// throws and yields an empty string.
			conn.setConnectTimeout(10000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Only status 200 returns a body; other statuses, bad URLs and network errors all give
			// an empty string. On the main thread Android throws NetworkOnMainThreadException,
			// which the catch also turns into an empty string.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = streamToString(conn.getInputStream());
			}
		} catch (Exception e) {
			if (debug) logex(BaseU.class, e);
		}
		return result;
	}

	/**
	 * Launches the app if it is installed, otherwise opens its store page
	 *
	 * @param packageString the package name of the app
	 */
	public void launchApp(Context context, String packageString) {
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity, and the market URI then opens its store listing; NEW_TASK lets a
		// non-Activity context start it, but with no store app the start throws
		// ActivityNotFoundException, uncaught.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageString);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageString));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void rateApp(Context context) {
		final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
		Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			// To count with Play market backstack, After pressing back button,
			// to taken back to our application, we need to add following flags to intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// With no app handling market URIs this throws ActivityNotFoundException, and the
			// catch opens the store's web page instead.
			context.startActivity(intent);
		} catch (Exception anfe) {
			// if market app is not found in device
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ context.getPackageName())));
		}
	}

	public static Intent getMyProductListIntent(String email) {
		Uri marketUri = Uri.parse("market://search?q=pub:" + email);
		Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			// The intent is returned, not started; addFlags returns the same intent object.
			return intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		} catch (Exception anfe) {
			Uri uri = Uri.parse("http://play.google.com/store/search?q=pub:" + email);
			return new Intent(Intent.ACTION_VIEW, uri);
		}
	}

	public void killApp() {
		Runtime.getRuntime().exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static <T> void log(T type, String pattern, Object... args) {
		// Logs at debug priority.
		log('d', type, pattern, args);
	}

	public static <T> void log(char priority, T type, String pattern, Object... args) {
		// Formatting happens first, so a pattern whose % specifiers do not match args throws an
		// IllegalFormatException.
		String message = String.format(pattern, args);
		if (type != null) {
			// The prefix is the simple name of the object's runtime class, so passing a Class
			// object such as BaseU.class prints "Class~ ".
			message = type.getClass().getSimpleName() + "~ " + message;
		}
		// Any priority other than 'e', 'w' or 'i' logs at debug level; all messages use the tag
		// xxx.
		switch (priority) {
		case 'd':
		default:
			Log.d("xxx", message);
			break;
		case 'e':
			Log.e("xxx", message);
			break;
		case 'w':
			Log.w("xxx", message);
			break;
		case 'i':
			Log.i("xxx", message);
			break;
		}
	}

	public static void logex(Object instance, Throwable e) {
		StringBuilder builder = new StringBuilder();
		// Builds stack-trace text: the exception's toString, then one "at" line per frame; causes
		// and suppressed exceptions are not included.
		builder.append(e.toString()).append(BaseConstant.LINE_SEPARATOR);
		for (StackTraceElement element : e.getStackTrace()) {
			builder.append("\tat ").append(element).append(BaseConstant.LINE_SEPARATOR);
		}
		// The text goes in as an argument to "%s", so any % inside the trace cannot break
		// String.format.
		BaseU.log('w', instance, "%s", builder.toString());
	}

	public static boolean isUsableObject(Object object, Class type) {
		// Requires an exact class match, so a subclass instance, or any object when type is an
		// interface, returns false.
		if (object != null && object.getClass().equals(type)) {
			return true;
		}
		return false;
	}

	/**
	 * Shares a text and optional images, asking for the storage permission first
	 *
	 * @param context the activity starting the share
	 * @param message the text to share
	 * @param imageBitmaps a list of image bitmap
	 */
	public static void share(Activity context, String message, List<Bitmap> imageBitmaps) {
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without the permission it only requests it and returns, so share must be called again
		// after the permission result arrives.
		if (!checkPermission(context, permission)) {
			requestPermission(context, permission, BaseConstant.REQUEST_WRITE_EXTERNAL_STORAGE_CODE);
			return;
		}

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		shareIntent.putExtra(Intent.EXTRA_TEXT, message);

		ArrayList<Uri> imageUris = new ArrayList<Uri>();

		// imageBitmaps must not be null; null entries are skipped, and each bitmap is stored as a
		// new gallery image titled "share".
		for (Bitmap bitmap : imageBitmaps) {
			if (bitmap == null) {
				continue;
			}
			String bitmapPath = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "share", null);
			if (bitmapPath != null) {
				imageUris.add(Uri.parse(bitmapPath));
			}
		}
		// With at least one image the intent switches to SEND_MULTIPLE with an image type; the
		// text still goes in EXTRA_TEXT.
		if (imageUris.size() > 0) {
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("image/*");
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		}
		context.startActivity(Intent.createChooser(shareIntent, "share"));
	}

	public static boolean checkPermission(Context context, String permission) {
		if (context == null) {
			return false;
		}
		// Below API 23 permissions are granted at install time, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	/**
	 * Requests the given permission on Android M and above.
	 */
	public static void requestPermission(final Activity activity, String permission, int permissionCode) {
		// Request permission. It's possible this can be auto answered if device policy
		// sets the permission in a given state or the user denied the permission
		// previously and checked "Never ask again".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
			// The answer arrives in the activity's onRequestPermissionsResult with permissionCode;
			// below API 23 or with a null activity nothing happens.
			activity.requestPermissions(new String[] { permission }, permissionCode);
		}
	}

	public static String getSystemLanguage() {
		// Returns the language code of the default locale, such as "en".
		return Locale.getDefault().getLanguage();
	}

	public static Intent getOpenFacebookIntent(Context context, String profileId){
		try {
			// getPackageInfo throws NameNotFoundException when that app is not installed, so
			// callers get null and must check for it before starting the intent.
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + profileId));
		} catch (Exception e) {
			return null;
		}
	}
}
