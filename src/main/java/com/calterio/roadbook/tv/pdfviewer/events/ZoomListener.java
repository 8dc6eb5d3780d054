/*
 * Zoom callbacks. zoomChanged reports the new and old values, and commitZoom finalizes the zoom.
 * The nested CommitZoomEvent delivers commitZoom through SafeEvent.
 */
package com.calterio.roadbook.tv.pdfviewer.events;

public interface ZoomListener {

    void zoomChanged(float newZoom, float oldZoom);

    void commitZoom();

    class CommitZoomEvent extends SafeEvent<ZoomListener> {

        @Override
        public void dispatchSafely(ZoomListener listener) {
            listener.commitZoom();
        }
    }
}
