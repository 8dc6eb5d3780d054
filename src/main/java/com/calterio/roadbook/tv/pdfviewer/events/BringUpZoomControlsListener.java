/*
 * Callback for receivers that show or hide their zoom controls on request.
 */
package com.calterio.roadbook.tv.pdfviewer.events;

public interface BringUpZoomControlsListener {

    void toggleZoomControls();
}
