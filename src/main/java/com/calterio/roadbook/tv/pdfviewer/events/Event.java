/*
 * Generic event contract: dispatchOn delivers the event to a listener passed as Object.
 */
package com.calterio.roadbook.tv.pdfviewer.events;

public interface Event<T> {

    void dispatchOn(Object listener);

}
