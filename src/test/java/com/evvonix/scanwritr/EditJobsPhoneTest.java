package com.evvonix.scanwritr;

import org.robolectric.annotation.Config;

/** The editor's jobs on a phone's screen. */
@Config(qualifiers = "w411dp-h891dp")
public class EditJobsPhoneTest extends EditJobsTest {
}
