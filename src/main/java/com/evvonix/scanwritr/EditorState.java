package com.evvonix.scanwritr;

/**
 * Whether the document being put together holds changes that are not saved yet.
 */
public abstract class EditorState {
    public static boolean modified = false;

    public static void setModified(boolean value) {
        modified = value;
    }
}
