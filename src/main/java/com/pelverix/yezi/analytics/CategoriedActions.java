/*
 * Groups the event enums passed to Analytics; each enum's simple name becomes the event category
 * and its constant becomes the action.
 */
package com.pelverix.yezi.analytics;

public class CategoriedActions {

	public enum MenuAction implements Analytics.Action {
		Add, Remove, Run, Hibernatize, Cutoff, Reattach, Refresh, About, Disable, Enable, Pick
	}

	public enum Ingreenifiable implements Analytics.Action {
		NotFound, SystemApp, Launcher, Failure
	}

	public enum GreenifyState implements Analytics.Action {
		Greenified, Degreenified
	}

	public enum GreenifyAction implements Analytics.Action {
		Picked, ApiPicked
	}

	/**
	 * BlockingFailure and ReattachingFailure both hold RootError, but their class names give
	 * separate categories, since BlockingManager sends them for root failures in block and unblock
	 * respectively.
	 */
	public enum BlockingFailure implements Analytics.Action {
		RootError
	}

	public enum ReattachingFailure implements Analytics.Action {
		RootError
	}

	public enum HibernationFailure implements Analytics.Action {
		Manual, Auto
	}

	public enum ExperimentalFeature implements Analytics.Action {
		Success, Failure, Error
	}

	public enum DonationVersion implements Analytics.Action {
		NoXposed, LearnAboutXposed, XposedNeedsUpdate, IgnoreXposed,
		NotInstalled, See, Ignore,
		NeedUpdate, Update, IgnoreUpdate, VerificationError
	}

	public enum Temp implements Analytics.Action {
		SharedPrefsCorrupt
	}
}
