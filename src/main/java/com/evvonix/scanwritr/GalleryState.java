package com.evvonix.scanwritr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State of the main gallery kept across screens: the file waiting to be put into the grid when the
 * gallery shows again (the document that was opened, AppController's output file), and the
 * selection and folder saved before the grid is refilled.
 */
public abstract class GalleryState {
    public static List savedPositions = new ArrayList();
    public static String savedFolder = null;

    public static File getPendingFile() {
        return AppController.getOutputFile();
    }

    public static void setPendingFile(File file) {
        AppController.setOutputFile(file);
    }

    public static void save(List positions, String folder) {
        savedPositions = new ArrayList(positions);
        savedFolder = folder;
    }
}
