package com.talreria.core.model;

import java.util.HashMap;

/**
 * Builds a model object from one parsed plist map (see CachingResourceManager.parseDocument).
 */
public interface TransferrableObjectFactory<T> {

	/**
	 * The values are strings, nested maps or lists, as the constructors cast them.
	 */
	T createObject(HashMap<String, ?> data);
}
