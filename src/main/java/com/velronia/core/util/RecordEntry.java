package com.velronia.core.util;

/**
 * A unit of work handed to a cache3.RecordListener.
 */
public class RecordEntry {
}
