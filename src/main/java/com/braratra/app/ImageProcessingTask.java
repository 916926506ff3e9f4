/*
 * A Runnable that calls one ImageProcessingModule method with its stored text, chosen by kind, so
 * that executor submissions, main-thread posts and dialog items can all use one class. Depending
 * on kind, text is an image URL, a toast message or decoded QR content. Kinds 1 and 5 are queued
 * to the executor, while kinds 0 and 2 are posted to the main looper.
 */
package com.braratra.app;

public final class ImageProcessingTask implements Runnable {
    public final int kind;           // 0=ShowResult, 1=SaveFromUrl, 2=Toast, 3=SaveImage, 4=ScanQR, otherwise RecognizeQR
    public final ImageProcessingModule module;
    public final String text;

    public ImageProcessingTask(ImageProcessingModule module, String text, int kind) {
        this.kind = kind;
        this.module = module;
        this.text = text;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                module.runShowQRCodeResult(text);
                return;
            case 1:
                module.runSaveImageFromUrl(text);
                return;
            case 2:
                module.runShowToast(text);
                return;
            case 3:
                module.runSaveImage(text);
                return;
            case 4:
                module.runScanQRCode(text);
                return;
            // Serves kind 5, used by recognizeQRCode, and any other kind that no case matches.
            default:
                module.runRecognizeQRCode(text);
                return;
        }
    }
}
