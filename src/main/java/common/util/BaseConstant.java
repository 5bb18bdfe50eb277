package common.util;

import android.Manifest;
import android.content.pm.PackageManager;

public interface BaseConstant
{
	// Developer
	String DEVELOPER_NAME = "SampleDeveloper";

	// Intent request permission
	int REQUEST_FINE_LOCATION_CODE = 1, REQUEST_COARSE_LOCATION_CODE = 2, REQUEST_WRITE_EXTERNAL_STORAGE_CODE = 3;
	/**
	 * Request codes must stay distinct so the permission result can tell which request it answers.
	 */
	int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

	// Permission names.
	String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
	String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
	String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	// Some test seller products.
	String SKU_TEST_ITEM_UNAVAILABLE = "android.test.item_unavailable";
	String SKU_TEST_PURCHASED = "android.test.purchased";
	String SKU_TEST_CANCELLED = "android.test.cancelled";
	String SKU_TEST_REFUNDED = "android.test.refunded";

	// Language codes.
	String LANG_ENGLISH = "en";
	String LANG_CHINA = "zh";
	String LANG_JAPAN = "ja";
	String LANG_VIETNAM = "vi";

	// State of animation.
	long ANIM_TIME_NORMAL = 800;
	long ANIM_TIME_SHORT = 400;
	long ANIM_TIME_SHORTEST = 200;
	long ANIM_TIME_LONG = 1000;
	long ANIM_TIME_LONGEST = 2000;

	// State of snack time
	int SNACK_TIME_SHORT = 3000;
	int SNACK_TIME_NORMAL = 4000;
	int SNACK_TIME_LONG = 5000;

	// The line end character for the current VM.
	String LINE_SEPARATOR = System.getProperty("line.separator");
}
