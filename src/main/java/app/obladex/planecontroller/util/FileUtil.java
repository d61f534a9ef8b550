/*
 * Manages photo and video files under a SKYRIDER folder on external storage. It creates the two
 * folders, names new files by capture time, lists stored files newest first, and writes camera
 * frames to disk as JPEGs. generateFilename and the listing rely on the same timestamp pattern, so
 * name order is time order. savePhoto holds a pooled frame buffer with use() on the caller's
 * thread and releases it from a worker thread once the file is written or skipped.
 */
package app.obladex.planecontroller.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import app.obladex.planecontroller.common.FrameBufferPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUtil
{
    /**
     * Both paths are fixed at class load from the external storage root; checkAndCreateFolder
     * creates them, and listing and saving expect them to exist.
     */
    public static String PHOTO_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "SKYRIDER" + File.separator + "photo";
    public static String VIDEO_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "SKYRIDER" + File.separator + "video";
    /**
     * The fields run from largest to smallest and have fixed widths, so names that share a prefix
     * sort as text in time order; names only resolve to the second.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);


    /**
     * mkdirs also creates the missing SKYRIDER parent; both outcomes are logged at error level.
     */
    public static void checkAndCreateFolder()
    {
        File photoFolder = new File(PHOTO_PATH);
        File videoFolder = new File(VIDEO_PATH);
        if (!photoFolder.exists())
        {
            Log.e("photo folder", "not exist");
            photoFolder.mkdirs();
        }
        else
        {
            Log.e("photo folder", "already exist");
        }
        if (!videoFolder.exists())
        {
            Log.e("video folder", "not exist");
            videoFolder.mkdirs();
        }
        else
        {
            Log.e("video folder", "already exist");
        }
    }


    /**
     * Mode 0 lists .jpg/.jpeg files and any other mode lists .avi files, as absolute paths. A
     * missing folder gives null, and an existing but empty folder gives an empty array.
     */
    public static String[] getFilesInFolder(int mode)
    {
        String path = (mode == 0 ? PHOTO_PATH : VIDEO_PATH);
        File folder = new File(path);
        if (!folder.exists())
        {
            return null;
        }
        // Suffix checks are case-sensitive, so a name ending in ".JPG" is not listed.
        List<String> fileList = Arrays.asList(folder.list(mode == 0 ?
                new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return name.endsWith(".jpg") || name.endsWith(".jpeg");
                    }
                } :

                new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return name.endsWith(".avi");
                    }
                }));
        // Natural string order; for names from generateFilename this runs oldest to newest.
        Collections.sort(fileList, new Comparator<String>()
        {
            @Override
            public int compare(String one, String another)
            {
                return one.compareTo(another);
            }
        });

        // newest (last in sorted order) first
        Object[] array = fileList.toArray();
        String[] files = new String[array.length];
        // i walks back from the end while j fills from the front, reversing the order: sorted a,
        // b, c come out as c, b, a, each prefixed with the folder path.
        for (int i = array.length - 1, j = 0; i >= 0; --i, ++j)
        {
            files[j] = path + "/" + array[i];
        }

        return files;
    }


    /**
     * Mode 0 gives "PIC_<time>.jpg" and mode 1 "REC_<time>.avi"; other modes append nothing.
     */
    public static String generateFilename(int mode)
    {
        StringBuilder sb = new StringBuilder();
        switch (mode)
        {
            case 0:
                sb.append("PIC_");
                sb.append(dateFormat.format(new Date()));
                sb.append(".jpg");
                break;

            case 1:
                sb.append("REC_");
                sb.append(dateFormat.format(new Date()));
                sb.append(".avi");
                break;
        }
        return sb.toString();
    }


    public static void savePhoto(FrameBufferPool.FrameBuffer photo, final boolean back_facing, final Handler handler)
    {
        // The name is taken on the caller's thread, so it stamps the time of the request. Two
        // saves within one second get the same name, and the exists check skips the second.
        final String filename = generateFilename(0);
        // Paired with exactly one free() on every path through run(), including the finally block,
        // so the buffer stays marked in use while the worker reads it.
        photo.use();

        new Thread()
        {
            @Override
            public void run()
            {
                File file = new File(PHOTO_PATH + File.separator + filename);
                // An existing file with the same name is not overwritten; the frame is skipped and
                // released.
                if (!file.exists())
                {
                    try
                    {
                        file.createNewFile();
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        // Only the first size() bytes of the buffer's array form the frame.
                        Bitmap sourceBitmap = BitmapFactory.decodeByteArray(photo.bytes(), 0, photo.size());
                        if (sourceBitmap != null)
                        {
                            Matrix matrix = new Matrix();
                            // Separate x and y factors stretch any source to exactly TARGET_WIDTH
                            // by TARGET_HEIGHT, ignoring its aspect ratio.
                            matrix.postScale((float) AviEncoder.TARGET_WIDTH / (float) sourceBitmap.getWidth(), (float) AviEncoder.TARGET_HEIGHT / (float) sourceBitmap.getHeight());
                            if (back_facing)
                            {
                                // createBitmap shifts the transformed bounds back to the origin,
                                // so the saved frame ends up turned upside down.
                                matrix.postRotate(180);
                            }
                            Bitmap dstBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, false);
                            dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            sourceBitmap.recycle();
                            dstBitmap.recycle();
                            // Message 0 is sent only here, after the JPEG is written and closed;
                            // the failure paths notify nothing.
                            handler.obtainMessage(0).sendToTarget();
                        }
                        else
                        {
                            // A frame that does not decode leaves no empty photo behind.
                            fileOutputStream.close();
                            file.delete();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        photo.free();
                    }
                }
                else
                {
                    photo.free();
                }
            }
        }.start();
    }

}
