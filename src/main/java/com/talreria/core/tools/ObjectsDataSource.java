package com.talreria.core.tools;

/**
 * Data source of serialised objects. Only an unused field of CachingResourceManager refers to it.
 */
public class ObjectsDataSource {
}
