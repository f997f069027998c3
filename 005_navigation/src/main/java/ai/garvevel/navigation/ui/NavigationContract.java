/*
 * Defines the view that the navigation presenter drives: a navigation view controller that can
 * also draw a dashed line and return its event dispatcher and context.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.geojson.Point;

import android.content.Context;

import java.util.List;

public interface NavigationContract {

    /**
     * The view {@link NavigationPresenter} drives.
     */
    interface View extends NavigationViewController {

        void drawDashLine(List<Point> points);

        NavigationViewEventDispatcher retrieveNavViewDispatcher();

        Context getContext();
    }
}
