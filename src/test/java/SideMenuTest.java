import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.MainActivity;
import com.ixberix.ebook.activity.WelcomeActivity;

import java.io.File;
import java.nio.file.Files;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest extends AppTest {

	/** Confirms the dialog with this title, then waits for the apk's install intent. */
	private void installsFrom(MainActivity main, int titleId, String apk) throws Exception {
		String title = main.getString(titleId);
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.mTvTitleDia) != null
					&& title.equals(((android.widget.TextView) d.findViewById(R.id.mTvTitleDia)).getText().toString());
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/api.vendor.example/AppConfig/" + apk).toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void launchFindsTheUpdateAndHandsTheApkToTheInstaller() throws Exception {
		MainActivity main = MainScreenTest.startMain();
		installsFrom(main, R.string.check_update, "ebook.apk");
	}

	@Test
	public void checkByHandSaysLatestVersionOrNoNetwork() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.ixberix.ebook").versionCode = 2;
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.rl_check_update).performClick();
		expectToast(R.string.latest_version);
		System.setProperty("http.proxyPort", "1");
		main.findViewById(R.id.rl_check_update).performClick();
		expectToast(R.string.no_net_exception);
	}

	@Test
	public void recommendedAppOffersItsApkOrOpensWhenInstalled() throws Exception {
		MainActivity main = MainScreenTest.startMain();
		installsFrom(main, R.string.check_update, "ebook.apk");
		main.findViewById(R.id.btn_gdwx).performClick();
		installsFrom(main, R.string.download_apk, "gdwx.apk");

		ResolveInfo kjcy = new ResolveInfo();
		kjcy.activityInfo = new ActivityInfo();
		kjcy.activityInfo.packageName = "com.ixberix.tiku.kjcy";
		kjcy.activityInfo.name = "com.ixberix.tiku.kjcy.MainActivity";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), kjcy);
		main.findViewById(R.id.btn_kjcy).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		assertEquals("com.ixberix.tiku.kjcy.MainActivity",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
