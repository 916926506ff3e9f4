/*
 * Gives the WebView host a draggable floating button with a popup menu for page navigation, cache
 * clearing and exit. setupFloatingButton hides the button and installs a touch listener that
 * separates drags from taps using an 8-pixel threshold; drags end with a horizontal snap to a
 * screen edge, and taps are routed to the click listener. The click toggles a lazily built popup
 * whose entries call the static entry points, which dismiss the popup after acting. Cache clearing
 * and exit go through AlertDialogs whose buttons reach the static dialog callbacks, with deep
 * cleaning gated behind a second warning dialog.
 */
package com.braratra.app;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

/**
 * Floating button processing module (both UI and interaction)
 */
public class FloatingButtonModule {

    // Touch detection threshold in pixels
    private static final int TOUCH_SLOP = 8;

    /**
     * Supplies resources, dialogs and toasts, and is the activity closed on exit.
     */
    private final AppCompatActivity activity;
    private final FloatingActionButton fab;
    private final WebView webView;
    /**
     * Created on the first tap and then reused, so every menu handler can dismiss it without a
     * null check.
     */
    private PopupWindow actionMenuPopup;

    public FloatingButtonModule(AppCompatActivity activity,
                               FloatingActionButton fab,
                               WebView webView) {
        this.activity = activity;
        this.fab = fab;
        this.webView = webView;
    }

    /**
     * Setup floating button
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupFloatingButton() {
        // Hide the floating button
        fab.setVisibility(View.GONE);
        // Single-element arrays act as mutable state captured by the lambda, since local variables
        // it captures must be effectively final; they live across the touch events of one gesture.
        int[] initialPosition = new int[2];
        float[] downRawCoords = new float[2];
        boolean[] isDragging = new boolean[1];
        // This listener consumes the touch events, so the click listener below fires only through
        // performClick in handleFabTouch.
        fab.setOnTouchListener((v, event) -> handleFabTouch(initialPosition, downRawCoords, isDragging, v, event));
        fab.setOnClickListener(this::onFabClick);
    }

    /**
     * Handle FAB touch events for drag and click detection
     */
    private boolean handleFabTouch(int[] initialPosition, float[] downRawCoords, boolean[] isDragging, View view, MotionEvent event) {
        // Returning true for ACTION_DOWN is needed for the view to receive the later MOVE and UP
        // events of the same gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Record starting position
                initialPosition[0] = (int) fab.getX();
                initialPosition[1] = (int) fab.getY();
                // Raw screen coordinates are used because the button moves during the drag, which
                // would shift coordinates measured relative to the view itself.
                downRawCoords[0] = event.getRawX();
                downRawCoords[1] = event.getRawY();
                isDragging[0] = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                // Calculate movement distance
                float deltaX = event.getRawX() - downRawCoords[0];
                float deltaY = event.getRawY() - downRawCoords[1];

                // Start drag after exceeding threshold
                if (Math.abs(deltaX) > TOUCH_SLOP || Math.abs(deltaY) > TOUCH_SLOP) {
                    isDragging[0] = true;
                    // The position is always the start point plus the total offset, so increments
                    // are not accumulated between events.
                    fab.setX(initialPosition[0] + deltaX);
                    fab.setY(initialPosition[1] + deltaY);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (isDragging[0]) {
                    // Perform edge snap animation
                    performEdgeSnap();
                } else {
                    // Treat as a click
                    fab.performClick();
                }
                return true;

            default:
                // Other actions, including ACTION_CANCEL, are not consumed and trigger neither a
                // snap nor a click.
                return false;
        }
    }

    /**
     * Handle FAB click - toggle menu popup
     */
    private void onFabClick(View view) {
        toggleMenuPopup();
    }

    /**
     * Toggle menu popup visibility
     */
    private void toggleMenuPopup() {
        if (actionMenuPopup == null) {
            initMenuPopup();
        }

        // A second tap while the popup is showing closes it, which is what makes this a toggle.
        if (actionMenuPopup.isShowing()) {
            actionMenuPopup.dismiss();
        } else {
            // Show popup above FAB
            int offsetY = activity.getResources().getDimensionPixelSize(AppResources.dimen.popup_menu_vertical_offset);
            // showAsDropDown places the popup below its anchor; a y offset of minus the button
            // height and minus the dimension moves it above. For example, a 168 px button and a 24
            // px offset give -192.
            actionMenuPopup.showAsDropDown(fab, 0, -fab.getHeight() - offsetY);
        }
    }

