package com.talreria.core.model;

import java.io.Serializable;

/**
 * A stored passkey and its two flags, which PasskeysManager derives from the key text.
 */
public class Passkey implements Serializable {

	private static final long serialVersionUID = -2760394918453087314L;

	private String key;
	/**
	 * The flags are serialized with the key, so a stored passkey reads back with the flags it had
	 * when written.
	 */
	private boolean hidden;
	private boolean swappable;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isSwappable() {
		return swappable;
	}

	public void setSwappable(boolean swappable) {
		this.swappable = swappable;
	}
}
