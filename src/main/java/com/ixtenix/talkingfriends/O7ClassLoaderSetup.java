/*
 * Copies a jar shipped as the asset "ads.jar" into the app's files directory, then splices it into
 * the current thread's context class loader by reflection so its classes load through that loader.
 * init drives the flow: setupExternalJar runs first, and a FileNotFoundException from it ends init
 * quietly with the loader untouched, while any other failure is logged and rethrown as a
 * RuntimeException. After the copy, init sets the shared static classLoader and picks clSetupGB or
 * clSetup by API level. Both patches build a new array one longer than the old one, put the jar's
 * entry at the last index, copy the old entries in front, and then store the new array.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;

import com.ixtenix.funnetworks.util.Logger;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.springframework.util.FileCopyUtils;

public class O7ClassLoaderSetup {

	private static final String	CACHE	= "com.ixtenix.dx.ads.cache";
	private static final String	JAR		= "com.ixtenix.dx.ads.jar";
	/**
	 * Set by init before either patch method runs; both patch methods read it, so calling them
	 * before init sets it fails with a NullPointerException.
	 */
	private static ClassLoader	classLoader;

	public static void init(Context context) {

		try {
			// use custom classloader only if external jar detected
			// otherwise do nothing
			O7ClassLoaderSetup.setupExternalJar(context);

		} catch (FileNotFoundException e) {
			// normal behavior!
			Logger.debug("==400==", "Not using custom class loading.");
			// Returning here skips the class loader patch entirely, so the app runs with its
			// unmodified loader.
			return;
		} catch (Throwable t) {
			// other exception; log it
			Logger.error("==400==", "" + t, t);
			// Any failure other than a missing asset, including a failed copy, is fatal to the
			// caller.
			throw new RuntimeException(t);
		}

		try {
			classLoader = Thread.currentThread().getContextClassLoader();
			Logger.debug("==400==", "+ cl = " + classLoader);

			// Up to API 13 the loader keeps four parallel arrays. Later versions keep one element
			// array under pathList, so each layout needs its own patch.
			if (Build.VERSION.SDK_INT <= 13) {
				O7ClassLoaderSetup.clSetupGB(context);
			} else {
				O7ClassLoaderSetup.clSetup(context);
			}

			Logger.debug("==400==", "- cl = " + classLoader);
		} catch (Throwable t) {
			// handle error
			Logger.error("==400==", "" + t, t);
			throw new RuntimeException(t);
		}
	}

	/**
	 * Copies only when the target file is missing or its length differs from the asset's length.
	 * For example, a 120000-byte asset and a 120000-byte existing file skip the copy, but an
	 * existing 119000-byte file is overwritten. Files of equal length are treated as current
	 * without comparing their content. openFd throws FileNotFoundException when the asset is
	 * absent, and init depends on that to skip setup.
	 */
	private static void setupExternalJar(Context context)
			throws IOException {
		AssetFileDescriptor afd = context.getAssets()
				.openFd("ads.jar");
		// The nested try/finally blocks close the output stream, the input stream and the
		// descriptor in reverse order of opening, even when the copy throws.
		try {
			File f = new File(context.getFilesDir(), O7ClassLoaderSetup.JAR);
			if (f.exists() && (f.length() == afd.getLength())) {
				Logger.debug("==400==", "Ads.jar already up-to-date.");
				return;
			}
			InputStream in = afd.createInputStream();
			try {
				OutputStream out = new FileOutputStream(f);
				try {
					FileCopyUtils.copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			afd.close();
		}
	}

	/**
	 * Reads the pathList field declared on the superclass of the loader's runtime class, then that
	 * object's dexElements array. The array is replaced with a copy that also holds a new element
	 * built around the jar. Element 0 is read only to learn the element class and its
	 * constructors. An empty array makes Array.get throw, which init turns into a
	 * RuntimeException.
	 */
	private static void clSetup(Context context)
			throws Exception {
		Field pathList = classLoader.getClass()
				.getSuperclass()
				.getDeclaredField("pathList");
		pathList.setAccessible(true);
		Logger.debug("==400==", "pathList = " + pathList);

		Object pathListVal = pathList.get(classLoader);
		Logger.debug("==400==", "pathListVal = " + pathListVal);

		Field dexElements = pathListVal.getClass()
				.getDeclaredField("dexElements");
		dexElements.setAccessible(true);

		Object dexElementsVal = dexElements.get(pathListVal);
		Logger.debug("==400==", "dexElementsVal = " + dexElementsVal);

		int len = Array.getLength(dexElementsVal);
		Object dexElementsValElt = Array.get(dexElementsVal, 0);
		Object dexElementsValNew = Array
				.newInstance(dexElementsValElt.getClass(), len + 1);

		// custom
		{
			Constructor[] ctors = dexElementsValElt.getClass()
					.getDeclaredConstructors();
			Logger.debug("==400==", "ctors = " + Arrays.asList(ctors));

			// Takes the first declared constructor as the one whose parameters match the arguments
			// chosen below for this API level. If it does not match, newInstance throws and init
			// rethrows the error.
			Constructor ctor = ctors[0];

			File jar = new File(context.getFilesDir(), O7ClassLoaderSetup.JAR);
			File cache = new File(context.getFilesDir(),
					O7ClassLoaderSetup.CACHE);
			// The optimized dex output goes to the CACHE file in the files directory, and the same
			// path is used by clSetupGB.
			DexFile df = DexFile.loadDex(jar.toString(), cache.toString(), 0);

			if (Build.VERSION.SDK_INT <= 16) {
				// API <= 16
				// public Element(File dir, ZipFile zip, DexFile dex)
				Object customElem = ctor.newInstance(jar, new ZipFile(jar), df);
				Array.set(dexElementsValNew, len, customElem);
			} else if (Build.VERSION.SDK_INT == 17) {
				// public Element(File dir, File dexDir, DexFile dex)
				Object customElem = ctor.newInstance(jar, jar, df);
				Array.set(dexElementsValNew, len, customElem);
			} else {
				// API >= 18
				// public Element(File file, boolean isDirectory, File zip, DexFile dex)
				Object customElem = ctor.newInstance(jar, Boolean.valueOf(false), jar, df);
				Array.set(dexElementsValNew, len, customElem);
			}
		}

		for (int i = 0; i < len; i++) {
			dexElementsValElt = Array.get(dexElementsVal, i);
			Logger.debug("==400==", "dexElementsValElt = " + dexElementsValElt);
			Array.set(dexElementsValNew, i, dexElementsValElt);
		}

		// The field is replaced in a single assignment only after the new array is fully filled,
		// so the old array stays in place if any earlier step throws.
		dexElements.set(pathListVal, dexElementsValNew);
	}

	/**
	 * Grows the four parallel arrays mPaths, mFiles, mZips and mDexs one at a time. Each array
	 * gets its jar entry at the same new last index, so position len refers to the jar in all four
	 * arrays. If a later step throws, the arrays already replaced stay grown while the rest keep
	 * their old length.
	 */
	private static void clSetupGB(Context context)
			throws Exception {
		File jar = new File(context.getFilesDir(), O7ClassLoaderSetup.JAR);

		// Add jar

		// private final String mPaths[];
		Field mPaths = classLoader.getClass()
				.getDeclaredField("mPaths");
		mPaths.setAccessible(true);
		Logger.debug("==400==", "mPaths = " + mPaths);

		Object mPathsVal = mPaths.get(classLoader);
		Logger.debug("==400==", "mPathsVal = " + mPathsVal);

		int len = Array.getLength(mPathsVal);
		// The element type of the new array comes from element 0's runtime class; an empty array
		// throws here.
		Object mPathsValElt = Array.get(mPathsVal, 0);
		Object mPathsValNew = Array.newInstance(mPathsValElt.getClass(),
				len + 1);

		Array.set(mPathsValNew, len, jar.toString());

		for (int i = 0; i < len; i++) {
			mPathsValElt = Array.get(mPathsVal, i);
			Logger.debug("==400==", "mPathsValElt = " + mPathsValElt);
			Array.set(mPathsValNew, i, mPathsValElt);
		}

		mPaths.set(classLoader, mPathsValNew);

		// private final File mFiles[];
		Field mFiles = classLoader.getClass()
				.getDeclaredField("mFiles");
		mFiles.setAccessible(true);
		Logger.debug("==400==", "mFiles = " + mFiles);

		Object mFilesVal = mFiles.get(classLoader);
		Logger.debug("==400==", "mFilesVal = " + mFilesVal);

		len = Array.getLength(mFilesVal);
		Object mFilesValElt = Array.get(mFilesVal, 0);
		Object mFilesValNew = Array.newInstance(mFilesValElt.getClass(),
				len + 1);

		Array.set(mFilesValNew, len, jar);

		for (int i = 0; i < len; i++) {
			mFilesValElt = Array.get(mFilesVal, i);
			Logger.debug("==400==", "mFilesValElt = " + mFilesValElt);
			Array.set(mFilesValNew, i, mFilesValElt);
		}

		mFiles.set(classLoader, mFilesValNew);

		// private final ZipFile mZips[];
		Field mZips = classLoader.getClass()
				.getDeclaredField("mZips");
		mZips.setAccessible(true);
		Logger.debug("==400==", "mZips = " + mZips);

		Object mZipsVal = mZips.get(classLoader);
		Logger.debug("==400==", "mZipsVal = " + mZipsVal);

		len = Array.getLength(mZipsVal);
		Object mZipsValElt = Array.get(mZipsVal, 0);
		Object mZipsValNew = Array.newInstance(mZipsValElt.getClass(), len + 1);

		// This ZipFile stays open and is held by the loader's array after the method returns.
		Array.set(mZipsValNew, len, new ZipFile(jar));

		for (int i = 0; i < len; i++) {
			mZipsValElt = Array.get(mZipsVal, i);
			Logger.debug("==400==", "mZipsValElt = "
					+ ((ZipFile) mZipsValElt).getName());
			Array.set(mZipsValNew, i, mZipsValElt);
		}

		mZips.set(classLoader, mZipsValNew);

		// private final DexFile mDexs[];
		Field mDexs = classLoader.getClass()
				.getDeclaredField("mDexs");
		mDexs.setAccessible(true);
		Logger.debug("==400==", "mDexs = " + mDexs);

		Object mDexsVal = mDexs.get(classLoader);
		Logger.debug("==400==", "mDexsVal = " + mDexsVal);

		len = Array.getLength(mDexsVal);
		Object mDexsValElt = Array.get(mDexsVal, 0);
		Object mDexsValNew = Array.newInstance(mDexsValElt.getClass(), len + 1);

		// custom
		{
			File cache = new File(context.getFilesDir(),
					O7ClassLoaderSetup.CACHE);
			// Loaded from the same jar with the same cache path used in clSetup.
			Object customElem = DexFile.loadDex(jar.toString(), cache.toString(), 0);
			Array.set(mDexsValNew, len, customElem);
		}

		for (int i = 0; i < len; i++) {
			mDexsValElt = Array.get(mDexsVal, i);
			Logger.debug("==400==", "mDexsValElt = "
					+ ((DexFile) mDexsValElt).getName());
			Array.set(mDexsValNew, i, mDexsValElt);
		}

		mDexs.set(classLoader, mDexsValNew);
	}
}
