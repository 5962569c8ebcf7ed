package crop;

import com.evvonix.scanwritr.AppUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The crop info kept beside a page's original JPEG (AppUtils.getOriginalCropFile): nine
 * big-endian ints, the four corners of the crop as x,y pairs in slots 0 to 7 and the rotation in
 * degrees in slot 8. Re-cropping a page starts from these corners.
 */
public class CropInfoFile {
    public static final int VALUE_COUNT = 9;

    /**
     * Reads the crop info of a page into values (at least nine ints). When there is none, or it
     * cannot be read, values is left as it was.
     */
    public static boolean read(File page, int[] values) {
        File cropFile = AppUtils.getOriginalCropFile(page, false);
        if (!cropFile.exists()) {
            return false;
        }
        int[] read = new int[VALUE_COUNT];
        try (DataInputStream in = new DataInputStream(new FileInputStream(cropFile))) {
            for (int i = 0; i < VALUE_COUNT; i++) {
                read[i] = in.readInt();
            }
        } catch (IOException e) {
            AppUtils.logError(e);
            return false;
        }
        System.arraycopy(read, 0, values, 0, VALUE_COUNT);
        return true;
    }

    /**
     * Stores the crop corners (eight ints) and the rotation of a page.
     */
    public static boolean write(File page, int[] points, int rotation) {
        File cropFile = AppUtils.getOriginalCropFile(page, true);
        File parent = cropFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cropFile))) {
            for (int i = 0; i < 8; i++) {
                out.writeInt(points[i]);
            }
            out.writeInt(rotation);
            return true;
        } catch (IOException e) {
            AppUtils.logError(e);
            return false;
        }
    }

    /**
     * True when values hold corners: read leaves a fresh array all zero when a page has none.
     */
    public static boolean isValid(int[] values) {
        for (int i = 0; i < 8; i++) {
            if (values[i] != 0) {
                return true;
            }
        }
        return false;
    }
}
