package com.renmebex.geeta_sagar_demo.helper;

/**
 * Keeps track of the chapters read. The download screen only creates one.
 */

public class ChapterTracker {

}
