package com.evvonix.scanwritr;

import java.util.List;

/**
 * The share flow of ShareFilesTask, ending in an email of the pages with the subject.
 */
class ExportFilesTask extends ShareFilesTask {
    private final String subject;

    ExportFilesTask(ScanWritrMain main, List missingFiles, List files, String subject) {
        super(main, missingFiles, files, null);
        this.subject = subject;
    }

    @Override
    protected void deliver() {
        main.sendByEmail(files, subject);
    }
}
