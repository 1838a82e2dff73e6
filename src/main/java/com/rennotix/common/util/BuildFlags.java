package com.rennotix.common.util;

/** Build-time flags of this build. */
public final class BuildFlags {

	/** A debug build. False: this is a release build, so signature and installer checks stay in force. */
	public static final boolean DEBUG = false;

	/** A build for the Amazon Appstore. */
	public static final boolean isAmazon = false;

	private BuildFlags() {}
}
