package ve.gob.cenditel.tibisaymovil;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.util.Collection;

/**
 *
 * Class for dealing with files and filesystem directories.
 * 
 *
 */
public class FsUtils {

  private static final String TAG = "FsUtils";

  /**
   * Utility method for reading the contents of a byte array and saving them to
   * an {@link File}
   * 
   * @param data
   *          Byte array with the original document
   * @param targetFilename
   *          {@link File} in which the document will be written
   * @throws FileAlreadyExistsException
   * @throws FileNotFoundException
   * @throws IOException
   */
  public static Uri saveToFile(byte[] data, String targetFilename)
      throws FileAlreadyExistsException, FileNotFoundException, IOException {
    // Never overwrites: createNewFile picks a name that does not exist yet.
    File file = createNewFile(targetFilename);
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(data);
    }

    return Uri.fromFile(file);
  }

  /**
   * Utility method for reading the contents of an {@link InputStream} and saving them to
   * an {@link File}
   * 
   * @param in
   *          InputStream with the original document
   * @param targetFilename
   *          {@link File} in which the document will be written
   * @throws FileAlreadyExistsException
   * @throws FileNotFoundException
   * @throws IOException
   */
  public static Uri saveToFile(InputStream in, String targetFilename)
      throws FileAlreadyExistsException, FileNotFoundException, IOException {
    File file = createNewFile(targetFilename);
    byte[] buffer = new byte[8192];
    int readed;

    // The caller's stream is closed here as well.
    try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
      while ((readed = input.read(buffer)) > 0) {
        out.write(buffer, 0, readed);
      }
    }

    return Uri.fromFile(file);
  }

  public static void copyTo(File file, String directory)
      throws IOException {
    // The copy keeps the source name, with a numeric suffix if that name is taken.
    String target = directory + File.separator + file.getName();

    FileChannel src = null;
    FileChannel dst = null;
    try {
      dst = new FileOutputStream(createNewFile(target)).getChannel();
      src = new FileInputStream(file).getChannel();
      dst.transferFrom(src, 0, src.size());
    }
    finally {
      if (src != null) {
        src.close();
      }
      if (dst != null) {
        dst.close();
      }
    }
  }

  /**
   * Returns a file that did not exist when checked, without creating it. Example: if "/a/doc.pdf"
   * exists, this tries "/a/doc-1.pdf", then "/a/doc-2.pdf". In "/a.b/doc", the dot belongs to a
   * directory, so the result is "/a.b/doc-1".
   */
  private static File createNewFile(String targetFilename) throws FileNotFoundException {
    File file = new File(targetFilename);

    String filename = null;
    String extension = null;

    if (file.exists()) {
      int pointIndex = targetFilename.lastIndexOf(".");

      if (pointIndex > targetFilename.lastIndexOf(File.separator)) {
        filename = targetFilename.substring(0, pointIndex);
        extension = targetFilename.substring(pointIndex);
      }
      else {
        filename = targetFilename;
        extension = "";
      }
    }

    // When the original name is free, the loop never runs and the unset filename is not used.
    for (int i = 1; file.exists(); i++) {
      file = new File(filename + "-" + i + extension);
    }

    return file;
  }

  public static void checkOutOfSpace(Exception cause, boolean external) throws OutOfSpaceError {
    StatFs stat = new StatFs(
        external ? Environment.getExternalStorageDirectory().getAbsolutePath()
            : Environment.getDataDirectory().getAbsolutePath());
    // The long cast prevents int overflow: 1,000,000 blocks × 4096 bytes is about 4.1 billion.
    // This throws only when less than 8192 bytes are free.
    if ((long) stat.getAvailableBlocks() * stat.getBlockSize() < 8192) {
      throw new OutOfSpaceError(cause);
    }
  }

  /** The folder external storage / app_name / the string folderName, created if missing. */
  public static File appFolder(Context context, int folderName) {
    File folder = new File(Environment.getExternalStorageDirectory(),
        context.getString(R.string.app_name) + File.separator + context.getString(folderName));
    folder.mkdirs();
    return folder;
  }

  public static String createOutputDirectory(Context context) {
    File outputRootDir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_name)+File.separator+context.getResources().getString(R.string.signature_directory));
    outputRootDir.mkdirs();
    try {
      // .nomedia keeps the media scanner out of this folder. A failure here is only logged.
      new File(outputRootDir.getAbsolutePath() + File.separator + ".nomedia").createNewFile();
    }
    catch (IOException e) {
      Log.e(TAG, "Error creating .nomedia file", e);
    }

    String date = DateFormat.format(
        "yyyy-MM-dd_kkmmss",
        System.currentTimeMillis()
    ).toString();


    String outDirPath = outputRootDir.getAbsolutePath() + File.separator + date;
    File outputDir = new File(outDirPath);

    // Returns null if the directory exists already or cannot be created. Two calls within the same
    // second produce the same name.
    if (!outputDir.mkdirs()) {
      outDirPath = null;
    }

    return outDirPath;
  }

  public static boolean isPDF(String inputFilename) {
    // Only the extension is checked, ignoring case: "A.PDF" matches.
    return inputFilename.toLowerCase().endsWith(".pdf");
  }

  /**
   * Checks if the target document is a Portable Document Format (PDF) file
   * 
   * @param uris
   *          {@link Collection} of {@link Uri} to check
   * @return {@link Boolean#TRUE} if the one of the {@link Uri} is a PDF
   *         instance
   */
  public static boolean containsPDF(Collection<Uri> uris) {
    for (Uri uri : uris) {
      if (isPDF(uri.getPath())) {
        return true;
      }
    }
    return false;
  }

  public static boolean isHiddenOrNotReadable(File file) {
    String name = file.getName();
    boolean isNotReadable = !file.canRead();
    // "." and ".." are not treated as hidden.
    boolean isHiden = name.startsWith(".") && !name.equals(".") && !name.equals("..");
    return isNotReadable || isHiden;
  }
}
