package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtLruCache;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.EncryptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtWebImageLoader {
            /**
             * When false, ctImgLog drops every message; when true, messages go to UserApp.LogD.
             */
            public static boolean writeDebugLog = false;

            private static void ctImgLog(String logMsg) {
                if (writeDebugLog)
                    UserApp.LogD(logMsg);
            }

            /**
             * loadImageUrlToViewEx creates loaders from this class by reflection through its
             * no-argument constructor, so a subclass assigned here can override doSetImgToView; if
             * newInstance fails, the call throws CtRuntimeException.
             */
            public static Class<?> ctWebImageLoaderClass = CtWebImageLoader.class;    //可替代的loader类

            public static final String TABLE_CT_IMG_CACHE = "ct_image_cache";         //默认的图片缓存Cache表
            /**
             * Persistent table that saveImageOfUrlToCacheEx writes to and fetchImage reads from;
             * downloads fill the memory LRU only while this equals TABLE_CT_IMG_CACHE.
             */
            public String cacheTableName = TABLE_CT_IMG_CACHE;
            /**
             * 3600 * 1000 / 2 = 1,800,000 ms, half an hour; init may replace it from the URL's
             * cacheExpireTm parameter, and a value of zero or less makes a download write to
             * neither cache level.
             */
            public long cacheExpireTm = 3600L * 1000 / 2;                                        //默认的缓存期限
            public String cacheType = "common_image";

            public Context theCtx;
            public View theView;
            public String imgUrl;
            public String loadingMessage = "正在加载...";                               //正在加载的提示消息，为null的时候不显示Dialog，应在启动线程前设定该值
            public ProgressDialog mProgressDlg = null;
            public CtDataLoader.OnCtDataEvent dataEvt = null;
            /**
             * When true, autoCancelImageTasksOfContext cancels this loader, and shouldCancel also
             * stops it once an Activity context is finishing.
             */
            public boolean autoCancelOnActStop = false;

            /**
             * Created lazily by getLruCache; keys come from UserApp.getWebUrlCacheKey, the same
             * keys used for the persistent table.
             */
            protected static CtLruCache<String, Bitmap> ctlruCache = null;

            /**
             * Builds the sentinel stored for URLs whose data was empty or could not be decoded;
             * the code recognises it by being 1x1 with a transparent pixel, so a real 1x1
             * transparent image is treated the same way.
             */
            private static Bitmap createNullBitmap() {
                Bitmap ret = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                ret.setPixel(0, 0, Color.TRANSPARENT);
                return ret;
            }

            public static Bitmap nullBitmap = createNullBitmap();
            /**
             * setImgToViewEx compares against this exact instance, so returning it means "no
             * image": the view keeps its content or gets the loadingImgRes resource.
             */
            public static BitmapDrawable nullDrawable = new BitmapDrawable(nullBitmap);


            public static CtLruCache<String, Bitmap> getLruCache() {
                // The fast path skips locking; the lock on the application object and the second
                // null check make concurrent first callers share one cache.
                if (ctlruCache != null)
                    return ctlruCache;
                synchronized (UserApp.curApp()) {
                    if (ctlruCache != null)
                        return ctlruCache;
                    ActivityManager actMgr = (ActivityManager) UserApp.curApp().getSystemService(Context.ACTIVITY_SERVICE);
                    // getMemoryClass gives the per-app heap limit in megabytes; with 64 the cache
                    // limit is 1024 * 1024 * 64 / 8 = 8,388,608 bytes.
                    int memClass = actMgr.getMemoryClass();
                    // Use 1/8th of the available memory for this memory cache.
                    final int cacheSize = 1024 * 1024 * memClass / 8;

                    ctlruCache = new CtLruCache<String, Bitmap>(cacheSize) {
                        // A 100x100 ARGB_8888 bitmap has 400 row bytes and counts 40,000 toward
                        // the limit; the 1x1 sentinel counts 4.
                        @Override
                        protected int sizeOf(String key, Bitmap bitmap) {
                            // The cache size will be measured in bytes rather than number of items.
                            return bitmap.getRowBytes() * bitmap.getHeight();
                        }
                    };
                    return ctlruCache;
                }
            }

            /**
             * Loads without a progress dialog and without auto-cancel when the activity stops.
             */
            public static void loadImageUrlToView(Context ctx, View theView, String imgUrl) {
                loadImageUrlToViewEx(ctx, theView, imgUrl, false);
            }

            public static void loadImageUrlToViewEx(Context ctx, View theView, String imgUrl, boolean autoCancelOnActStop) {
                // Normalised with the context before any check; setImageDrawable normalises it
                // again without one.
                imgUrl = NetUtil.checkCtUrlSpecVal(imgUrl, ctx);
                // A cached sentinel also returns true here, so an image that came back empty is
                // not fetched again while its cache entry exists.
                if (setImageDrawable(theView, imgUrl)) {
                    if (UserApp.isDebugVersion())
                        ctImgLog("web image cache loaded: " + imgUrl);
                    return;
                }
                if (!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://"))
                    return;
                CtWebImageLoader imgLoader;
                try {
                    imgLoader = (CtWebImageLoader) ctWebImageLoaderClass.newInstance();
                } catch (Exception e) {
                    throw new CtRuntimeException(e);
                }
                // View loads never show a progress dialog, whatever default a subclass sets.
                imgLoader.loadingMessage = null;
                imgLoader.autoCancelOnActStop = autoCancelOnActStop;
                imgLoader.init(ctx, theView, imgUrl);
                return;
            }

            /**
             * Assigned only at the end of init, after all its early returns; cancelDataLoading
             * calls cancel on it.
             */
            protected ImgUrlLoader imgloaderTsk;

            /**
             * Loaders whose task has started and has not yet reached doOnPostExec; guarded by
             * synchronizing on the list itself and scanned by the cancel helpers to find loaders
             * by context.
             */
            public static List<CtWebImageLoader> runningImgLoaders = new ArrayList<CtWebImageLoader>();

            /**
             * Must be called on the main thread, because the task starts with AsyncTask.execute
             * and the method throws otherwise. It returns at once when the view is already tagged
             * as loading this same URL, which keeps one view from running two tasks for one URL.
             */
            public void init(Context theCtx, View theView, String imgUrl) {
                this.theCtx = theCtx;
                this.theView = theView;
                this.imgUrl = imgUrl;
                // cancelDataLoading passes this to NetUtil.stopNetUrl; it is set even when the
                // duplicate check below returns early.
                queryingUrl = imgUrl;

                String cururl = CtActEnvHelper.getTagItemValue(this.theView, "ct_web_img_loading_url");
                if (cururl != null && cururl.equals(imgUrl))
                    return;
                // The loading URL is stored in the view's tag only when the tag is empty or a
                // String; a view carrying another tag object gets no marker, and doOnPostExec then
                // sets the image without the staleness check.
                if (theView != null && (theView.getTag() == null || (theView.getTag() instanceof String)))
                    CtActEnvHelper.setTagItemValue(theView, "ct_web_img_loading_url", imgUrl);

                //set cached / slow-default image
                String cachekey = UserApp.getWebUrlCacheKey(this.imgUrl);
                Bitmap bitmap = getLruCache().get(cachekey);
                if (bitmap != null && (bitmap.getWidth() != 1 || bitmap.getHeight() != 1 || bitmap.getPixel(0, 0) != Color.TRANSPARENT))
                    doSetImgToView(theView, new BitmapDrawable(bitmap), null);
                else {
                    String tmpval = NetUtil.getUrlParamValue(imgUrl, "loadingImgRes");
                    if (tmpval != null && tmpval.length() > 0) {
                        setImageDrawable(theView, "res://drawable/" + tmpval);
                    }
                }
                //缓存过期时间与连接串的cacheExpireTm设定
                String tmpval = NetUtil.getUrlParamValue(imgUrl, "cacheExpireTm");
                if (tmpval != null && tmpval.length() > 0) {
                    cacheExpireTm = UserApp.getCacheExpireTm(tmpval);
                }

                //start loading task
                if (Looper.myLooper() != Looper.getMainLooper())
                    throw new RuntimeException("WebImage异步任务只能在主线程中调用");
                // The dialog cannot be cancelled the ordinary way; the key listener turns BACK
                // into cancelDataLoading and consumes the key, and the dismiss listener clears the
                // field so it never points at a dismissed dialog.
                if (loadingMessage != null) {
                    mProgressDlg = UserApp.createProgressDialog(theCtx);
                    mProgressDlg.setMessage(loadingMessage);
                    mProgressDlg.setCancelable(false);
                    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK ) {
                                cancelDataLoading();
                                return true;
                            }
                            return false;
                        }
                    };
                    mProgressDlg.setOnKeyListener(keyListener);
                    DialogInterface.OnDismissListener dismissLsn = new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mProgressDlg = null;
                        }
                    };
                    mProgressDlg.setOnDismissListener(dismissLsn);
                    UserApp.showDialog(mProgressDlg);
                }
                // The loader joins the list before execute, so a cancel helper that runs right
                // after init can find it.
                imgloaderTsk = new ImgUrlLoader();
                imgloaderTsk.ctwImgLoader = this;
                synchronized (runningImgLoaders) {
                    runningImgLoaders.add(this);
                }
                imgloaderTsk.execute();
            }

            /**
             * Walks backwards so remove(i) never shifts an element not yet visited; it removes and
             * cancels only loaders of this exact context instance that set autoCancelOnActStop.
             */
            public static void autoCancelImageTasksOfContext(Context ctxForCancel) {
                synchronized (runningImgLoaders) {
                    for (int i = runningImgLoaders.size() - 1; i >= 0; i--) {
                        CtWebImageLoader ldr = runningImgLoaders.get(i);
                        if (ldr.theCtx == ctxForCancel && ldr.autoCancelOnActStop) {
                            runningImgLoaders.remove(i);
                            ldr.canceledByActivity = true;
                            ctImgLog("load web image: auto canceling by act - " + ldr.queryingUrl);
                            ldr.cancelDataLoading();
                        }
                    }
                }
            }

            /**
             * Same walk as autoCancelImageTasksOfContext, but it cancels every loader of the
             * context whatever its autoCancelOnActStop.
             */
            public static void cancelImageTasksOfContext(Context ctxForCancel) {
                synchronized (runningImgLoaders) {
                    for (int i = runningImgLoaders.size() - 1; i >= 0; i--) {
                        CtWebImageLoader ldr = runningImgLoaders.get(i);
                        if (ldr.theCtx == ctxForCancel) {
                            runningImgLoaders.remove(i);
                            ldr.canceledByActivity = true;
                            ctImgLog( "load web image: canceling by act - " + ldr.queryingUrl);
                            ldr.cancelDataLoading();
                        }
                    }
                }
            }

            /**
             * Sets queryCanceled first so the background loop and doOnPostExec see the cancel. It
             * then asks NetUtil to stop the request by URL and cancels the task with interruption,
             * which also ends a pending 200 ms sleep; AsyncTask then calls onCancelled instead of
             * onPostExecute.
             */
            public void cancelDataLoading() {
                queryCanceled = true;
                if (queryingUrl != null) NetUtil.stopNetUrl(queryingUrl);
                queryingUrl = null;
                imgloaderTsk.cancel(true);
            }

            protected boolean queryCanceled = false;
            protected boolean canceledByActivity = false;
            protected String queryingUrl = null;
            public Map<String, Object> headerInfo = null;
            /**
             * Maps each URL being downloaded to its start time in milliseconds, stored as a
             * decimal string. Shared by all loaders and guarded by synchronizing on the map, it
             * lets a task wait for another task's download instead of fetching the same URL twice.
             */
            public static Map<String, String> loadingCtWebImgUrlInfo = new HashMap<String, String>();

            /**
             * Polled on the background thread between steps; an exception from the activity check
             * is printed and counts as no cancel.
             */
            private boolean shouldCancel() {
                if (queryCanceled)
                    return true;
                try {
                    if (canceledByActivity) {
                        ctImgLog( "load web image: canceled by act - " + imgUrl);
                        return true;
                    }
                    if (autoCancelOnActStop) {
                        if (theCtx instanceof Activity) {
                            if (((Activity)theCtx).isFinishing()) {
                                ctImgLog( "load web image: canceled by act stop - " + imgUrl);
                                return true;
                            }
                        }
                    }
                } catch (Throwable tx) {
                    tx.printStackTrace();
                }
                return false;
            }

            /**
             * Runs fetchImage off the main thread and routes both normal completion and
             * cancellation to doOnPostExec on the main thread.
             */
            class ImgUrlLoader extends AsyncTask<String, Integer, Object> {
                /**
                 * init sets this to the same loader that outerLoader captures.
                 */
                public CtWebImageLoader ctwImgLoader;
                CtWebImageLoader outerLoader = CtWebImageLoader.this;
                /**
                 * After cancel(), AsyncTask calls this instead of onPostExecute, so the cancel is
                 * handed to doOnPostExec here, which also takes the loader off runningImgLoaders.
                 */
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    outerLoader.doOnPostExec(new CtRuntimeCancelException());
                }

                @Override
                protected void onPostExecute(Object result) {
                    outerLoader.doOnPostExec(result);
                }

                @Override
                protected Object doInBackground(String... params) {
                    return fetchImage();
                }

                /**
                 * Never throws. It returns a Drawable (nullDrawable for an empty or undecodable
                 * image), null on an md5 mismatch or a non-http URL, a CtRuntimeCancelException
                 * when shouldCancel fires, or any other Throwable caught on the way.
                 */
                private Object fetchImage() {
                    Drawable drawable = null;
                    try {
                        if (shouldCancel())
                            return new CtRuntimeCancelException();
                        // Start of this task's wait, measured against the 30 s waiting limit.
                        long ts = System.currentTimeMillis();
                        for(;;) {
                            boolean canLoad = false;
                            synchronized (loadingCtWebImgUrlInfo) {
                                if (loadingCtWebImgUrlInfo.containsKey(outerLoader.imgUrl)) {
                                    long start = System.currentTimeMillis();
                                    // Takes over when the other download has run for more than 30
                                    // s or this task has waited more than 30 s. Example: an entry
                                    // stamped 10,000 checked at 41,000 gives 31,000 > 30,000, so
                                    // the entry is dropped and this task loads; otherwise the task
                                    // sleeps 200 ms and retries, about 150 polls at most.
                                    if (start - TypeUtil.ObjectToLong(loadingCtWebImgUrlInfo.get(outerLoader.imgUrl)) > 30 * 1000 || (start - ts) > 30*1000) {
                                        loadingCtWebImgUrlInfo.remove(outerLoader.imgUrl);
                                        canLoad = true;
                                    }
                                } else canLoad = true;
                            }
                            if (canLoad) {
                                if (shouldCancel())
                                    return new CtRuntimeCancelException();
                                //其它线程可能已加载此图像，避免加重服务器负担，先尝试从缓存取得
                                drawable = loadImageOfUrlFromCache(outerLoader.imgUrl, cacheTableName);
                                if (drawable != null) {
                                    ctImgLog("load web image: skipped because already loadded by other thread - " + outerLoader.imgUrl);
                                    return drawable;
                                }
                                if (shouldCancel())
                                    return new CtRuntimeCancelException();
                                // This task's own timestamp marks its ownership of the map entry.
                                long inProgTs = System.currentTimeMillis();
                                synchronized (loadingCtWebImgUrlInfo) {
                                    loadingCtWebImgUrlInfo.put(outerLoader.imgUrl, Long.toString(inProgTs));
                                }
                                try {
                                    if (shouldCancel())
                                        return new CtRuntimeCancelException();
                                    drawable = ctwImgLoader.saveImageOfUrlToCacheEx(outerLoader.imgUrl, true);
                                    if (outerLoader.dataEvt != null) 
                                    	outerLoader.dataEvt.afterFetchData();
                                } finally {
                                    // Removes the entry only if it still holds this task's
                                    // timestamp; when a waiter took over after 30 s and stamped
                                    // its own time, that newer entry is left for its owner.
                                    synchronized (loadingCtWebImgUrlInfo) {
                                        long ts2 = TypeUtil.ObjectToLong(loadingCtWebImgUrlInfo.get(outerLoader.imgUrl));
                                        if (ts2 == inProgTs)
                                            loadingCtWebImgUrlInfo.remove(outerLoader.imgUrl);
                                    }
                                }
                                return drawable;
                            }
                            // Downloading is not yet allowed, so the task sleeps 200 ms and polls
                            // again; an interrupt from cancel(true) ends the sleep early.
                            try {
                                Thread.sleep(200);
                            } catch (Exception ignored) {}
                            if (shouldCancel())
                                return new CtRuntimeCancelException();
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        return throwable;
                    }
                }
            }

            /**
             * Runs on the main thread for both completion and cancellation, so on every path the
             * dialog is hidden and the loader leaves runningImgLoaders. After that a cancel takes
             * precedence over an error, and an error over success.
             */
            public void doOnPostExec(Object result) {
                UserApp.hideDialog(mProgressDlg);
                synchronized (runningImgLoaders) {
                    runningImgLoaders.remove(this);
                }
                // A load that ends without an image frees the view for the next load of this URL.
                if ((queryCanceled || !(result instanceof Drawable)) && theView != null && imgUrl.equals(CtActEnvHelper.getTagItemValue(theView, "ct_web_img_loading_url")))
                    CtActEnvHelper.setTagItemValue(theView, "ct_web_img_loading_url", null);
                if (UserApp.isTaskCancelMessage(result) || queryCanceled) {
                    if (dataEvt != null)
                        dataEvt.onDataCanceled();
                    return;
                }
                // The Throwable's message, which may be null, goes to onDataError, and no image is
                // set.
                if (result instanceof Throwable) {
                    Throwable e = (Throwable) result;
                    String errMsg = e.getMessage();
                    if (dataEvt != null)
                        dataEvt.onDataError(errMsg);
                    return;
                }
                // A null result, as from an md5 mismatch, also reaches this point; it sets nothing
                // but still triggers onDataLoaded.
                queryingUrl = null;
                if (theView != null && (result instanceof Drawable)) {
                    // Drops the result when the view has since been tagged with another URL, as
                    // with a recycled list row now showing a different item; no listener is
                    // notified in that case.
                    if (theView.getTag() == null || (theView.getTag() instanceof String)) {
                        String cururl = CtActEnvHelper.getTagItemValue(this.theView, "ct_web_img_loading_url");
                        if (!imgUrl.equals(cururl))
                            return;
                        CtActEnvHelper.setTagItemValue(theView, "ct_web_img_loading_url", null);
                    }
                    doSetImgToView(theView, (Drawable) result, imgUrl);
                }
                if (dataEvt != null)
                    dataEvt.onDataLoaded(null);
            }

            /**
             * Hook for subclasses chosen through ctWebImageLoaderClass; init also calls it to show
             * the LRU bitmap before the download.
             */
            protected void doSetImgToView(View view, Drawable bd, String imgUrl) {
                setImgToViewEx(view, bd, imgUrl);
            }

            /**
             * Uses a fresh default loader, so lookups always read TABLE_CT_IMG_CACHE.
             */
            public static Map<String, Object> loadImgsFromCache(Object data) {
                CtWebImageLoader theLoader = new CtWebImageLoader();
                return theLoader.doLoadImgsFromCache(data);
            }

            /**
             * Returns an empty map when the cache table is not initialised; otherwise it maps each
             * found image URL to the raw cached object, without decoding and without network
             * access.
             */
            public Map<String, Object> doLoadImgsFromCache(Object data) {
                Map<String, Object> ret = new HashMap<String, Object>();
                if (!UserApp.curApp().isCacheTableInited(cacheTableName)) return ret;
                if (data instanceof List) {
                    List<Map<String, Object>> dataList = TypeUtil.CastToList_SO(data);
                    for (Map<String, Object> dataRec: dataList) {
                        collectCachedImgs(dataRec, ret);
                    }
                }
                if (data instanceof Map) {
                    collectCachedImgs(TypeUtil.CastToMap_SO(data), ret);
                }
                return ret;
            }

            /**
             * Recurses through nested maps and lists and looks up only non-empty String values
             * whose key starts with IMGURL. Example:
             * {"IMGURL":"a.png","items":[{"IMGURL_S":"b.png"}]} looks up both a.png and b.png, and
             * the same URL found twice gives one entry.
             */
            private void collectCachedImgs(Map<String, Object> dataRec, Map<String, Object> retImgs) {
                if (dataRec == null) return;
                for (String fld: dataRec.keySet()) {
                    Object val = dataRec.get(fld);
                    if (val instanceof String) {
                        if (fld.startsWith("IMGURL")) {
                            String imgUrl = TypeUtil.ObjectToString(val);
                            if (imgUrl != null && imgUrl.length() > 0) {
                                Object img = UserApp.curApp().getFromCache(cacheTableName, UserApp.getWebUrlCacheKey(imgUrl));
                                if (img != null) {
                                    retImgs.put(imgUrl, img);
                                }
                            }
                        }
                    }
                    if (val instanceof Map) {
                        collectCachedImgs(TypeUtil.CastToMap_SO(val), retImgs);
                    }
                    if (val instanceof List) {
                        List<Map<String, Object>> dataList = TypeUtil.CastToList_SO(val);
                        for (Map<String, Object> dataRec2: dataList) {
                            collectCachedImgs(dataRec2, retImgs);
                        }
                    }
                }
            }

            /**
             * Downloads on the calling thread, one URL after another, into the persistent table
             * only, because saveImageOfUrlToCache requests no bitmap; a download that returns no
             * stream throws and ends the walk.
             */
            public void downloadImgsToCache(Object data) {
                if (data instanceof List) {
                    List<Map<String, Object>> dataList = TypeUtil.CastToList_SO(data);
                    for (Map<String, Object> dataRec: dataList) {
                        downloadImgsOfMap(dataRec);
                    }
                }
                if (data instanceof Map) {
                    downloadImgsOfMap(TypeUtil.CastToMap_SO(data));
                }
            }

            private void downloadImgsOfMap(Map<String, Object> dataRec) {
                if (dataRec == null) return;
                for (String fld: dataRec.keySet()) {
                    Object val = dataRec.get(fld);
                    if (val instanceof String) {
                        if (fld.startsWith("IMGURL")) {
                            String imgUrl = TypeUtil.ObjectToString(val);
                            if (imgUrl != null && imgUrl.length() > 0) {
                                saveImageOfUrlToCache(imgUrl);
                            }
                        }
                    }
                    if (val instanceof Map) {
                        downloadImgsOfMap(TypeUtil.CastToMap_SO(val));
                    }
                    if (val instanceof List) {
                        // Unlike collectCachedImgs, this loop checks that each list element is a
                        // Map before recursing, so other element types are skipped.
                        List<Map<String, Object>> dataList = (List<Map<String, Object>>)val;
                        for (Object dataRec2: dataList) {
                            if (dataRec2 instanceof Map)
                                downloadImgsOfMap((Map)dataRec2);
                        }
                    }

                }
            }

            public void saveImageOfUrlToCache(String imgUrl) {
                saveImageOfUrlToCacheEx(imgUrl, false);
            }

            /**
             * Downloads the URL into the persistent cache table. With getFinalBitmap set it also
             * decodes the image, fills the memory cache and returns the Drawable. Otherwise it
             * returns null after caching. Returns null without caching when the URL is not http(s)
             * or the md5 check fails. Throws when no stream is returned or it cannot be read.
             */
            public Drawable saveImageOfUrlToCacheEx(String imgUrl, boolean getFinalBitmap) {
                if (imgUrl == null) return null;
                imgUrl = NetUtil.checkCtUrlSpecVal(imgUrl, null);
                if (!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://")) return null;
                InputStream is;
                ctImgLog("loading web image: " + imgUrl);
                is = (InputStream) NetUtil.getUrlDataEx(imgUrl, null, headerInfo, UserApp.curApp(), true);
                if (is == null) {
                    throw new CtRuntimeException(UserApp.getResString("ba_ctdata_image_download_failed", "下载图像内容失败"));
                }
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Copies the stream in 8 KB chunks into memory, so the whole image is held as one
                // byte array before any check.
                byte[] data = new byte[8192];
                int len;
                while (true) try {
                    if ((len = is.read(data)) == -1) break;
                    os.write(data, 0, len);
                } catch (IOException e) { throw new CtRuntimeException(e); }

                data = os.toByteArray();
                try {
                    os.close();
                    is.close();
                } catch (IOException e) { e.printStackTrace(); }
                // The optional md5 URL parameter is compared case-insensitively with the digest of
                // the downloaded bytes; on a mismatch neither cache level is written.
                String md5 = NetUtil.getUrlParamValue(imgUrl, "md5");
                if (md5 != null && md5.length() > 0) {
                    md5 = md5.toLowerCase();
                    String cmd5 = EncryptUtil.getMd5(data);
                    if (cmd5 == null) cmd5 = "";
                    cmd5 = cmd5.toLowerCase();
                    if (!md5.equals(cmd5)) {
                        ctImgLog("load web image failed: md5 mismatch - " + cmd5);
                        return null;
                    }
                    ctImgLog("load web image md5 check ok - " + cmd5);
                }
                String cachekey = UserApp.getWebUrlCacheKey(imgUrl);
                // With the default table both levels receive the entry, and the LRU copy stays
                // usable only while this table entry exists, as loadImageOfUrlFromCache checks.
                if (cacheExpireTm > 0)
                    UserApp.curApp().putToCache(cacheTableName, cacheType, cachekey, data, cacheExpireTm);
                ctImgLog("loaded web image: size=" + data.length);
                if (!getFinalBitmap) return null;
                Drawable bitmapDrawable = null;
                // Empty bytes are still stored persistently and become the sentinel here, so later
                // lookups report "no image" without downloading again.
                if (data.length == 0) {
                    if (cacheExpireTm > 0 && TABLE_CT_IMG_CACHE.equals(cacheTableName))
                        getLruCache().put(cachekey, nullBitmap);
                    bitmapDrawable = nullDrawable;
                } else {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeStream(bais);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (bitmap != null) {
                        // With DENSITY_NONE the bitmap is drawn at its pixel size
                        // without density scaling.
                        bitmap.setDensity(Bitmap.DENSITY_NONE);
                        if (cacheExpireTm > 0 && TABLE_CT_IMG_CACHE.equals(cacheTableName))
                            getLruCache().put(cachekey, bitmap);
                        bitmapDrawable = new BitmapDrawable(bitmap);
                    }
                    else {
                        // Undecodable data is handled like empty data: the sentinel goes into
                        // memory and nullDrawable is returned.
                        if (cacheExpireTm > 0 && TABLE_CT_IMG_CACHE.equals(cacheTableName))
                            getLruCache().put(cachekey, nullBitmap);
                        bitmapDrawable = nullDrawable;
                    }
                }
                return bitmapDrawable;
            }

            public static void removeImageCache(String imgUrl) {
                if (imgUrl == null) return;
                imgUrl = NetUtil.checkCtUrlSpecVal(imgUrl, null);
                String cachekey = UserApp.getWebUrlCacheKey(imgUrl);
                removeImageCacheByKey(cachekey);
            }

            /**
             * Removes the row through the cache URL interface, with the key URL-encoded as the id,
             * then drops the decoded bitmap, so the next view load downloads again. It always
             * targets the default table, whatever table a loader used.
             */
            public static void removeImageCacheByKey(String cacheKey) {
                String url = "sqldb://" + CtWebImageLoader.TABLE_CT_IMG_CACHE + "/remove?id=" + NetUtil.urlEncode(cacheKey);
                UserApp.curApp().executeCacheUrl(url, null);
                getLruCache().remove(cacheKey);
                ctImgLog("remove web image cache: " + cacheKey);
            }

            /**
             * Works synchronously on the calling thread. It returns true when a resource or cached
             * image, the sentinel included, was applied, and false for unknown resources, cache
             * misses and other schemes.
             */
            public static boolean setImageDrawable(View view, String imgUrl) {
                if (view == null || imgUrl == null) return false;
                imgUrl = NetUtil.checkCtUrlSpecVal(imgUrl, null);
                if (imgUrl.startsWith("res://")) {
                    int resid = AppUrlManager.getAndroidResourceIdOfURL(imgUrl);
                    if (resid > 0) {
                        // An ImageView without a background gets the resource as its image; a view
                        // with a background, or one that is not an ImageView, gets it as its
                        // background.
                        if (view.getBackground() == null && (view instanceof ImageView))
                            ((ImageView)view).setImageResource(resid);
                        else view.setBackgroundResource(resid);
                        return true;
                    }
                }
                else if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {
                    Drawable dd = loadImageOfUrlFromCache(imgUrl, TABLE_CT_IMG_CACHE);
                    if (dd != null) {
                        setImgToViewEx(view, dd, imgUrl);
                        return true;
                    }
                }
                return false;
            }

            public static void setImgToView(View wv, Drawable bd) {
                setImgToViewEx(wv, bd, null);
            }

            public static void setImgToViewEx(View wv, Drawable bd, String imgUrl) {
            	if (wv == null) return;
                if (bd == nullDrawable) {
                    if (imgUrl != null) {
                        String tmpval = NetUtil.getUrlParamValue(imgUrl, "loadingImgRes");
                        if (tmpval != null && tmpval.length() > 0) {
                            setImageDrawable(wv, "res://drawable/" + tmpval);
                        }
                    }
                    return;
                }
                if (wv instanceof ImageView)
                    ((ImageView)wv).setImageDrawable(bd);
                else wv.setBackgroundDrawable(bd);
            }

            public static Drawable loadImageOfUrlFromCache(String imgUrl, String tableName) {
                Drawable ret = null;
                try {
                    if (tableName == null) tableName = CtWebImageLoader.TABLE_CT_IMG_CACHE;
                    String cururl = NetUtil.checkCtUrlSpecVal(imgUrl, null);
                    if (cururl.startsWith("res://")) {
                        int resid = AppUrlManager.getAndroidResourceIdOfURL(cururl);
                        if (resid > 0) {
                            return UserApp.curApp().getResources().getDrawable(resid);
                        }
                    }
                    String cachekey = UserApp.getWebUrlCacheKey(cururl);

                    if (TABLE_CT_IMG_CACHE.equals(tableName)) {
                        Bitmap cacheBmp = getLruCache().get(cachekey);
                        // The LRU bitmap is used only while the persistent row exists, so once the
                        // row expires or is removed the memory copy is ignored.
                        if (cacheBmp != null && UserApp.curApp().isCacheExists(tableName, cachekey)) {
                            if (cacheBmp.getWidth() == 1 && cacheBmp.getHeight() == 1
                                    && cacheBmp.getPixel(0, 0) == Color.TRANSPARENT)
                                return nullDrawable;
                            else return new BitmapDrawable(cacheBmp);
                        }
                    }

                    // Entries are read as byte arrays, as saveImageOfUrlToCacheEx writes them;
                    // decoded results go into the LRU even when tableName is not the default
                    // table.
                    Object cObj = UserApp.curApp().getFromCache(tableName, cachekey);
                    if (cObj != null) {
                        byte[] data = (byte[]) cObj;
                        if (data.length == 0) {
                            // Empty data becomes the sentinel in memory and nullDrawable for the
                            // caller.
                            getLruCache().put(cachekey, nullBitmap);
                            ret = nullDrawable;
                        } else {
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            Bitmap bitmap = null;
                            try {
                                bitmap = BitmapFactory.decodeStream(bais);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (bitmap != null) {
                                bitmap.setDensity(Bitmap.DENSITY_NONE);
                                getLruCache().put(cachekey, bitmap);
                                ret = new BitmapDrawable(bitmap);
                            }
                            else {
                                getLruCache().put(cachekey, nullBitmap);
                                ret = nullDrawable;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return ret;
            }


        }
