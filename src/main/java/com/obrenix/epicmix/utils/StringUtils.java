/*
 * A static helper that reads a raw resource fully into memory and decodes it as text.
 */
package com.obrenix.epicmix.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {
	/**
	 * Reads a whole raw resource as UTF-8 text. Returns null when it is missing or cannot be read.
	 * Safe to call off the UI thread.
	 */
	public static String readRawResourceAsString(Context ctx, int rawResId) {
		try {
			InputStream in = ctx.getResources().openRawResource(rawResId);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KB chunks until read returns -1, and writes only the bytes actually
				// read. The finally closes the stream on success and on failure alike.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Resources.NotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}
