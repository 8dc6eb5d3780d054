package com.calterio.roadbook.tv.connect;

/**
 * Marks the objects that carry a request or response's JSON.
 */
public class JSONDataFlag {
}
