// Stand-in for the push service's notification layout (com.urbanairship.push), which can't be had
// here: the resource ids PushManager.deliver builds a push's notification from.
package com.urbanairship.push;

public class CustomPushNotificationBuilder {

	public int statusBarIconDrawableId;
	public int layout;
	public int layoutIconDrawableId;
	public int layoutIconId;
	public int layoutSubjectId;
	public int layoutMessageId;
}
