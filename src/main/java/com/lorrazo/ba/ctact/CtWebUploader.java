/*
 * Uploads one or more files plus a parameter map to a server URL and reports the outcome through
 * an OnCtDataEvent callback. Every init variant reduces its input to a file name and a file
 * object, cleans the name, and passes a one-entry file map to initEx, which stores the request
 * state. initEx then either runs the request on the calling thread (dontUseAsyncTask) or, from the
 * main thread only, shows an optional progress dialog and runs it in an AsyncTask. Both paths call
 * doWebFileMapDownload and sort its result into cancel, error (a Throwable) or success, keeping
 * success in uploadResult. Set needStream, dontUseAsyncTask and loadingMessage before any init
 * call, because initEx reads them at once.
 */
package com.lorrazo.ba.ctact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class CtWebUploader {
	/**
	 * A null message skips the progress dialog entirely.
	 */
	public String loadingMessage = UserApp.getResString("ba_ctdata_uploading", "正在上传...");
	public String uploadUrl;
	public Context theCtx;
	protected Map<String,Object> theParams;
	protected Map<String,Object> theFiles;
	protected boolean queryCanceled = false;
	/**
	 * Holds the resolved URL while a request may be running; it is cleared on success or cancel,
	 * so cancelDataLoading only stops a URL that is still set.
	 */
	protected String queryingUrl = null;
	public CtDataLoader.OnCtDataEvent theEvt;
	public boolean needStream = false, dontUseAsyncTask = false;
	public Object uploadResult = null;
	
	public ProgressDialog mProgressDlg = null;
	public void initUri(Context ctx,OnCtDataEvent evt,String uploadUrl,Map<String,Object> params,Uri uri)
	{
		// Only the file name taken from the Uri path becomes the upload key.
		String fileName = uri.getPath();
		fileName = TypeUtil.extractFileName(fileName);
		initObj(ctx, evt, uploadUrl, params, fileName, uri);
	}
	public void initURI(Context ctx,OnCtDataEvent evt,String uploadUrl,Map<String,Object> params,URI uri)
	{
		String fileName = uri.getPath();
		fileName = TypeUtil.extractFileName(fileName);
		initObj(ctx, evt, uploadUrl, params, fileName, uri);
	}
	public void initObj(Context ctx,OnCtDataEvent evt,String uploadUrl,Map<String,Object> params,String fileName,Object fileObj)
	{
		Map<String,Object> files = new HashMap<String,Object>();
		// A generated GUID replaces a null name so the map key is never null.
		if (fileName==null)
			fileName = TypeUtil.genCtGuid();
		// Each ':', '/' and '\' becomes '_', so "a/b:c" becomes "a_b_c".
		if (fileName.contains(":"))
			fileName = fileName.replace(':', '_');
		if (fileName.contains("/"))
			fileName = fileName.replace('/', '_');
		if (fileName.contains("\\"))
			fileName = fileName.replace('\\', '_');
		files.put(fileName, fileObj);
		initEx(ctx, evt, uploadUrl, params, files);
	}
	public void initFile(Context ctx,OnCtDataEvent evt,String uploadUrl,Map<String,Object> params,File file)
	{
		initObj(ctx, evt, uploadUrl, params, file.getName(), file);
	}
	public void init(Context ctx,OnCtDataEvent evt,String uploadUrl,Map<String,Object> params,File file)
	{
		initObj(ctx, evt, uploadUrl, params, file.getName(), file);
	}
	public void init(Context ctx,OnCtDataEvent evt,String uploadUrl,Map<String,Object> params,String filePath)
	{
		init(ctx, evt, uploadUrl, params, new File(filePath));
	}
	public void initEx(Context ctx,OnCtDataEvent evt,String uploadUrl,Map<String,Object> params,Map<String,Object> files) {
		theCtx = ctx;
		theEvt = evt;
		this.uploadUrl = queryingUrl = NetUtil.checkCtUrlSpecVal(uploadUrl,ctx); 
		theParams = params;
		theFiles = files;
		
		// In synchronous mode the network call and all callbacks run on the caller's thread.
		if (dontUseAsyncTask) 
		{
			Object rs = doWebFileMapDownload();
			// Cancellation is tested before the Throwable check, so a request canceled during the
			// call is reported as canceled even if it also returned an error.
			if (UserApp.isTaskCancelMessage(rs) || queryCanceled) {
				if (theEvt!=null) theEvt.onDataCanceled();
				return;
			} else if (rs instanceof Throwable) {
				String msg = ((Throwable)rs).getMessage();
				if (theEvt!=null) theEvt.onDataError(msg);
				return;
			}
			uploadResult = rs;
			queryingUrl = null;
			if (theEvt!=null) theEvt.onDataLoaded(null);
			return;
		}
		
		// AsyncTask must be started from the main thread, so other threads get an exception here.
		if (Looper.myLooper()!=Looper.getMainLooper()) {
			throw new RuntimeException("WebUpload异步任务只能在主线程中调用，如需要在其它线程使用请设置为非异步模式（dontUseAsyncTask=true，所有事件均在同一线程执行）");
		}
		if (loadingMessage!=null) {
			mProgressDlg = UserApp.createProgressDialog(ctx);
			mProgressDlg.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
			mProgressDlg.setMessage(loadingMessage);
			// Not cancelable, so a touch outside cannot close it; the key listener below turns the
			// back key into a real cancel instead.
			mProgressDlg.setCancelable(false);
			OnKeyListener keyListener = new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode==KeyEvent.KEYCODE_BACK) {
						cancelDataLoading();
						// Returning true consumes the back key so the dialog does not handle it
						// too.
						return true;
					}
					return false;
				}};
			mProgressDlg.setOnKeyListener(keyListener);
			DialogInterface.OnDismissListener dismissListener = 
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mProgressDlg = null;
						}};
			mProgressDlg.setOnDismissListener(dismissListener);
			UserApp.showDialog(mProgressDlg);
		}
		new FileUrlUploader().execute();
	}
	/**
	 * Fires onDataCanceled at once; because queryCanceled is also set, a result that arrives later
	 * goes down the cancel path too.
	 */
	public void cancelDataLoading() {
		queryCanceled = true;
		if (queryingUrl!=null)
			NetUtil.stopNetUrl(queryingUrl);
		if (theEvt!=null) theEvt.onDataCanceled();
		queryingUrl = null;
	}
	/**
	 * Sends params and files as one request map under two fixed keys. Exceptions never escape:
	 * they go through errorMsgTranslate, and callers treat a Throwable result as an error.
	 */
	public Object doWebFileMapDownload() {
		try {
			Map<String, Object> ld = new HashMap<String, Object>();
			ld.put("REQUEST.UPLOAD_PARAMS", theParams);
			ld.put("REQUEST.UPLOAD_FILES", theFiles);
			Object rs = NetUtil.getUrlDataEx(uploadUrl, null, ld, UserApp.curApp(), needStream,true);
			// In async mode this callback runs on the background thread, not the UI thread.
			if (theEvt!=null) theEvt.afterFetchData(); 
			return rs;
		} catch (Throwable ex) {
			UserApp.LogD("upload web file error: "+queryingUrl + " errorMsg:"+ex.getMessage());
			return UserApp.curApp().errorMsgTranslate(ex, "NETWORK");
		}
	}

	class FileUrlUploader extends AsyncTask<String, Integer, Object> {
		@Override
		protected Object doInBackground(String... params) {
			return doWebFileMapDownload();
		}
		
		@Override
		protected void onPostExecute(Object rs) {
			// The dialog is hidden before any outcome is reported.
			UserApp.hideDialog(mProgressDlg);
			if (UserApp.isTaskCancelMessage(rs) || queryCanceled) {
				if (theEvt!=null) theEvt.onDataCanceled();
				return;
			} else if (rs instanceof Throwable) {
				String msg = ((Throwable)rs).getMessage();
				if (theEvt!=null)
					theEvt.onDataError(msg);
				else
					UserApp.showToast(theCtx, msg);
				return;
			}
			uploadResult = rs;
			queryingUrl = null;
			if (theEvt!=null) theEvt.onDataLoaded(null);
		}
		
	}
}
