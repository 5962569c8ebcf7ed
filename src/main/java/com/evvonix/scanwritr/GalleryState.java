package com.evvonix.scanwritr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State of the main gallery kept across screens: the file waiting to be put into the grid when the
 * gallery shows again, and the selection and folder saved before the grid is refilled.
 */
public abstract class GalleryState {
    public static File pendingFile = null;
    public static List savedPositions = new ArrayList();
    public static String savedFolder = null;

    public static File getPendingFile() {
        return pendingFile;
    }

    public static void setPendingFile(File file) {
        pendingFile = file;
    }

    public static void save(List positions, String folder) {
        savedPositions = new ArrayList(positions);
        savedFolder = folder;
    }
}