    /**
     * Initialize the action menu popup
     */
    private void initMenuPopup() {
        // The content root is passed only so the inflated layout gets its layout parameters; false
        // keeps the view detached for the PopupWindow.
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        View menuView = LayoutInflater.from(activity).inflate(
                AppResources.layout.menu_layout, rootView, false);
        
        // Set up menu item click listeners
        menuView.findViewById(AppResources.id.menu_refresh).setOnClickListener(new FloatingButtonClickListener(this, 0));
        menuView.findViewById(AppResources.id.menu_home).setOnClickListener(new FloatingButtonClickListener(this, 1));
        menuView.findViewById(AppResources.id.menu_back).setOnClickListener(new FloatingButtonClickListener(this, 2));
        menuView.findViewById(AppResources.id.menu_forward).setOnClickListener(new FloatingButtonClickListener(this, 3));
        menuView.findViewById(AppResources.id.menu_exit).setOnClickListener(new FloatingButtonClickListener(this, 4));
        menuView.findViewById(AppResources.id.menu_clear_cache).setOnClickListener(new FloatingButtonClickListener(this, 5));

        // The final true makes the popup focusable, so it takes input and can be dismissed by
        // touching outside it.
        actionMenuPopup = new PopupWindow(menuView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        // The transparent background leaves only the inflated layout visible.
        actionMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionMenuPopup.setOutsideTouchable(true);
        actionMenuPopup.setElevation(16f);
    }

    // Public click handler methods for FloatingButtonClickListener

    public static void onRefreshClick(FloatingButtonModule module, View v) {
        module.reloadPage(v);
    }

    public static void onHomeClick(FloatingButtonModule module, View v) {
        module.loadHomePage(v);
    }

    public static void onBackClick(FloatingButtonModule module, View v) {
        module.goBackOrShowExit(v);
    }

    public static void onForwardClick(FloatingButtonModule module, View v) {
        module.goForward(v);
    }

    public static void onExitClick(FloatingButtonModule module, View v) {
        module.exitFromMenu(v);
    }

    public static void onClearCacheClick(FloatingButtonModule module, View v) {
        module.clearCacheFromMenu(v);
    }

    // Dialog button callbacks invoked via FloatingButtonDialogListener

    public static void onQuickCleanConfirmed(FloatingButtonModule module, DialogInterface dialog, int which) {
        module.performQuickClean(dialog, which);
    }

    public static void onDeepCleanWarningConfirmed(FloatingButtonModule module, DialogInterface dialog, int which) {
        module.showDeepCleanWarning(dialog, which);
    }

    public static void onDeepCleanConfirmed(FloatingButtonModule module, DialogInterface dialog, int which) {
        module.performDeepClean(dialog, which);
    }

    public static void onExitConfirmed(FloatingButtonModule module, DialogInterface dialog, int which) {
        module.finishActivity(dialog, which);
    }

    // Menu action handlers

    private void reloadPage(View view) {
        webView.reload();
        actionMenuPopup.dismiss();
    }

    private void loadHomePage(View view) {
        // The home URL comes from MainActivity; when hosted by another activity this entry only
        // closes the menu.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            webView.loadUrl(mainActivity.getBaseUrl());
        }
        actionMenuPopup.dismiss();
    }

