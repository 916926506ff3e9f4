package com.braratra.app;

public final class ActivityRunnable implements Runnable {

    public final MainActivity activity;

    // Selects which call run() makes.
    public final int kind;

    public ActivityRunnable(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Any kind other than 0 or 1, including negative values, reloads the main page.
        switch (kind) {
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
