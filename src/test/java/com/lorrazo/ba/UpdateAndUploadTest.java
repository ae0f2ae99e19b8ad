/*
 * Covers the update check, download and install, the forced update below a minimum version, and
 * file upload with cancel. Downloads run on background threads that can leave the screen quiet for
 * a while, so tests call settle repeatedly until an outside intent or a toast appears.
 * setAppVersion changes the version the package manager reports, and the version dialogs compare
 * against it.
 */
package com.lorrazo.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorrazo.ba.ct.AutoUpdateUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.ctact.CvActivity;
import com.lorrazo.ba.login.CtLoginHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import stub.BaStubServer;

/** Auto-update and upload. */
public class UpdateAndUploadTest extends BaTestBase {
	/**
	 * Edits Robolectric's mutable package info in place; later calls see the new versionName.
	 */
	private void setAppVersion(String v) {
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = v;
	}

	/**
	 * Looks at every thread, waiting or not, for a frame whose class name starts with
	 * AutoUpdateUtil, so nested classes count too.
	 */
	private static boolean downloadThreadAlive() {
		return Thread.getAllStackTraces().values().stream()
			.anyMatch(st -> Arrays.stream(st).anyMatch(f -> f.getClassName().startsWith(AutoUpdateUtil.class.getName())));
	}

	@Test
	public void newVersionFoundDownloadedAndInstalled() throws Exception {
		open("act://cv/?cvId=1006&itemId=1");
		click("检查更新");
		String s = screen();
		assertTrue(s, s.contains("title=发现新版本 message=当前版本：1.0\n最新版本：2.31\n\n1. 客户查询支持历史记录"));
		click("下载新版本");
		click("继续下载"); // the warning off Wi-Fi
		// Each settle returns once the screen has been quiet, which can happen mid-download; up to
		// 50 rounds run until the install intent, which is no app activity, shows up.
		for (int i = 0; i < 50 && outsideIntents.isEmpty(); i++)
			settle();
		File apk = new File(UserApp.getAppTempFilePath() + "/netted_download/" + UserApp.getAppType() + "_1.0.apk");
		assertEquals(new File("stubs/data/app.apk").length(), apk.length());
		assertTrue(outsideIntents.toString(), outsideIntents.toString().contains("act=android.intent.action.VIEW dat=file:///... typ=application/vnd.android.package-archive"));
		// the download thread ends
		for (int i = 0; i < 50 && downloadThreadAlive(); i++)
			Thread.sleep(100);
		assertFalse(downloadThreadAlive());
	}

	/** A download that cannot reach its server closes its progress and says so. */
	@Test
	public void failedDownloadClosesItsProgress() throws Exception {
		// A server of its own, so stopping it leaves the shared one running for the other tests.
		BaStubServer gone = BaStubServer.start(0);
		UserApp.setServerAddr("127.0.0.1:" + gone.getPort());
		open("act://cv/?cvId=1006&itemId=1");
		click("检查更新");
		// the answer is in before the server goes
		for (int i = 0; i < 20 && !screen().contains("button=下载新版本"); i++)
			settle();
		gone.stop();
		click("下载新版本");
		click("继续下载");
		for (int i = 0; i < 20 && toasts.isEmpty(); i++)
			settle();
		String s = screen();
		assertTrue(s, s.contains("toast: 下载失败，请检查网络后重试！") && !s.contains("正在下载"));
	}

	@Test
	public void minVersionForcesUpdateEqualVersionIsLatest() {
		// 0.5 is below the required 0.9, so after cancel the dialog offers only download and exit.
		setAppVersion("0.5");
		open("act://cv/?cvId=1006&itemId=1");
		click("检查更新");
		click("取消");
		String s = screen();
		assertTrue(s, s.contains("要求最低版本：0.9") && s.contains("button=下载新版本 button=退出程序"));
		click("退出程序");
		assertFalse(top() instanceof CvActivity);
		// the MINVER kept from the check makes the next start check again at once
		AutoUpdateUtil.takeTheAutoUpdateEvent(host());
		settle();
		assertTrue(screen().contains("title=发现新版本"));
		click("取消");
		click("退出程序");
		// Equal to the latest version, so the check reports nothing to update.
		setAppVersion("2.31");
		open("app://check_new_version/");
		s = screen();
		assertTrue(s, s.contains("message=已经是最新版本(2.31)，无需更新！"));
	}

	@Test
	public void autoLoginKeepsUpdateInfoForLater() {
		CtLoginHelper.callLogin(host(), "admin", "123456", null, true, null);
		settle();
		// The update answer from this auto-login is kept and shown only when the update event is
		// taken next.
		open("app://auto_login/");
		AutoUpdateUtil.takeTheAutoUpdateEvent(host());
		settle();
		String s = screen();
		assertTrue(s, s.contains("title=发现新版本") && s.contains("user: admin (logged in)"));
	}

	@Test
	public void uploadPostsFileAndParamsAndCancelReports() throws Exception {
		File f = File.createTempFile("note", ".txt");
		// "hello" is 5 UTF-8 bytes, so the expected entry is the temp file's name followed by :5.
		Files.write(f.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memo", "备注");
		LoginTest.Evt e = new LoginTest.Evt();
		CtWebUploader up = new CtWebUploader();
		up.init(host(), e, "upload.nx", params, f);
		settle();
		assertEquals("ok", e.result);
		JSONObject r = new JSONObject((String) up.uploadResult);
		assertEquals("备注", r.getJSONObject("params").getString("memo"));
		JSONObject file = r.getJSONArray("files").getJSONObject(0);
		assertEquals(f.getName() + ":5", file.getString("fileName") + ":" + file.getInt("size"));
		LoginTest.Evt c = new LoginTest.Evt();
		CtWebUploader up2 = new CtWebUploader();
		up2.init(host(), c, "upload.nx", params, f);
		// Cancelled before settle runs the queued work, so the listener gets canceled and no
		// result is stored.
		up2.cancelDataLoading();
		settle();
		assertEquals("canceled", c.result);
		assertNull(up2.uploadResult);
	}
}
