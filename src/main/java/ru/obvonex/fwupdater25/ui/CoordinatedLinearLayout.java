/*
 * Provides a LinearLayout that CoordinatorLayout gives a Behavior by default. The behavior makes
 * any AppBarLayout sibling a dependency. Each time that app bar moves, it switches the layout
 * between GONE and VISIBLE according to whether the bar is fully collapsed.
 */
package ru.obvonex.fwupdater25.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

@CoordinatorLayout.DefaultBehavior(CoordinatedLinearLayout.Behavior.class)
public class CoordinatedLinearLayout extends LinearLayout {

    public CoordinatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class Behavior extends CoordinatorLayout.Behavior<CoordinatedLinearLayout> {

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, CoordinatedLinearLayout child, View dependency) {
            // Only AppBarLayout siblings trigger onDependentViewChanged for this layout.
            return isAppBarDependency(parent, child, dependency);
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, CoordinatedLinearLayout child, View dependency) {
            return syncVisibilityWithAppBar(parent, child, dependency);
        }

        public boolean isAppBarDependency(CoordinatorLayout parent, CoordinatedLinearLayout child, View dependency) {
            return dependency instanceof AppBarLayout;
        }

        // Hides the layout while the app bar is fully collapsed and shows it otherwise.
        public boolean syncVisibilityWithAppBar(CoordinatorLayout parent, CoordinatedLinearLayout child, View dependency) {
            if (dependency instanceof AppBarLayout) {
                AppBarLayout appBarLayout = (AppBarLayout)dependency;
                // getTop goes negative as the bar scrolls up, so the sum is zero only at full
                // collapse; for example, a range of 200 and a top of -200 gives 0.
                if (appBarLayout.getTotalScrollRange() + appBarLayout.getTop() == 0) {
                    // Visibility is set only when it differs, and true tells CoordinatorLayout
                    // that the child changed.
                    if (child.getVisibility() != View.GONE) {
                        child.setVisibility(View.GONE);
                        return true;
                    }
                }
                else if (child.getVisibility() != View.VISIBLE) {
                    child.setVisibility(View.VISIBLE);
                    return true;
                }
            }
            // False is returned when nothing changed or the dependency is not an app bar.
            return false;
        }
    }
}
