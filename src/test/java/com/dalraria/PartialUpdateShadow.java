package com.dalraria;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher's side of a partial widget update, which Robolectric's AppWidgetManager lacks: the host applies the
 * actions to the view that it shows, and the widget's last full RemoteViews stay what a rotation rebuilds.
 * robolectric.properties puts it in place of the usual shadow.
 */
@Implements(AppWidgetManager.class)
public class PartialUpdateShadow extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
}
