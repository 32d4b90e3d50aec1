/*
 * Three Robolectric shadows for TabHost, TabActivity and TabHost.TabSpec that declare no methods
 * of their own; Host and Activity extend the shadows of their framework superclasses.
 */
package ru.welverix;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of the tab classes are fakes; these empty ones let the framework code run.
 */
public class TabShadows
{
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {}
}
