package com.rennotix.common.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/** Shows, as its whole content, a preference fragment of the subclass loaded from an xml resource. */
public abstract class FragmentHostActivity extends Activity {

	/** Starts the activity class, which shows the preferences of the xml resource. */
	public static void show(final Activity activity, final int xmlRes, final Class<? extends FragmentHostActivity> activityClass) {
		activity.startActivity(new Intent(activity, activityClass).putExtra(EXTRA_XML_RES, xmlRes));
	}

	/** The fragment to show, a FragmentHostFragment. */
	protected abstract Fragment onCreatePrefsFragment();

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, onCreatePrefsFragment()).commit();
	}

	/** Loads the preferences of the xml resource given in the activity's intent. */
	public static class FragmentHostFragment extends PreferenceFragment {

		@Override public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Its own file: the default preferences hold only the patch switches (Experimental features).
			getPreferenceManager().setSharedPreferencesName(getActivity().getClass().getSimpleName());
			addPreferencesFromResource(getActivity().getIntent().getIntExtra(EXTRA_XML_RES, 0));
		}
	}

	private static final String EXTRA_XML_RES = "xml";
}
