/*
 * SafeEvent whose dispatch asks the given listener to toggle its zoom controls.
 */
package com.calterio.roadbook.tv.pdfviewer.events;

public class BringUpZoomControlsEvent extends SafeEvent<BringUpZoomControlsListener> {

    @Override
    public void dispatchSafely(BringUpZoomControlsListener listener) {
        listener.toggleZoomControls();
    }

}
