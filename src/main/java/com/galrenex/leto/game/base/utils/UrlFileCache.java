/*
 * Downloads URLs into files under the app's storage directory and serves them again until they
 * expire. Each URL maps to a data file named by its MD5 hex, plus a "_meta" JSON file holding url,
 * expire, content-length and complete-time. fetch answers from isCached or starts a daemon
 * DownloadThread. That thread resumes partial files with an HTTP Range request, restarts from zero
 * when the range is ignored or the size changed, and reports through DownloadCallback via
 * MainHandler. One shared instance holds the directory and the map of URLs being downloaded.
 */
package com.galrenex.leto.game.base.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlFileCache {
	private Context appContext;
	private static UrlFileCache instance;
	private File cacheDir;

	/**
	 * The application context is kept instead of the caller's context; the first caller fixes the
	 * cache directory.
	 */
	private UrlFileCache(Context context) {
		this.appContext = context.getApplicationContext();
		File letoDir = StorageUtil.getLetoDir(context);
		cacheDir = new File(letoDir, "url_file_cache");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		cleanExpiredCache();
	}

	public static UrlFileCache getInstance(Context context) {
		if (instance == null) {
			instance = new UrlFileCache(context);
		}
		return instance;
	}

	private void cleanExpiredCache() {
		try {
			File[] caches = cacheDir.listFiles();
			for(File metaFile : caches) {
				String filename = metaFile.getName();
				if(!filename.endsWith("_meta")) {
					continue;
				}
				try {
					String metaString = GameUtil.loadStringFromFile(appContext, metaFile);
					if(TextUtils.isEmpty(metaString)) {
						continue;
					}
					JSONObject meta = new JSONObject(metaString);
					long completeTime = meta.optLong("complete-time", 0);
					long expireTime = meta.optLong("expire", 0);
					// Only finished downloads (complete-time set) are pruned, so partial files
					// survive to be resumed. Stripping the 5-character "_meta" suffix gives the
					// data file name.
					if(completeTime > 0 && (System.currentTimeMillis() - completeTime) >= expireTime) {
						deleteCache(filename.substring(0, filename.length() - 5));
					}
				} catch (Throwable e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes both the data file and the meta file for one MD5 name; any failure is ignored.
	 */
	private void deleteCache(String md5cacheName) {
		try {
			File file = new File(cacheDir, md5cacheName);
			if(file.exists()) {
				file.delete();
			}
			File metaFile = new File(cacheDir, md5cacheName + "_meta");
			if(metaFile.exists()) {
				metaFile.delete();
			}
		} catch (Exception e) {
		}
	}

	private void saveMeta(JSONObject meta, File metaFile) {
		try {
			FileUtil.write(metaFile, meta.toString(), "utf-8");
		} catch (Exception e) {
		}

	}
	
	private HttpURLConnection openConnection(String address) throws IOException {
		URL url = new URL(address);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 设置通用的请求属性
		conn.setRequestProperty("Connection", "Keep-Alive");
		return conn;
	}

	/**
	 * Returns true only when the data file exists, its meta is non-empty, the file is at least
	 * content-length bytes long, and complete-time plus expire is still in the future. An expired
	 * entry is deleted here, and any parse or I/O error reads as not cached.
	 */
	public boolean isCached(String address) {
		try {
			String md5key = MD5.md5(address);
			File file = new File(cacheDir, md5key);
			if(!file.exists()) {
				//not exists
				return false;
			}
			File metaFile = new File(cacheDir, md5key + "_meta");
			String metaString = GameUtil.loadStringFromFile(appContext, metaFile);
			if(TextUtils.isEmpty(metaString)) {
				//partially cached
				return false;
			}
			JSONObject meta = new JSONObject(metaString);
			long contentLength = meta.optLong("content-length", 0);
			if(file.length() < contentLength) {
				//partially cached
				return false;
			}
			// A missing complete-time reads as 0, so such an entry counts as expired and is
			// deleted.
			long completeTime = meta.optLong("complete-time", 0);
			long expireTime = meta.optLong("expire", 0);
			if((System.currentTimeMillis() - completeTime) < expireTime) {
				//not expired
				return true;
			} else {
				//expired, delete it.
				deleteCache(md5key);
				return false;
			}
		} catch (Throwable e) {
			return false;
		}
	}

	public File getCacheFile(String address) {
		String md5key = MD5.md5(address);
		return new File(cacheDir, md5key);
	}

	private long fetchContentLength(String address) throws IOException {
		URL url = new URL(address);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// getContentLength gives -1 when the server sends no length; that value is then stored and
		// treated as unknown.
		long length = conn.getContentLength();
		conn.disconnect();
		return length;
	}

	private class DownloadThread extends Thread {
		private String url;
		private JSONObject meta;
		private long downloadedBytes;
		private File cacheFile;
		private File metaFile;
		private DownloadCallback listener;

		/**
		 * Runs on the caller's thread: it loads any existing meta, records url and the new expire,
		 * and takes the current file length as the resume offset.
		 */
		public DownloadThread(String url, long expireTime, DownloadCallback listener) {
			super();
			this.url = url;
			this.listener = listener;
			downloadedBytes = 0;
			String md5cacheName = MD5.md5(url);
			cacheFile = new File(cacheDir, md5cacheName);
			metaFile = new File(cacheDir, md5cacheName + "_meta");
			String metaString = GameUtil.loadStringFromFile(appContext, metaFile);
			if(TextUtils.isEmpty(metaString)) {
				meta = new JSONObject();
			} else {
				try {
					meta = new JSONObject(metaString);
				} catch (JSONException e) {
					meta = new JSONObject();
				}
			}
			//save basic params
			try {
				meta.put("url", url);
				meta.put("expire", expireTime);
				saveMeta(meta, metaFile);
			} catch (Throwable e) {
			}
			//statistic downloaded
			try {
				if(cacheFile.exists()) {
					downloadedBytes = cacheFile.length();
				}
			} catch (Throwable e) {
			}
		}

		private void notifyError(final String err) {
			MainHandler.runOnUIThread(new Runnable() {
				public void run() {
					if(listener != null)
						listener.onError(url, err);
				}
			});
		}

		private void notifyComplete() {
			MainHandler.runOnUIThread(new Runnable() {
				public void run() {
					if(listener != null)
						listener.onComplete(url, getCacheFile(url));
				}
			});
		}

		private void notifyProgress(final int progress) {
			MainHandler.runOnUIThread(new Runnable() {
				public void run() {
					if(listener != null)
						listener.onProgress(url, progress);
				}
			});
		}

		private void notifyStart() {
			MainHandler.runOnUIThread(new Runnable() {
				public void run() {
					if(listener != null)
						listener.onStart(url);
				}
			});
		}

		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile cacheRAF = null;
			InputStream is = null;
			try {
				conn = openConnection(url);
				// The stored length is reused on resume; a separate request for it is made only
				// when it is missing or non-positive.
				long totalBytes = meta.optLong("content-length", 0);
				if(totalBytes <= 0) {
					//query content-length
					totalBytes = fetchContentLength(url);
					meta.put("content-length", totalBytes);
					saveMeta(meta, metaFile);
				}
				if(downloadedBytes > 0) {
					//Range support
					conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-" + (totalBytes > 0 ? totalBytes - 1 : ""));
				}
				conn.connect();
				cacheRAF = new RandomAccessFile(cacheFile, "rw");
				cacheRAF.seek(downloadedBytes);
				if(conn.getResponseCode() == 416) {
					//the resource is now shorter than the data already downloaded: download it whole
					conn.disconnect();
					// The fresh connection sends no Range header, so its reply is not 206 and the
					// check below truncates the file.
					conn = openConnection(url);
				}
				is = conn.getInputStream();
				byte[] buffer = new byte[1024 * 2];
				int readedCount = 0;
				int readedPrecent = 0;
				notifyStart();
				// With bytes already held, a resume is kept only on a 206 reply whose
				// Content-Length equals the bytes still missing. For example, a total of 5000 with
				// 1000 held expects 4000.
				boolean isSupportRange = downloadedBytes == 0 || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
				long contentLength = totalBytes - downloadedBytes;
				String contentLengthString = conn.getHeaderField("Content-Length");
				if(!TextUtils.isEmpty(contentLengthString)) {
					try {
						long providedContentLength = Long.parseLong(contentLengthString);
						if(contentLength != providedContentLength) {
							isSupportRange = false;
						}
					} catch (NumberFormatException e) {
					}
				}
				if(!isSupportRange) {
					//the range is ignored or the Content-Length from response header is changed, data already downloaded is invalid
					if(conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
						//the resource changed size: download it whole
						is.close();
						conn.disconnect();
						conn = openConnection(url);
						is = conn.getInputStream();
					}
					totalBytes = conn.getContentLength();
					meta.put("content-length", totalBytes);
					saveMeta(meta, metaFile);
					cacheRAF.setLength(0);
					cacheRAF.seek(0);
					downloadedBytes = 0;
				}
				// Progress starts from the share already held (1000 of 5000 gives 20), and a
				// callback fires only when the whole percent rises. With an unknown total it stays
				// at 0.
				readedPrecent = totalBytes > 0 ? (int) ((downloadedBytes * 100) / totalBytes) : 0;
				while ((readedCount = is.read(buffer, 0, buffer.length)) != -1) {
					cacheRAF.write(buffer, 0, readedCount);
					downloadedBytes += readedCount;
					int percent = totalBytes > 0 ? (int) ((downloadedBytes * 100) / totalBytes) : 0;
					if (percent > readedPrecent) {
						readedPrecent = percent;
						notifyProgress(readedPrecent);
					}
				}
				// mark download complete
				meta.put("complete-time", System.currentTimeMillis());
				saveMeta(meta, metaFile);
				notifyComplete();
			} catch (Throwable e) {
				// Any failure becomes one onError call with the exception's message; the partial
				// file and its meta stay on disk for a later resume.
				notifyError(e.getLocalizedMessage());
			} finally {
				// Clearing the URL lets a later fetch start a new download, whether this one
				// succeeded or failed.
				downloading.remove(this.url);
				if (conn != null) {
					conn.disconnect();
				}
				if (cacheRAF != null) {
					try {
						cacheRAF.close();
					} catch (IOException e) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

	/**
	 * Holds URLs that have a download thread in flight. It is a Hashtable because download threads
	 * remove entries while fetch adds them.
	 */
	private Map<String, Boolean> downloading = new Hashtable<String, Boolean>();

	public void get(String url, DownloadCallback listener) {
		// The default lifetime is 1000*60*60*24*3 = 259,200,000 ms, which is three days.
		fetch(url, 1000 * 60 * 60 * 24 * 3, listener);
	}

	public void fetch(final String url, final long expire, final DownloadCallback listener) {
		try {
			// A valid cache hit still reports onComplete asynchronously through MainHandler.
			if (isCached(url)) {
				MainHandler.runOnUIThread(new Runnable() {
					public void run() {
						if (listener != null)
							listener.onComplete(url, getCacheFile(url));
					}
				});
				return;
			}
			// If the URL is already downloading, no thread starts and this listener receives no
			// callbacks.
			if(!downloading.containsKey(url)) {
				downloading.put(url, true);
				DownloadThread task = new DownloadThread(url, expire, listener);
				task.setDaemon(true);
				task.start();
			}
		} catch (Throwable e) {
			final String err = e.getLocalizedMessage();
			MainHandler.runOnUIThread(new Runnable() {
				public void run() {
					if(listener != null)
						listener.onError(url, err);
				}
			});
		}
	}

}
