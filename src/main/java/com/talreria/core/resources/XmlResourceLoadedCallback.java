package com.talreria.core.resources;

/**
 * Result callback of the CachingResourceManager loaders. It runs on a loader thread and may fire
 * twice (cached copy, then fresh copy), or with null when the resource is unavailable.
 */
public interface XmlResourceLoadedCallback<T> {
	/**
	 * resource is null when unavailable. A second call carries the fresh copy.
	 */
	void xmlResourceLoaded(T resource);
}
