package com.evvonix.scanwritr;

import org.robolectric.annotation.Config;

/** The scan jobs on a phone's screen. */
@Config(qualifiers = "w411dp-h891dp")
public class ScanJobsPhoneTest extends ScanJobsTest {
}
