package com.braratra.app;

public final class ActivityRunnable implements Runnable {

    public final MainActivity activity;

    // Selects which call run() makes.
    public final int order;

    public ActivityRunnable(final MainActivity activity, final int order) {
        this.order = order;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Any order other than 0 or 1, including negative values, reloads the main page.
        switch (order) {
            case 0:
                MainActivity.MyWebChromeClient.setLandscapeOrientation(activity);
                break;
            case 1:
                MainActivity.dismissSplash(activity);
                break;
            default:
                MainActivity.JavaScriptInterface.reloadMainPageFor(activity);
        }
    }
}
