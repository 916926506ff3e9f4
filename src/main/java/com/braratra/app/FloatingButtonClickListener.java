/*
 * Forwards a view click to one of six static FloatingButtonModule handlers chosen by kind, passing
 * the stored module and the clicked view: 0 refresh, 1 home, 2 back, 3 forward, 4 exit, and any
 * other value clear cache.
 */
package com.braratra.app;

import android.view.View;

public final class FloatingButtonClickListener implements View.OnClickListener {
    /**
     * Fixed at construction, so each instance serves exactly one button action.
     */
    public final int kind;
    public final FloatingButtonModule module;

    public FloatingButtonClickListener(FloatingButtonModule module, int kind) {
        this.kind = kind;
        this.module = module;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                FloatingButtonModule.onRefreshClick(module, v);
                return;
            case 1:
                FloatingButtonModule.onHomeClick(module, v);
                return;
            case 2:
                FloatingButtonModule.onBackClick(module, v);
                return;
            case 3:
                FloatingButtonModule.onForwardClick(module, v);
                return;
            case 4:
                FloatingButtonModule.onExitClick(module, v);
                return;
            // Every kind outside 0 to 4 lands here, so an unexpected kind clears the cache instead
            // of failing.
            default:
                FloatingButtonModule.onClearCacheClick(module, v);
                return;
        }
    }
}
