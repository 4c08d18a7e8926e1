/*
 * Performs file operations on shared storage by mapping plain filesystem paths to Storage Access
 * Framework documents under a granted tree. Checks for existence, type, size, time and capacity
 * read the raw path through File and StatFs. Reads, writes, creation, copying and deletion go
 * through getDocumentFile, which resolves the path below the base folder StorageInfo reports and
 * creates any missing parts. That step depends on StorageInfo holding a context and saved base
 * paths. Stream and document errors are caught, logged and turned into 0, false or null results.
 */
package com.huawei.ahdp.fdredir;

import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FileHelper {
    private static final String TAG = "FileHelper";
    private final static Pattern FILENAME_REGEX =
            Pattern.compile("[\\\\\\/:\\*\\?\"<>\\|\\x01-\\x1F\\x7F]", Pattern.CASE_INSENSITIVE);

    /**
     * Reads up to size bytes, starting begin bytes into the file, into the start of buffer. It
     * returns the count from a single read, so the result can be less than size, or -1 when begin
     * is at or past the end. An absent file is created empty first, because getDocumentFile is
     * called with false.
     */
    public static int readFileData(String path, byte[] buffer, int size, int begin) {
        if (size <= 0) {
            return 0;
        }
        int realSize = 0;
        InputStream in = null;
        try {
            DocumentFile fileDocument = getDocumentFile(path, false);
            if (fileDocument == null) {
                return 0;
            }
            in = StorageInfo.getContext().getContentResolver().openInputStream(fileDocument.getUri());
            if (in != null) {
                skipInputStream(path, in, begin);
                realSize = in.read(buffer, 0, size);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }
        }
        return realSize;
    }

    /**
     * Loops because one skip call may move less than asked, e.g. 10000 requested might arrive as
     * 8192 then 1808. A result of zero or less is treated as end of stream and stops the loop
     * early.
     */
    private static void skipInputStream(String path, InputStream in, int n) throws IOException {
        long s = n;
        long skipped;

        while (s > 0) {
            skipped = in.skip(s);
            if (skipped <= 0) {
                Log.e(TAG, path + ": unexpected EOF");
                break;
            }
            s -= skipped;
        }
    }

    /**
     * Writes size bytes from buffer at byte offset begin. It returns size on success or 0 after
     * any error, and an absent file is created empty first.
     */
    public static int writeFileData(String path, byte[] buffer, int size, int begin) {
        if (size <= 0) {
            return 0;
        }
        int realSize = 0;
        OutputStream out = null;
        try {
            DocumentFile fileDocument = getDocumentFile(path, false);
            // The stream is cast to FileOutputStream to seek its channel. A stream of another type
            // throws ClassCastException, which the catch turns into a 0 result.
            if (fileDocument != null) {
                // Mode "rw" keeps the file's contents, and the data lands at offset begin.
                out = StorageInfo.getContext().getContentResolver().openOutputStream(fileDocument.getUri(), "rw");
                // write to file

                if (out != null) {
                    ((FileOutputStream) out).getChannel().position(begin);
                    out.write(buffer, 0, size);
                    // realSize is set only after write returns, so a failed write leaves 0.
                    realSize = size;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }
        }
        return realSize;
    }

    /**
     * Returns true when the raw path is already absent. Otherwise it resolves the document and
     * deletes directory contents depth first. Only the delete of the path itself decides the
     * result, because child results are not checked.
     */
    public static boolean deleteFile(String path) {
        if (!isExist(path)) {
            return true;
        }

        // reject paths that climb to a parent directory
        if (path.contains("../")) {
            return false;
        }
        // The path exists at this point, so the isDirectory flag only guides matching and creates
        // nothing.
        DocumentFile file = getDocumentFile(path, isDirectory(path));
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            DocumentFile[] docFiles = file.listFiles();
            if (docFiles != null && docFiles.length > 0) {
                for (DocumentFile docFile : docFiles) {
                    deleteFile(docFile);
                }
            }
        }
        return file.delete();
    }

    /**
     * Recursive worker for the String overload. It deletes a document tree bottom-up and treats an
     * absent document as already deleted.
     */
    public static boolean deleteFile(DocumentFile docFile) {
        if (!docFile.exists()) {
            return true;
        }
        if (docFile.isDirectory()) {
            DocumentFile[] docFiles = docFile.listFiles();
            if (docFiles != null && docFiles.length > 0) {
                for (DocumentFile file : docFiles) {
                    deleteFile(file);
                }
            }
        }
        return docFile.delete();
    }

    /**
     * Existence is checked on the raw path, but writability comes from the document's permission
     * through the granted tree.
     */
    public static boolean isWritable(String path) {
        if (!isExist(path)) {
            return false;
        }

        DocumentFile file = getDocumentFile(path, isDirectory(path));
        if (file == null) {
            return false;
        }
        return file.canWrite();
    }

    public static boolean isExist(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // Wraps a plain java.io.File, so this checks the filesystem path directly rather than the
        // granted tree.
        return DocumentFile.fromFile(new File(path)).exists();
    }

    public static boolean isDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        return DocumentFile.fromFile(new File(path)).isDirectory();
    }

    /**
     * Cuts at the last '/', e.g. "/storage/d/a.txt" gives "/storage/d", and a trailing slash is
     * simply dropped. A path without '/' makes substring(0, -1) throw.
     */
    public static String getParent(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * An existing path counts as success only if it is not a directory. Otherwise getDocumentFile
     * creates missing parent folders and then the file, passing "image" as its MIME type.
     */
    public static boolean createFile(String path) {
        if (isExist(path)) {
            return !isDirectory(path);
        }

        // get point uri
        DocumentFile file = getDocumentFile(path, false);
        if (file == null) {
            return false;
        }

        return file.exists();
    }

    /**
     * Mirror of createFile: an existing path succeeds only if it is a directory, and an absent one
     * is created with every part as a folder.
     */
    public static boolean createDirectory(String path) {
        if (isExist(path)) {
            return isDirectory(path);
        }

        DocumentFile file = getDocumentFile(path, true);
        if (file == null) {
            return false;
        }

        return file.exists();
    }

    /**
     * Copies src to dst in 16 KiB chunks, creating dst and its folders when absent. Any exception,
     * including a null document from getDocumentFile, returns false after both streams are closed.
     */
    public static boolean copyFile(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            DocumentFile srcFile = getDocumentFile(src, false);
            in = StorageInfo.getContext().getContentResolver().openInputStream(srcFile.getUri());
            DocumentFile dstFile = getDocumentFile(dst, false);
            out = StorageInfo.getContext().getContentResolver().openOutputStream(dstFile.getUri());

            if (out != null && in != null) {
                byte[] buffer = new byte[1024 * 16];
                int read;
                // read returns -1 only at end of stream, so every chunk is copied, including a
                // short final one.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }
        }
        return true;
    }

    public static boolean isReadable(String path) {
        if (!isExist(path)) {
            return false;
        }
        DocumentFile file = getDocumentFile(path, isDirectory(path));
        if (file == null) {
            return false;
        }
        return file.canRead();
    }

    /**
     * Lists the child names of a directory, creating it and its parents if absent. It returns null
     * for a non-directory, an empty directory or an unresolvable path, and never returns an empty
     * array.
     */
    public static String[] getFileList(String path) {
        DocumentFile fileDocument = getDocumentFile(path, true);
        if (fileDocument == null) {
            return null;
        }
        String[] files = null;
        if (fileDocument.isDirectory()) {
            DocumentFile[] docuList = fileDocument.listFiles();
            if (docuList.length <= 0) {
                return files;
            }
            files = new String[docuList.length];
            for (int i = 0; i < docuList.length; i++) {
                files[i] = docuList[i].getName();
            }
            return files;
        } else {
            return files;
        }
    }

    /**
     * StatFs reports on the whole filesystem holding path, not on the file itself, and an absent
     * path gives 0.
     */
    public static long getTotalBytes(String path) {
        if (!isExist(path)) {
            return 0;
        }
        StatFs fs = new StatFs(path);
        return fs.getTotalBytes();
    }

    public static long getFreeBytes(String path) {
        if (!isExist(path)) {
            return 0;
        }
        StatFs fs = new StatFs(path);
        return fs.getFreeBytes();
    }

    /**
     * Unlike free bytes, available bytes leave out blocks reserved for privileged processes.
     */
    public static long getAvailableBytes(String path) {
        if (!isExist(path)) {
            return 0;
        }
        StatFs fs = new StatFs(path);
        return fs.getAvailableBytes();
    }

    /**
     * Resolves path one name at a time under the tree whose base folder matches it, creating
     * missing parts. For example, base "/storage/X" and path "/storage/X/d/f.txt" give the parts
     * "d" and "f.txt": a missing "d" becomes a folder, and a missing "f.txt" becomes a file, or a
     * folder when isDirectory is true. Returns null when no base matches or any part is "..".
     */
    public static DocumentFile getDocumentFile(String path, boolean isDirectory) {
        String baseFolder = StorageInfo.getBasePath(path);
        if (baseFolder == null) {
            return null;
        }
        DocumentFile relative = null;
        try {
            relative = DocumentFile.fromTreeUri(StorageInfo.getContext(), StorageInfo.getBaseUriByPath(path));
            if (baseFolder.equals(path) || (baseFolder + '/').equals(path)) {
                return relative; // the base directory itself
            }
            // Drops the base and its separator: base length 10 plus 1 strips "/storage/X/" and
            // leaves "d/f.txt".
            String relativePath = path.substring(baseFolder.length() + 1);
            String[] parts = relativePath.split("\\/");
            for (String part : parts) {
                // Every part is checked before any folder is created, so a rejected path creates
                // nothing.
                if ("..".equals(part)) {
                    Log.e(TAG, "invalid path part in: " + path);
                    return null;
                }
            }
            for (int i = 0; i < parts.length; i++) {
                DocumentFile nextDocument = null;
                // Each step lists every child of the current folder and takes the first with an
                // exactly equal name, so matching is case sensitive.
                for (DocumentFile file : relative.listFiles()) {
                    if (parts[i].equals(file.getName())) {
                        nextDocument = file;
                        break;
                    }
                }

                // create missing path parts: directories, or a file for the last part
                if (nextDocument == null) {
                    if (i < parts.length - 1 || isDirectory) {
                        relative = relative.createDirectory(parts[i]);
                    } else {
                        relative = relative.createFile("image", parts[i]);
                    }
                } else {
                    relative = nextDocument;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            // Any failure replaces the saved storage infos with an empty list and returns null.
            StorageInfo.saveStorageInfos(new ArrayList<StorageInfo>());
            relative = null;
        }
        return relative;
    }

    public static long getFileLastModifiedTime(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        // Like getFileSize, this reads the raw file rather than the granted tree.
        DocumentFile fs = DocumentFile.fromFile(new File(path));
        // Converts milliseconds to whole seconds, e.g. 1700 ms becomes 1.
        return fs.lastModified()/1000;
    }

    public static long getFileSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        DocumentFile fs = DocumentFile.fromFile(new File(path));
        long size = fs.length();
        return fs.length();
    }

    public static boolean isValidFilename(String filename) {
        // Rejects names containing \ / : * ? " < > |, a control character from 0x01 to 0x1F, or
        // 0x7F, and names that are exactly "." or "..". For example, "a:b" fails and "a.b" passes.
        return !FILENAME_REGEX.matcher(filename).find() && !".".equals(filename) && !"..".equals(filename);
    }

    /**
     * Moves src to dst. A destination containing "/.Trash" only deletes src and reports success. A
     * directory kept under the same parent is renamed in place, and anything else is copied and
     * then deleted. For directories, subfolders recurse and files are copied one by one; any
     * failed step returns false, leaving what was already copied.
     */
    public static boolean renameFile(String src, String dst) {
        if (dst.indexOf("/.Trash") != -1) {
            deleteFile(src);
            return true;
        }

        if (isDirectory(src)) {
            DocumentFile fileDocument = getDocumentFile(src, true);
            if (getParent(src).equals(getParent(dst))) {
                // renameTo takes only the new name, e.g. dst "/s/d/new" with parent "/s/d" gives
                // "new".
                return fileDocument.renameTo(dst.substring(getParent(dst).length() + 1));
            }

            // create the destination directory
            getDocumentFile(dst, true);
            for (DocumentFile file : fileDocument.listFiles()) {
                if (file.isDirectory()) {
                    if (!renameFile(src + File.separator + file.getName(), dst + File.separator + file.getName())) {
                        return false;
                    }
                } else if (!copyFile(src + File.separator + file.getName(), dst + File.separator + file.getName())) {
                    return false;
                }
            }
            // src is deleted only after every child has moved, and its delete result is not
            // checked.
            deleteFile(src);
        } else {
            if (!copyFile(src, dst)) {
                return false;
            }
            deleteFile(src);
        }
        return true;
    }
}
