/*
 * Each of the three dialog methods goes through a Robolectric reflector whose @Direct methods run
 * Activity's real implementation on the shadowed activity. Robolectric fills the @RealObject field
 * with that activity.
 */
package com.calterio.roadbook.tv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric shows an activity's managed dialogs its own way: it prepares a dialog before the
 * dialog has created its views, and only the first time. The screens fill their dialogs in
 * onPrepareDialog as Android allows, so this shadow (set in robolectric.properties) runs Android's
 * own showDialog, dismissDialog and removeDialog instead.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// The @Direct call skips this shadow. A plain call to the activity's showDialog would land
		// back in this method and recurse.
		return reflector(ActivityDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, activity).removeDialog(id);
	}

	/**
	 * The interface repeats the three Activity signatures exactly, because the reflector finds the
	 * real methods by name and parameter types.
	 */
	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
