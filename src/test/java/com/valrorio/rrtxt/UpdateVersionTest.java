package com.valrorio.rrtxt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.login.UpdateVersionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The upgrade screen: current version, check against the server (none newer, then the stand-in's 1.1), download, install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateVersionTest {

	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void checkShowsNotesAndDownloadedFileGoesToInstall() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo installed = pm.getInternalMutablePackageInfo(pkg);
		Activity activity = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), UpdateVersionActivity.class), 0);
		assertEquals("1.0", ((TextView) activity.findViewById(R.id.version_name)).getText().toString());

		installed.versionCode = 2; // a phone already on the server's newest version
		activity.findViewById(R.id.check_new_version).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("当前已是最新版本", ((TextView) toast.getView().findViewById(R.id.toast_show_text)).getText().toString());

		installed.versionCode = 1;
		activity.findViewById(R.id.check_new_version).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.1 版新增夜间模式的柔和配色，修正了目录页的排序问题。",
				((TextView) prompt.findViewById(R.id.content)).getText().toString());

		// the phone reads the downloaded package as this app, signed with its key
		installed.signatures = new Signature[] { new Signature("0a1b") };
		PackageInfo apk = new PackageInfo();
		apk.packageName = pkg;
		apk.signatures = installed.signatures;
		File file = new File(Environment.getExternalStorageDirectory(), "rrTxt/rrtxt-1.1.apk");
		pm.setPackageArchiveInfo(file.getAbsolutePath(), apk);
		prompt.findViewById(R.id.comfirm_button).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getAbsolutePath(), install.getData().getPath());
		assertEquals("100%", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.resultView)).getText().toString());
	}
}
