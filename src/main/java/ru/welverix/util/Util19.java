/*
 * Wraps path and storage calls that need newer APIs. PathIntersect intersects two paths into a
 * fresh path and reports whether anything is left. The other methods return the app's external
 * files and cache directories.
 */
package ru.welverix.util;

import android.content.Context;
import android.graphics.Path;

import java.io.File;

public class Util19
{
	@android.annotation.SuppressLint(value = { "NewApi" })
	static public boolean PathIntersect(Path a, Path b)
	{
		Path clip = new Path();
		clip.setFillType(Path.FillType.WINDING);
		// The intersection of a and b is written into clip, and both inputs are left unchanged.
		clip.op(a, b, Path.Op.INTERSECT);
		return !clip.isEmpty();
	}
	
	@android.annotation.SuppressLint(value = { "NewApi" })
	static public java.io.File ExtFilesDir(Context ctxt)
	{
		// A null type gives the root of the app's external files directory.
		return ctxt.getExternalFilesDir(null);
	}

	@android.annotation.SuppressLint(value = { "NewApi" })
	static public java.io.File ExtCacheDir(Context ctxt)
	{
		return ctxt.getExternalCacheDir();
	}
	
	@android.annotation.SuppressLint(value = { "NewApi" })
    static public File[] ContextGetExternalFilesDirs(Context ctxt, String type)
	{
		// Returns one entry per storage volume, with the primary volume first.
		return ctxt.getExternalFilesDirs(type);
	}
}
