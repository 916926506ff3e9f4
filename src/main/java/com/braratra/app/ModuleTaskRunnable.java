/*
 * A Runnable that defers one module call by kind: 0 starts DownloadModule's storage-permission
 * request, and any other value reports an upload timeout to FileUploadModule.
 */
package com.braratra.app;

public final class ModuleTaskRunnable implements Runnable {
    public final int kind;       // 0=DownloadModule, otherwise FileUploadModule
    public final Object target;

    public ModuleTaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                DownloadModule.launchStoragePermissionRequest((DownloadModule) target);
                return;
            // Every non-zero kind lands here, so target must then be a FileUploadModule.
            default:
                FileUploadModule.onUploadTimeout((FileUploadModule) target);
                return;
        }
    }
}
