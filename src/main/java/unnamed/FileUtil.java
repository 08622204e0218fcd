/*
 * Resolves a name against the application's cache directory; new File does not create the file.
 */
package unnamed;

import com.solrerel.voice.projector.application.VFApplication;

import java.io.File;

public class FileUtil {

    // 应用缓存目录下的文件路径
    public static String getCachePath(String name) {
        return new File(VFApplication.Companion.getApplication().getCacheDir(), name).getAbsolutePath();
    }
}
