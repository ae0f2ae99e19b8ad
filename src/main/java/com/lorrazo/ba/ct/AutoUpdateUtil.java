/*
 * Checks a server for a newer app version, prompts the user, then downloads the new APK and
 * launches the installer. Version info arrives by one of two paths. autoLoginAndCheckNewVersion
 * stores it in the static newVersionInfo during auto-login, and takeTheAutoUpdateEvent later shows
 * it or registers auEvt to show it when login ends. waitAndCheckAutoUpdateEx instead runs its own
 * query and prompts directly. A minimum version saved in shared preferences makes later checks
 * mandatory, and downloads run on a background thread that reports progress through a Handler.
 */
package com.lorrazo.ba.ct;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;

import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.login.CtAutoLoginHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class AutoUpdateUtil
{
	/**
	 * Version info from the latest check, holding UPDATEINFO fields such as MINVER, VERSIONSTR,
	 * DESCRIB and UPDATEURL. promptDownloadNewVersion takes it and resets it to null, so one
	 * result prompts only once.
	 */
	private static Map<String, Object> newVersionInfo = null;
	/**
	 * Callback left by takeTheAutoUpdateEvent while auto-login is still running. The login
	 * callbacks fire it at most once and then clear it.
	 */
	private static AutoUpdateEvent auEvt = null;
	private static interface AutoUpdateEvent
	{
		void OnNewVersionFound();
	}
	/**
	 * Per-download state shared by two threads. The download thread writes totalSize,
	 * downloadedSize and apkFile and posts message codes. The handler, created on the thread that
	 * builds the object (the UI thread in the click handlers here), turns those codes into dialog
	 * updates.
	 */
	static class DownUtil {
		private Context context;
		public Thread thread;
		File apkFile;
		ProgressDialog progressDialog;
		int totalSize;
		int downloadedSize;
		String apkFileName, downloadUrl;
		String downloadDirName = "netted_download";
		/**
		 * Set by the cancel button or the back key. The copy loop tests it before each read, so a
		 * cancel stops the download after the current 1 KB chunk at most and skips the install.
		 */
		boolean cancelled = false;
		
		/**
		 * Message codes: 0 sets the bar maximum, 1 updates progress, 2 hides the dialog after
		 * success, 3 reports a user cancel, 4 reports a network or file error. Sizes are shown in
		 * KB, so a 5,242,880-byte file gives a maximum of 5120.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {                  
	            case 0:
	                // 设置进度条最大值                
	            	progressDialog.setMax(totalSize / 1024);
	                break;
	            case 1:
	                // 更新进度条
	                progressDialog.setProgress(downloadedSize / 1024);
	                break;
	            case 2:  
	                // 隐藏进度条    
	                UserApp.hideDialog(progressDialog);
	                break;
	            case 3:
	            	// 停止下载
	            	try {
						if (progressDialog != null && progressDialog.isShowing())
							UserApp.hideDialog(progressDialog);
					} catch (Throwable e) {
						e.printStackTrace();
					}
	            	UserApp.showToast(context, UserApp.getResString("ba_autoupdate_downloading_new_version_canceled", "下载被取消，请及时更新最新版本！"));
	            	break;
	            case 4:
	            	// 下载出错
	            	UserApp.hideDialog(progressDialog);
	            	UserApp.showToast(context, UserApp.getResString("ba_autoupdate_download_failed", "下载失败，请检查网络后重试！"));
	            	break;
				}
				super.handleMessage(msg);
			}				
		};
		private DownUtil() {
			
		}
		/**
		 * Returns true only when external storage is mounted and has more than 32 MB (33,554,432
		 * bytes) free. Free space is available blocks times block size, so 10,000 blocks of 4096
		 * bytes gives 40,960,000 bytes and passes. Each failure shows a toast and returns false.
		 */
		public static boolean checkStorage(Context context) {
			boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在  
    		if(!sdCardExist){  
    			UserApp.showToast(context, UserApp.getResString("ba_autoupdate_sdcard_not_found", "SD卡不可用，检查是否存在SD卡。或者检查USB连接方式是否为磁盘驱动器方式。"));
    			return false;
    		}
    		File sdCard = Environment.getExternalStorageDirectory();  
    		StatFs statFs = new StatFs(sdCard.getPath());  
    		long blockSize = statFs.getBlockSize();  
    		long blocks = statFs.getAvailableBlocks();  
    		long availableSpare = blocks *blockSize;
    		Log.e("手机可用空间", availableSpare+"");
    		if(availableSpare <= 32 * 1024 * 1024) {
    			UserApp.showToast(context, UserApp.getResString("ba_autoupdate_insufficient_disk_space", "存贮空间不足，请卸载一些应用释放存贮空间！"));
    			return false;
    		}
    		return true;
		}
		/**
		 * Posts the code to the handler, so dialog changes run on the handler's thread instead of
		 * the download thread.
		 */
		public void sendMsg(int flag) {
    		Message msg = new Message();
            msg.what = flag;
			handler.sendMessage(msg);
		}
	}
	/**
	 * When true, a download just opens UPDATEURL with ACTION_VIEW in another app and skips the
	 * in-app download and install.
	 */
	public static boolean downLoadByWebView = false;
	/**
	 * Clears any earlier result and starts auto-login. The login response may carry UPDATEINFO,
	 * which is stored for takeTheAutoUpdateEvent. On cancel or error the pending event is dropped,
	 * so no prompt fires.
	 */
	public static void autoLoginAndCheckNewVersion()
	{
		newVersionInfo = null;
		CtAutoLoginHelper.callAutoLogin(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {
				auEvt = null;
			}

			@Override
			public void onDataError(String errMsg) {
				auEvt = null;
			}

			@Override
			public void onDataLoaded(CtDataLoader dloader) {
				newVersionInfo = TypeUtil.CastToMap_SO(dloader.dataMap.get("UPDATEINFO"));
				// A login response without update info clears the saved minimum version, so a
				// forced update is no longer enforced on the next start.
				if (newVersionInfo == null)
					UserApp.curApp().setSharePrefParamValue("APP_CONFIG.VERSION_CHECK.MINVER", null);
				// Prompts now only if an activity registered interest while login ran. Otherwise
				// the info stays stored for a later takeTheAutoUpdateEvent call.
				if (newVersionInfo != null && auEvt != null) {
					auEvt.OnNewVersionFound();
				}
				auEvt = null;
			}

			@Override
			public void afterFetchData() {
			}
			
		});
	}
	/**
	 * Called by an activity to act on update info. First it enforces the saved minimum version: if
	 * the running version is lower, it runs a blocking check that cannot be cancelled. Otherwise,
	 * if login is still running, it registers a callback for when login ends, and info that has
	 * already arrived is shown at once. For example, a saved MINVER of "2.0" and a running "1.5"
	 * gives 1.5 < 2.0, so the forced check runs and the method returns.
	 */
	public static void takeTheAutoUpdateEvent(final Activity activity)
	{
		String minVer = UserApp.curApp().getSharePrefParamValue("APP_CONFIG.VERSION_CHECK.MINVER", null);
		if (minVer != null) {
			double minVerNum = TypeUtil.ObjectToDouble(minVer);
			double ver = TypeUtil.ObjectToDouble(UserApp.getAppSysVer());
			if (ver < minVerNum) {
				waitAndCheckAutoUpdateEx(activity, false, true);
				return;
			}
		}
		if (CtAutoLoginHelper.isAutoLoginInProgress()) {
			auEvt = new AutoUpdateEvent() {
				@Override
				public void OnNewVersionFound() {
					// The callback can run after the activity is gone. This skips the dialog if
					// the activity is finishing or the app has exited.
					if (UserApp.isAppExited() || activity.isFinishing())
						return;
					if (newVersionInfo != null)
						promptDownloadNewVersion(activity);
				}
			};	
		}
		// Login is not running, because it finished between the two checks or never started, so no
		// callback is needed. Info already stored is handled just below.
		if (!CtAutoLoginHelper.isAutoLoginInProgress()) {
			auEvt = null;
		}
		if (newVersionInfo != null)
			promptDownloadNewVersion(activity);
	}
	public static void waitAndCheckAutoUpdate(final Activity activity)
	{
		waitAndCheckAutoUpdateEx(activity, true, true);
	}
	/**
	 * Queries the version service through a CvDataLoader. progressCancelable false marks a
	 * mandatory check, and an error then shows a retry-or-exit dialog instead of a toast.
	 * showProgress false makes the check silent, so errors and "already latest" results show
	 * nothing.
	 */
	public static void waitAndCheckAutoUpdateEx(final Activity activity, final boolean progressCancelable, final boolean showProgress)
	{
		CvDataLoader dldr = new CvDataLoader();
		dldr.init(activity, UserApp.checkNewVersionCvId);
		dldr.showProgress = showProgress;
		dldr.progressCancelable = progressCancelable;
		dldr.loadingTitle = UserApp.getResString("ba_autoupdate_check_new_version", "版本检测");
		dldr.loadingMessage = UserApp.getResString("ba_autoupdate_checking_new_version", "正在检测版本更新...");
		// Only the device info is URL-encoded, because free text may hold characters such as &
		// that would split the parameter string. The other values are appended as they are.
		dldr.extraParams = "&addparam=P_APPTYPE:" + UserApp.getAppType() + "&addparam=P_CURVER:" + UserApp.getAppSysVer() + "&addparam=P_MARKET:" + UserApp.getChannelName()
				+ "&addparam=P_DEVID:" + UserApp.curApp().getBaDeviceId()
				+ "&addparam=P_DEVINFO:" + NetUtil.urlEncode(UserApp.curApp().getDeviceInfo());
		dldr.setCtDataEvt(new OnCtDataEvent() {
			@Override
			public void onDataCanceled() {
			}
			@Override
			public void onDataError(String errMsg) {
				if (!showProgress)
					return;
				if (progressCancelable) {
					UserApp.showToast(activity, UserApp.getResStringFmt("ba_autoupdate_check_new_version_error_msg", "检测版本出错: %s", errMsg));
				} else {
					// This minimum comes from preferences, saved there by an earlier
					// promptDownloadNewVersion.
					String minVer = UserApp.curApp().getSharePrefParamValue("APP_CONFIG.VERSION_CHECK.MINVER", null);
	        		String msg = UserApp.getResStringFmt("ba_autoupdate_check_new_version_error_but_force_update", "检测版本出错: %s\n\n提示：您目前使用的程序版本太旧，无法继续使用。如果现在不更新则程序将自动退出，您可以在下次启动时再进行更新。\n\n当前版本：%s\n要求最低版本：%s", errMsg, UserApp.getAppSysVer(), minVer);
	        		promptMinVersionForceUpError(activity, msg);
				}
			}
			@Override
			public void onDataLoaded(CtDataLoader dloader) {
				// A result with UPDATEINFO prompts even in a silent check. Only the "no new
				// version" dialog depends on showProgress.
				newVersionInfo = TypeUtil.CastToMap_SO(dloader.dataMap.get("UPDATEINFO"));
				if (newVersionInfo != null) {
					promptDownloadNewVersion(activity);
				}
				else if (showProgress)
					promptNoNewVersion(activity);
			}
			@Override
			public void afterFetchData() {
			}
		});
		dldr.loadData(1);
	}
	/**
	 * Shows the new-version dialog once per result. It takes newVersionInfo and clears it first,
	 * so a second call for the same result does nothing. If the running version is already above
	 * VERSIONSTR it returns silently; for example, "1.2" against a running "1.3" shows no dialog.
	 * A VERSIONSTR whose parsed value is not above 0 skips this comparison. The dialog cannot be
	 * dismissed, and Cancel leads to the minimum-version check.
	 */
	private static void promptDownloadNewVersion(final Activity activity) {
		if (newVersionInfo == null)
			return;
		final Map<String, Object> info = newVersionInfo;
		newVersionInfo = null;
		String minVer = TypeUtil.ObjectToString(info.get("MINVER"));
		// Saved before the version comparison, so takeTheAutoUpdateEvent can enforce it on the
		// next start even when no dialog is shown.
		UserApp.curApp().setSharePrefParamValue("APP_CONFIG.VERSION_CHECK.MINVER", minVer);
		String verStr = TypeUtil.ObjectToString(info.get("VERSIONSTR"));
		double newVer = TypeUtil.ObjectToDouble(verStr);
		double ver = TypeUtil.ObjectToDouble(UserApp.getAppSysVer());
		if (newVer > 0 && ver > newVer)
			return;
		String msg = UserApp.getResStringFmt("ba_autoupdate_new_version_found_info", "当前版本：%s\n最新版本：%s\n\n%s", UserApp.getAppSysVer(), verStr, TypeUtil.ObjectToString(info.get("DESCRIB")));
		Builder dlg = UserApp.createAlertDlgBuilder(activity);
		dlg.setCancelable(false);
		dlg.setTitle(UserApp.getResString("ba_autoupdate_new_version_found_title", "发现新版本"))
			.setMessage(msg)
			.setPositiveButton(UserApp.getResString("ba_autoupdate_download_new_version", "下载新版本"), new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doStartApkDownload(activity, info);
				}
			})
			.setNegativeButton(UserApp.getResString("ba_btn_cancel"), new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					checkMinVersionForceUp(activity, info);
				}
			});
		UserApp.showDialog(dlg.create());
	}
	/**
	 * On any network other than Wi-Fi, first asks the user to accept mobile data use; on Wi-Fi it
	 * starts at once. Both branches check storage, show a cancellable horizontal progress dialog
	 * and save the body under the netted_download folder in the app temp path. The file name is
	 * the app type and the running version joined by an underscore, plus ".apk". Declining the
	 * confirmation runs checkMinVersionForceUp, so a mandatory update can still end the app.
	 */
	private static void doStartApkDownload(final Activity activity, final Map<String, Object> info){
		String netType = NetUtil.checkNetworkType(activity);
		if(!"wifi".equals(netType)) {
			Builder dlg = UserApp.createAlertDlgBuilder(activity);
			dlg.setCancelable(false);
			dlg.setTitle(UserApp.getResString("ba_autoupdate_download_new_version", "下载新版本"))
				.setMessage(UserApp.getResString("ba_autoupdate_confirm_download_new_version_without_wifi", "警告：在手机数据网络下下载新版本将消耗手机数据流量，建议切换到WIFI网络进行下载。继续在手机数据网络下下载将会产生流量费用，是否仍要继续下载？"))
				.setPositiveButton(UserApp.getResString("ba_autoupdate_continue_download_without_wifi", "继续下载"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final DownUtil util = new DownUtil();
						// Storage must pass before any progress dialog appears. On failure only
						// the toast from checkStorage is shown.
						if (!util.checkStorage(activity))
							return ;
						util.downloadUrl = TypeUtil.ObjectToString(info.get("UPDATEURL"));
						if (downLoadByWebView) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(util.downloadUrl)));
							return;
						}
						util.apkFileName = UserApp.getAppType() + "_" + UserApp.getAppSysVer() + ".apk";
						util.context = activity;
						ProgressDialog dlg = UserApp.curApp().createProgressBarDialogEx(activity, "[FOR:AUTO_UPDATE_DOWNLOAD]");
						dlg.setTitle(UserApp.getResString("ba_autoupdate_downloading_new_version_title", "正在下载"));
						dlg.setMessage(UserApp.getResString("ba_autoupdate_downloading_new_version_msg", "请稍等..."));
						dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dlg.setButton(UserApp.getResString("ba_autoupdate_downloading_new_version_btn_cancel", "取消下载"), new Dialog.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancelling re-runs the minimum-version check, so a too-old app
								// still gets the download-or-exit dialog.
								checkMinVersionForceUp(activity, info);
								util.cancelled = true;
						        Message msg = new Message();
						        msg.what = 3;
								util.handler.sendMessage(msg);
							}							
						});
						util.progressDialog = dlg;
						util.cancelled = false;
						util.progressDialog.setCancelable(true);
						util.progressDialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener(){
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// Back sets the cancel flag and reports the cancel. Returning
								// false lets the dialog's normal back handling close it, since it
								// is cancelable.
								if(keyCode == KeyEvent.KEYCODE_BACK) {
									util.cancelled = true;
									util.sendMsg(3);
								}
								return false;
							}
						});
						UserApp.showDialog(util.progressDialog);
						
						util.thread = new Thread() {
							public void run() {
								try {									
									HttpClient client = new DefaultHttpClient();	
									HttpGet get = new HttpGet(util.downloadUrl);			
									HttpResponse response = client.execute(get);
									HttpEntity entity = response.getEntity();
									// The content length becomes the progress maximum through
									// message 0.
									util.totalSize = (int) entity.getContentLength();											
									InputStream is = entity.getContent();
									FileOutputStream fos = null;
									if (is != null) {					
										boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);//判断sd卡是否存在					
										if (sdCardExist) {
											//创建目录
											util.apkFile = new File(UserApp.getAppTempFilePath() + File.separator + util.downloadDirName);
											// mkdir creates only the last folder, not missing
											// parent folders.
											if(!util.apkFile.exists()) {
												util.apkFile.mkdir();
											}	
											// 创建文件
											util.apkFile = new File(UserApp.getAppTempFilePath() + File.separator + util.downloadDirName, util.apkFileName);
											if (!util.apkFile.exists()) {
												util.apkFile.createNewFile();
											}
											// 写入文件
											fos = new FileOutputStream(util.apkFile);
											util.downloadedSize =0;
											util.sendMsg(0);
											byte[] buffer = new byte[1024];		
											int length = -1;
											// The cancel flag is tested before read, so no further
											// data is read once cancel is set.
											while((!util.cancelled) && (length = is.read(buffer)) != -1) {
												fos.write(buffer, 0, length);
												util.downloadedSize += length;
												util.sendMsg(1);
											}
											fos.flush();
											fos.close();
											// A cancelled download keeps the partial file but
											// never launches the installer.
											if (!util.cancelled) {
												util.sendMsg(2);									
												if (util.progressDialog != null && util.progressDialog.isShowing())
													UserApp.hideDialog(util.progressDialog);
			
												// 安装文件
												Intent i = new Intent(Intent.ACTION_VIEW);
												// NEW_TASK is needed because the installer is
												// started from the application object, not from an
												// activity.
												i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												i.setDataAndType(Uri.fromFile(util.apkFile), "application/vnd.android.package-archive");
												UserApp.curApp().startActivity(i);
											}
											is.close();
										} else {						
											// Storage went away after the earlier check: the
											// progress dialog is closed without a toast.
											util.progressDialog.cancel();
										}																							
									} else {						
										util.progressDialog.cancel();
									}
								} catch (ClientProtocolException e) {
									e.printStackTrace();
									Log.d("DownUtil",e.getMessage());
									util.sendMsg(4);
								}catch(IOException e) {
									e.printStackTrace();
									Log.d("DownUtil",e.getMessage());
									util.sendMsg(4);
								} finally {
									if (util.thread != null && util.thread != Thread.currentThread()) {
										try {
											util.thread.join();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}									
								}
							}
						};
						util.thread.start();
					}
				})
				.setNegativeButton(UserApp.getResString("ba_btn_cancel"), new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						checkMinVersionForceUp(activity, info);
					}
				});			
			UserApp.showDialog(dlg.create());
		}
		else {
		    // Wi-Fi branch: the same steps as the confirmed mobile-data branch above, without the
		    // confirmation. A change to the download steps must be made in both copies.
		    final DownUtil util = new DownUtil();
			if (!util.checkStorage(activity))
				return ;
			util.downloadUrl = TypeUtil.ObjectToString(info.get("UPDATEURL"));
			if (downLoadByWebView) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(util.downloadUrl)));
				return;
			}
			util.apkFileName = UserApp.getAppType() + "_" + UserApp.getAppSysVer() + ".apk";
			util.context = activity;
			ProgressDialog dlg = UserApp.curApp().createProgressBarDialogEx(activity, "[FOR:AUTO_UPDATE_DOWNLOAD]");
			dlg.setTitle(UserApp.getResString("ba_autoupdate_downloading_new_version_title", "正在下载"));
			dlg.setMessage(UserApp.getResString("ba_autoupdate_downloading_new_version_msg", "请稍等..."));
			dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg.setButton(UserApp.getResString("ba_autoupdate_downloading_new_version_btn_cancel", "取消下载"), new Dialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkMinVersionForceUp(activity, info);
					util.cancelled = true;
			        Message msg = new Message();
			        msg.what = 3;
					util.handler.sendMessage(msg);
				}							
			});
			util.progressDialog = dlg;
			util.cancelled = false;
			util.progressDialog.setCancelable(true);
			util.progressDialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						util.cancelled = true;
						util.sendMsg(3);
					}
					return false;
				}
			});
			UserApp.showDialog(util.progressDialog);
			
			util.thread = new Thread() {
				public void run() {
					try {									
						HttpClient client = new DefaultHttpClient();	
						HttpGet get = new HttpGet(util.downloadUrl);			
						HttpResponse response = client.execute(get);
						HttpEntity entity = response.getEntity();
						util.totalSize = (int) entity.getContentLength();											
						InputStream is = entity.getContent();
						FileOutputStream fos = null;
						if (is != null) {					
							boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);//判断sd卡是否存在					
							if (sdCardExist) {
								//创建目录
								util.apkFile = new File(UserApp.getAppTempFilePath() + File.separator + util.downloadDirName);
								if(!util.apkFile.exists()) {
									util.apkFile.mkdir();
								}	
								// 创建文件
								util.apkFile = new File(UserApp.getAppTempFilePath() + File.separator + util.downloadDirName, util.apkFileName);
								if (!util.apkFile.exists()) {
									util.apkFile.createNewFile();
								}
								// 写入文件
								fos = new FileOutputStream(util.apkFile);
								util.downloadedSize =0;
								util.sendMsg(0);
								byte[] buffer = new byte[1024];		
								int length = -1;
								while((!util.cancelled) && (length = is.read(buffer)) != -1) {
									fos.write(buffer, 0, length);
									util.downloadedSize += length;
									util.sendMsg(1);
								}
								fos.flush();
								fos.close();
								if (!util.cancelled) {
									util.sendMsg(2);									
									if (util.progressDialog != null && util.progressDialog.isShowing())
										UserApp.hideDialog(util.progressDialog);

									// 安装文件
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									i.setDataAndType(Uri.fromFile(util.apkFile), "application/vnd.android.package-archive");
									UserApp.curApp().startActivity(i);
								}
								is.close();
							} else {						
								util.progressDialog.cancel();
							}																							
						} else {						
							util.progressDialog.cancel();
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						Log.d("DownUtil",e.getMessage());
						util.sendMsg(4);
					}catch(IOException e) {
						e.printStackTrace();
						Log.d("DownUtil",e.getMessage());
						util.sendMsg(4);
					} finally {
						if (util.thread != null && util.thread != Thread.currentThread()) {
							try {
								util.thread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}									
					}
				}
			};
			util.thread.start();
		}
	} 
	/**
	 * Enforces MINVER after the user declines or cancels. It returns quietly when MINVER is
	 * missing or empty, or when the running version is at least MINVER. Otherwise it shows a
	 * dialog that cannot be dismissed, offering only download or finishing the activity. For
	 * example, MINVER "2.0" against a running "1.8" gives 1.8 < 2.0, so the dialog appears, while
	 * a running "2.0" passes.
	 */
	static void checkMinVersionForceUp(final Activity activity, final Map<String, Object> info)
	{
		String minVer = TypeUtil.ObjectToString(info.get("MINVER"));
		if (minVer == null || minVer.length() == 0)
			return;
		double minVerNum = TypeUtil.ObjectToDouble(minVer);
		double ver = TypeUtil.ObjectToDouble(UserApp.getAppSysVer());
		if (ver >= minVerNum)
			return;
		String verInfo = TypeUtil.ObjectToString(info.get("VERSIONSTR"));
		String cfmMsg = UserApp.getResStringFmt("ba_autoupdate_app_version_too_old_tip", "提示：您目前使用的程序版本太旧，无法继续使用。如果现在不更新则程序将自动退出，您可以在下次启动时再进行更新。\n\n当前版本：%s\n要求最低版本：%s\n最新版本：%s\n\n%s", 
				UserApp.getAppSysVer(), minVer, verInfo, TypeUtil.ObjectToString(info.get("DESCRIB")));
		Builder dlg = UserApp.createAlertDlgBuilder(activity);
		dlg.setTitle(UserApp.getResString("ba_autoupdate_check_new_version", "版本检测"));
		dlg.setMessage(cfmMsg);
		dlg.setCancelable(false);
		dlg.setPositiveButton(UserApp.getResString("ba_autoupdate_download_new_version", "下载新版本"),  new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doStartApkDownload(activity, info);
				}
			})
			.setNegativeButton(UserApp.getResString("ba_autoupdate_check_new_version_error_btn_exit_app", "退出程序"),  new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
		UserApp.showDialog(dlg.create());
	}
	/**
	 * Shown only by a visible check (showProgress true) whose response had no UPDATEINFO.
	 */
	private static void promptNoNewVersion(Context context) {
		Builder dlg = UserApp.createAlertDlgBuilder(context);
		dlg.setTitle(UserApp.getResString("ba_autoupdate_check_new_version", "版本检测"));
		dlg.setMessage(UserApp.getResStringFmt("ba_autoupdate_is_already_latest_version", "已经是最新版本(%s)，无需更新！", UserApp.getAppSysVer()));
		dlg.setPositiveButton(UserApp.getResString("ba_btn_ok"),  new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserApp.hideDialog(dialog);
				}
			});
		UserApp.showDialog(dlg.create());
	}
	/**
	 * Used when a mandatory check fails. Retry repeats the check in the same non-cancellable mode,
	 * so the prompt returns until a check succeeds or the user exits.
	 */
	private static void promptMinVersionForceUpError(final Activity activity, String msg)
	{
		Builder dlg = UserApp.createAlertDlgBuilder(activity);
		dlg.setTitle(UserApp.getResString("ba_autoupdate_check_new_version_error_title", "版本检测出错"));
		dlg.setMessage(msg);
		dlg.setCancelable(false);
		dlg.setPositiveButton(UserApp.getResString("ba_autoupdate_check_new_version_error_btn_try_again", "再试一次"),  new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					waitAndCheckAutoUpdateEx(activity, false, true);
				}
			})
			.setNegativeButton(UserApp.getResString("ba_autoupdate_check_new_version_error_btn_exit_app", "退出程序"),  new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
		UserApp.showDialog(dlg.create());
	}
	public static class AutoUpdateUrlParser implements AppUrlParserIntf {

		@Override
		public String getParserName() {
			return "AutoUpdateUrlParser";
		}

		@Override
		public String getDescribe() {
			return "自动登录检查新版本URL";
		}

		@Override
		public String getSampleUrl() {
			return "app://auto_login/";
		}

		@Override
		public String getUrlProtocol() {
			return "app://auto_login/";
		}

		@Override
		public boolean isMyUrl(String url) {
			// Prefixes are matched after trimming surrounding whitespace.
			if (url.trim().startsWith("app://auto_login/"))
				return true;
			if (url.trim().startsWith("app://check_new_version/"))
				return true;
			if (url.trim().startsWith("cmd://check_new_version/"))
				return true;
			return false;
		}
		
		@Override
		public boolean gotoUrl(Context context, String url) {
			if (!isMyUrl(url))
				return false;
			if (url.startsWith("app://auto_login/"))
				AutoUpdateUtil.autoLoginAndCheckNewVersion();
			else if (url.startsWith("app://check_new_version/") || url.startsWith("cmd://check_new_version/"))
				waitAndCheckAutoUpdate((Activity)context);
			// Returning true tells the caller this parser handled the URL.
			return true;
		}
	}
}
