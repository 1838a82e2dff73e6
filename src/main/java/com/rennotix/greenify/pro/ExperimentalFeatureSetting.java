package com.rennotix.greenify.pro;

/**
 * Experimental features, for the device owner: the same screen as the other copy's, over the app's
 * default preferences that the Xposed patches (com.rennotix.xposed.PatchModule) read by patch name.
 */
public class ExperimentalFeatureSetting extends com.pelverix.yezi.pro.ExperimentalFeatureSetting {}
