/*
 * Receives a download's start, its percent progress, the finished local file or an error message,
 * each tagged with its URL.
 */
package com.galrenex.leto.game.base.utils;

import java.io.File;

public interface DownloadCallback {

	public void onStart(String url);

	public void onProgress(String url, int percent);

	public void onComplete(String url, File localFile);

	public void onError(String url, String err);

}
