/*
 * Probes a URL with a short bounded request, so a page can choose between loading and showing its
 * retry panel.
 */
package com.galbenex.frame.utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class URLAvailability {
	/**
	 * Milliseconds, applied to both connecting and reading, so each wait is capped at three
	 * seconds.
	 */
	private static final int TIMEOUT = 3000;

	/**
	 * True when a GET of the URL answers 200; any other answer or a failure gives false.
	 */
	public static boolean isConnect(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			int code = con.getResponseCode();
			con.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		}
	}
}