    private void goBackOrShowExit(View view) {
        // At the start of the history, Back offers to exit instead of doing nothing.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showExitConfirmation();
        }
        actionMenuPopup.dismiss();
    }

    private void goForward(View view) {
        // At the end of the history nothing happens besides closing the menu.
        if (webView.canGoForward()) {
            webView.goForward();
        }
        actionMenuPopup.dismiss();
    }

    private void exitFromMenu(View view) {
        showExitConfirmation();
        actionMenuPopup.dismiss();
    }

    private void clearCacheFromMenu(View view) {
        clearAppCache();
        actionMenuPopup.dismiss();
    }

    /**
     * Perform edge snap animation for the floating button
     */
    private void performEdgeSnap() {
        // Calculate target X position (snap to left or right edge)
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // For example, on a 1080 px screen with a 160 px button, a center at 200 snaps to x 0, a
        // center at 900 snaps to x 920, and a center at 500 is below 540 and snaps to x 0.
        float fabCenterX = fab.getX() + (fab.getWidth() / 2f);

        float targetX;
        if (fabCenterX < screenWidth / 4f) {
            // Snap to left edge
            targetX = 0;
        } else if (fabCenterX > screenWidth * 3 / 4f) {
            // Snap to right edge
            targetX = screenWidth - fab.getWidth();
        } else {
            // Snap to closest edge
            targetX = (fabCenterX < screenWidth / 2f) ? 0 : screenWidth - fab.getWidth();
        }

        // Animate to target position
        fab.animate()
                .x(targetX)
                .setDuration(280)
                .start();
    }

    /**
     * Clear application cache and data with user confirmation.
     * Offers user a choice between Quick Clean and Deep Clean.
     */
    private void clearAppCache() {
        // Show options dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Clear Cache");
        builder.setMessage("Select cleaning scope:\n\n" +
                "• Quick Clean: Clear temporary files only\n" +
                "• Deep Clean: Includes login data and more");

        // Quick clean option
        builder.setPositiveButton("Quick Clean", new FloatingButtonDialogListener(this, 0));

        // Deep clean option
        // Deep Clean first opens a warning dialog; cleaning starts only after that dialog is
        // confirmed.
        builder.setNeutralButton("Deep Clean", new FloatingButtonDialogListener(this, 1));

        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton("Cancel", null);

        builder.create().show();
    }

    /**
     * Quick clean - only clear cache directories
     */
    private void performQuickClean(DialogInterface dialog, int which) {
        // Passing true also removes the WebView's disk cache files, not only its memory cache.
        webView.clearCache(true);
        clearCacheDirs();
        showToast("Cache cleared, reloading page");
        // Reloading fetches the page again with nothing cached; cookies and web storage are kept,
        // which is how this differs from the deep clean.
        webView.reload();
    }

    /**
     * Show deep clean warning before proceeding
     */
    private void showDeepCleanWarning(DialogInterface dialog, int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Warning");
        builder.setMessage("Deep cleaning will remove all website data (including login information). Continue?");
        // Only the OK button leads to performDeepClean; Cancel closes the warning without deleting
        // anything.
        builder.setPositiveButton("OK", new FloatingButtonDialogListener(this, 3));
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Deep clean - clear everything including cookies
     */
    private void performDeepClean(DialogInterface dialog, int which) {
        webView.clearCache(true);
        clearCacheDirs();

        CookieManager cookieManager = CookieManager.getInstance();
        // With a null callback the removal runs without notifying when it has finished.
        cookieManager.removeAllCookies(null);

        WebStorage webStorage = WebStorage.getInstance();
        // Clears data saved by the page's JavaScript storage APIs, which can include login state
        // kept outside cookies.
        webStorage.deleteAllData();

        showToast("Deep cleaning completed, reloading page");
        webView.reload();
    }

    /**
     * Shared cache directory clearing logic
     */
    private void clearCacheDirs() {
        File internalCacheDir = activity.getCacheDir();
        // The directory itself is removed along with its contents, and the boolean result is not
        // checked.
        deleteDir(internalCacheDir);

        File externalCacheDir = activity.getExternalCacheDir();
        // getExternalCacheDir can return null when shared storage is unavailable, so that
        // directory is skipped.
        if (externalCacheDir != null) {
            deleteDir(externalCacheDir);
        }
    }

    /**
     * Recursively delete directory
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    // Deletion stops at the first child that fails, and false is passed up through
                    // every level of the recursion.
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        }
        // A null path, or one that is neither a file nor a directory (for example, one that does
        // not exist), returns false.
        return false;
    }

    /**
     * Show app exit confirmation dialog
     */
    private void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Exit Application");
        builder.setMessage("Are you sure you want to exit the application?");
        builder.setPositiveButton("OK", new FloatingButtonDialogListener(this, 2));
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    private void finishActivity(DialogInterface dialog, int which) {
        // finishAndRemoveTask also removes the task from the recent apps list, unlike finish.
        activity.finishAndRemoveTask();
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
