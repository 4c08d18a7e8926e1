/*
 * Serves as the native plugin's API redirection listener: it answers path queries (package name,
 * native library folder, module folder) and keeps copies of module files under the app's files
 * directory. Module copies live in files/rpc/lib/abi. A sibling folder, files/rpc/lib/abi.sha256,
 * holds one file per module with the same name, containing that module's hex digest.
 * ensureFileExists must run before updateModuleFile, because both the temp files and the targets
 * are written straight into those two folders. Each writing path holds an exclusive lock on its
 * own lock file in the files directory, so concurrent processes do not interleave.
 */
package com.huawei.ahdp.apiredir;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public class HdpApiRedirPlugin implements HdpPluginNativeCall.ApiRedirListener {
	private static final String TAG = "HdpApiRedirPlugin";

	/**
	 * Shared by the stream copy fallback and the digest read loop.
	 */
	private static final int FILE_COPY_BUFFER_SIZE = 8192;

	private static final String MY_MOD = "rpc/lib/abi";
	private static final String MY_SHA256 = MY_MOD + ".sha256";

	private Context mContext;
	private String mPkgName = null;

	public HdpApiRedirPlugin(Context context, String pkgName) {
		mContext = context;
		mPkgName = pkgName;
		// Constructing the plugin registers it with the native-call singleton as its listener.
		HdpPluginNativeCall.getInstance().SetApiRedirListener(this);
	}

	public void ensureFileExists() {
		Log.i(TAG, "ensureFileExists start");
		File appRoot = mContext.getFilesDir();
		if (appRoot == null) {
			Log.e(TAG, "appRoot is null, getFilesDir Failed !!!");
		} else {
			Log.i(TAG, "appRoot = " + appRoot);
		}

		// A file lock keeps concurrent processes from preparing the folders at the same time
		FileOutputStream lockRegion;
		try {
			lockRegion = new FileOutputStream(new File(appRoot, ".lck.rpc"));
		} catch (Exception e) {
			Log.e(TAG, "Failed to open lock file: " + e);
			return;
		}
		FileChannel channel = lockRegion.getChannel();
		FileLock lock;
		try {
			// Blocks until this process holds an exclusive lock on .lck.rpc.
			lock = channel.lock();
		} catch (IOException lockError) {
			Log.e(TAG, "Failed to lock channel for further opts.");
			try {
				channel.close();
				lockRegion.close();
			} catch (IOException closeError) {
				Log.e(TAG, "Exception: " + lockError.getMessage());
			}
			return;
		}
		// mkdirs also creates rpc/lib, and abi.sha256 is a sibling of abi, not a child of it.
		try {
			ensureFolder(appRoot, MY_MOD);
			ensureFolder(appRoot, MY_SHA256);
		} finally {
			try {
				// The lock is released before the channel and stream that carry it are closed.
				lock.close();
			} catch (IOException e) {
				Log.e(TAG, "Failed to release lock: " + e.getMessage());
			}

			try {
				channel.close();
				lockRegion.close();
			} catch (IOException e) {
				Log.e(TAG, "Failed to close channel: " + e.getMessage());
			}
		}
	}

	private void ensureFolder(File parent, String name) {
		File d = new File(parent, name);
		// A plain file already at this path also counts as existing and is left as is, and the
		// mkdirs result is not checked.
		if (!d.exists()) {
			d.mkdirs();
		}
	}

	@Override
	public void ensurePackageFolder() {
		// This uses the context's package name, which may differ from mPkgName returned by
		// retrievePackageName.
		String pkgName = mContext.getPackageName();

		try {
			StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
			// Calls the hidden getVolumePaths method by reflection; an empty result throws on the
			// next line and lands in the catch below.
			String[] volumes = (String[]) storageManager.getClass().getMethod("getVolumePaths").invoke(storageManager);
			// Takes the last volume, so with a single volume this is the primary storage path,
			// e.g. /storage/emulated/0/Android/data/<pkg>/files.
			File dataDir = new File(volumes[volumes.length - 1] + "/Android/data/" + pkgName + "/files");
			if (!dataDir.exists()) {
				Log.v(TAG, "RPC: create directory for: " + dataDir);
				// Asks the system to set up the app's external files folder first; the return
				// value is ignored and mkdirs then covers the chosen volume.
				mContext.getExternalFilesDir(null);
				dataDir.mkdirs();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}
	}

	@Override
	public String retrievePackageName() {
		return mPkgName;
	}

	@Override
	public String rpcExePath(String abi, String ver) {
		// abi is ignored; the result is nativeLibraryDir joined with ver as a file name.
		return rpcLibPath() + '/' + ver;
	}

	@Override
	public String rpcLibPath() {
		ApplicationInfo pkg = mContext.getApplicationInfo();
		return pkg.nativeLibraryDir;
	}

	private String mySHA256() {
		File filesDir = mContext.getFilesDir();
		try {
			// Canonical path of the digest folder; null if canonicalization fails.
			return filesDir.getCanonicalPath() + '/' + MY_SHA256;
		} catch (IOException e) {
			Log.i(TAG, "skfLibPath failed: " + e.getMessage());
			return null;
		}
	}

	@Override
	public String skfLibPath() {
		File filesDir = mContext.getFilesDir();
		try {
			return filesDir.getCanonicalPath() + '/' + MY_MOD;
		} catch (IOException e) {
			Log.i(TAG, "skfLibPath failed: " + e.getMessage());
			return null;
		}
	}

	@Override
	public void updateModuleFile(String filePath) {
		Log.i(TAG, "updateModuleFile start");
		File appRoot = mContext.getFilesDir();

		if (TextUtils.isEmpty(filePath)) {
			Log.w(TAG, "Update Module File: Empty file name: " + filePath);
			return;
		}
		FileOutputStream lockRegion;
		try {
			// Uses a separate lock file from .lck.rpc, so folder setup and module updates do not
			// wait on each other.
			lockRegion = new FileOutputStream(new File(appRoot, ".lck.mod"));
		} catch (Exception e) {
			Log.e(TAG, "Failed to open lock file: " + e);
			return;
		}

		FileChannel channel = lockRegion.getChannel();
		FileLock lock;
		try {
			lock = channel.lock();
		} catch (IOException lockError) {

			Log.e(TAG, "Failed to lock channel for further opts.");
			try {
				channel.close();
				lockRegion.close();
			} catch (IOException closeError) {
				Log.e(TAG, "Exception: " + lockError.getMessage());
			}
			return;
		}
		File fSrc = new File(filePath);
		// Target and digest file both take the source's file name, e.g. source x/mod.so maps to
		// rpc/lib/abi/mod.so and rpc/lib/abi.sha256/mod.so.
		File fTarget = new File(skfLibPath() + '/' + fSrc.getName());
		File fSha256 = new File(mySHA256() + '/' + fSrc.getName());

		try {
			if (!needCopyFile(fSrc, fTarget, fSha256)) {
				return;
			}
			// The digest is deleted before the target, so an interrupted update never leaves an
			// old digest paired with a new or partial target, and the next call copies again.
			fSha256.delete();
			fTarget.delete();

			Log.v(TAG, "Update module file: " + fSrc.getName());

			updateModuleFileLocked(fSrc, fTarget);
			// A failed copy stores no digest, so the next call sees the missing target and
			// retries.
			if (!fTarget.exists()) {
				return;
			}

			FileInputStream srcFile = null;
			try {
				// The digest is recomputed from the source path, not read from the copied target.
				srcFile = new FileInputStream(filePath);
				String sha256 = SHA256.checksum(srcFile);
				// With no digest available no digest file is written, so every later call copies
				// again.
				if (!TextUtils.isEmpty(sha256)) {
					saveSHA256(fSha256, sha256);
				}
			} catch (IOException e) {
				Log.e(TAG, "Exception: " + e.getMessage());
			} finally {
				if (srcFile != null) {
					try {
						srcFile.close();
					} catch (IOException e) {
						Log.e(TAG, "Exception: " + e.getMessage());
					}
				}
			}
		} finally {
			try {
				lock.close();
			} catch (IOException e) {
				Log.e(TAG, "Failed to release lock: " + e.getMessage());
			}

			try {
				channel.close();
				lockRegion.close();
			} catch (IOException e) {
				Log.e(TAG, "Failed to close channel: " + e.getMessage());
			}
		}
	}

	private String retrieveSHA256(File sha256) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(sha256));
			// Only the first line is read; an empty or missing file yields null, which never
			// matches a computed digest.
			return reader.readLine();
		} catch (Exception e) {
			Log.w(TAG, "Failed to retrieve SHA256 from: " + sha256 + ", e: " + e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					Log.e(TAG, "Exception: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns false only when the source is missing or its digest equals the stored one. Missing
	 * files, a length mismatch, or any error all mean copy. Cheap checks run before hashing.
	 */
	private boolean needCopyFile(File fSrc, File fTarget, File fSha256) {
		if (!fSrc.exists()) {
			Log.w(TAG, "Need copy file: Abort: Missing source file: " + fSrc.getName());
			return false;
		} else if (!fTarget.exists() || !fSha256.exists()) {
			Log.v(TAG, "Need copy file: Missing File: T: " + fTarget.exists() + ", M: " + fSha256.exists());
			return true;
		}
		try {
			// Equal lengths prove nothing, so control falls through to the digest comparison.
			if (fSrc.length() != fTarget.length()) {
				Log.v(TAG, "Need copy file: len: A: " + fSrc.length() + ", B: " + fTarget.length());
				return true;
			}
		} catch (Exception e) {
			Log.v(TAG, "Need copy file: Compare Size: " + e);
			Log.e(TAG, "Exception: " + e.getMessage());
			return true;
		}
		FileInputStream srcFile = null;
		try {
			srcFile = new FileInputStream(fSrc);
			String sha256 = SHA256.checksum(srcFile);
			if (!TextUtils.isEmpty(sha256)) {
				String shaA = retrieveSHA256(fSha256);
				if (sha256.equals(shaA)) {
					Log.v(TAG, "Need copy file: NO: sha256: " + sha256 + " <- " + fSrc.getName());
					return false;
				}
				Log.v(TAG, "Need copy file: sha256: A: " + sha256 + ", B: " + shaA);
			} else {
				Log.v(TAG, "Need copy file: FN: empty checksum: " + sha256);
				return true;
			}
		} catch (Exception e) {
			Log.w(TAG, "Need copy file: Failed to compare checksum: " + fSrc.getName() + ", e: " + e);
			Log.e(TAG, "Exception: " + e.getMessage());
		} finally {
			if (srcFile != null) {
				try {
					srcFile.close();
				} catch (Exception e) {
					Log.e(TAG, "Exception: " + e.getMessage());
				}
			}
		}
		// Reached after a digest mismatch or a failed comparison.
		return true;
	}

	private void saveSHA256(File sha256, String sum) {
		// The .tmp name is shared by all modules, so this is only sound while the caller holds the
		// .lck.mod lock. Renaming afterwards means readers see a whole digest or none.
		File tmp = new File(mySHA256(), ".tmp");
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(tmp));
			// No newline is written, so readLine in retrieveSHA256 returns the full string.
			writer.write(sum, 0, sum.length());
		} catch (Exception e) {
			Log.w(TAG, "Failed to save sha256sum to: " + sha256.getName() + ", e: " + e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					Log.e(TAG, "Exception: " + e.getMessage());
				}
			}
		}
		tmp.renameTo(sha256);
	}

	private void updateModuleFileLocked(File srcFile, File target) {
		File tmp = new File(skfLibPath(), ".tmp");
		FileInputStream src = null;
		FileOutputStream dst = null;
		boolean copied = false;
		try {
			src = new FileInputStream(srcFile);
			dst = new FileOutputStream(tmp);
			copyFile(src, dst);
			copied = true;
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		} finally {
			if (src != null) {
				try {
					src.close();
				} catch (Exception e) {
				}
			}

			if (dst != null) {
				try {
					dst.close();
				} catch (Exception e) {
				}
			}
		}
		if (!copied) {
			// Removes a partial temp copy; the target is not created, which the caller detects.
			tmp.delete();
			return;
		}
		tmp.renameTo(target);
	}

	// Copies through file channels when possible, falling back to a plain buffered copy
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		// The channel path needs file streams; any other stream type uses the buffered loop.
		if (!(in instanceof FileInputStream) || !(out instanceof FileOutputStream)) {
			copyFileFallback(in, out);
			return;
		}
		FileChannel src = null;
		FileChannel dst = null;
		try {
			src = ((FileInputStream) in).getChannel();
			dst = ((FileOutputStream) out).getChannel();
			// A single transferTo call from position 0, with Integer.MAX_VALUE as the byte limit.
			src.transferTo(0, Integer.MAX_VALUE, dst);
		} catch (IOException ex) {
			copyFileFallback(in, out);
		} finally {
			if (src != null) {
				src.close();
			}
			if (dst != null) {
				dst.close();
			}
		}
	}

	private static void copyFileFallback(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[FILE_COPY_BUFFER_SIZE];
		while (true) {
			int len = in.read(buf);
			// read returns -1 only at end of stream; each pass writes exactly the len bytes read.
			if (len < 0) {
				return;
			}
			out.write(buf, 0, len);
		}
	}

	private static final class SHA256 {
		public static String checksum(InputStream in) throws IOException {
			MessageDigest digest;
			try {
				// Returns null when the provider lacks the algorithm, which callers treat as an
				// empty checksum.
				digest = MessageDigest.getInstance("SHA256");
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
			byte[] buf = new byte[HdpApiRedirPlugin.FILE_COPY_BUFFER_SIZE];
			while (true) {
				int len = in.read(buf);
				if (len <= 0) {
					break;
				}
				digest.update(buf, 0, len);
			}
			byte[] sha256 = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < sha256.length; i++) {
				// Each byte becomes two lowercase hex digits (0x0a gives "0a", -1 gives "ff"), so
				// a 32-byte digest yields 64 characters.
				sb.append(String.format("%1$02x", new Object[]{Byte.valueOf(sha256[i])}));
			}
			return sb.toString();
		}
	}
}
