package com.renmebex.geeta_sagar_demo.helper;

/**
 * The app's preferences. The download screen only creates one.
 */

public class Preferences {

}
