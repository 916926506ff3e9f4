/*
 * Routes activity results to static handlers of FileUploadModule or DownloadModule by kind. Kind 0
 * passes an ActivityResult from the file chooser, 1 a permission map, and any other kind a single
 * permission Boolean to DownloadModule. target has to be the module type that kind expects, or the
 * casts fail.
 */
package com.braratra.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class ModuleResultCallback implements ActivityResultCallback {
    public final int kind;       // 0 and 1=FileUploadModule, otherwise DownloadModule
    public final Object target;

    public ModuleResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 0:
                FileUploadModule.onFileChooserResult((FileUploadModule) target,
                        (ActivityResult) result);
                return;
            case 1:
                // Unchecked cast: the map goes from permission name to granted flag.
                FileUploadModule.onPermissionResult((FileUploadModule) target,
                        (Map<String, Boolean>) result);
                return;
            // Every kind other than 0 and 1 is treated as a DownloadModule permission result.
            default:
                DownloadModule.onPermissionResult((DownloadModule) target,
                        (Boolean) result);
                return;
        }
    }
}
