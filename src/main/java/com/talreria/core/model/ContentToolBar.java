/*
 * Holds the settings for a content toolbar: an opacity value, an optional rating control, and
 * lists of buttons and menus, where each menu holds its own buttons. The public string constants
 * name element, rating-control, button and attribute types; nothing in this class reads them.
 */
package com.talreria.core.model;

import java.util.ArrayList;

public class ContentToolBar {
	public static String ELEMENT_TYPE_BUTTON = "button";
	public static String ELEMENT_TYPE_MENU = "menu";
	public static String ELEMENT_TYPE_RATECONTROL = "rateControl";

	public static String RATECONTROL_TYPE_INLINE = "inline";
	public static String RATECONTROL_TYPE_POPUP = "popup";

	
	public static String BUTTON_TYPE_BOOKMARK = "bookmark";
	public static String BUTTON_TYPE_TWITTER = "twitter";
	public static String BUTTON_TYPE_FACEBOOK = "facebook";
	public static String BUTTON_TYPE_RATE = "rate";
	public static String BUTTON_TYPE_EMAIL = "email";
	public static String BUTTON_TYPE_GENERIC = "generic";
	

	public static String ATTRIBUTE_TYPE = "type";
	public static String ATTRIBUTE_IMG = "img";
	public static String ATTRIBUTE_HREF = "href";
	public static String ATTRIBUTE_ALT = "alt";
	
	
	private int opacity;
	private boolean rateControl = false;
	/**
	 * Starts as "inline", the same text as RATECONTROL_TYPE_INLINE, so a toolbar whose type is
	 * never set reports the inline type.
	 */
	private String rateControlType = "inline";
	private String rateControlImg;
	/**
	 * Both lists start empty, not null. The getters return these same lists, so callers that add
	 * to them change this toolbar, and the setters replace them outright.
	 */
	private ArrayList<ToolbarButton> buttonList = new ArrayList<ToolbarButton>();
	private ArrayList<ToolbarMenu> menuList = new ArrayList<ToolbarMenu>();
	
	
	public int getOpacity() {
		return opacity;
	}
	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}
	public boolean isRateControl() {
		return rateControl;
	}
	public void setRateControl(boolean rateControl) {
		this.rateControl = rateControl;
	}
	public String getRateControlType() {
		return rateControlType;
	}
	public void setRateControlType(String rateControlType) {
		this.rateControlType = rateControlType;
	}
	public String getRateControlImg() {
		return rateControlImg;
	}
	public void setRateControlImg(String rateControlImg) {
		this.rateControlImg = rateControlImg;
	}
	public ArrayList<ToolbarButton> getButtonList() {
		return buttonList;
	}
	public void setButtonList(ArrayList<ToolbarButton> buttonList) {
		this.buttonList = buttonList;
	}
	public ArrayList<ToolbarMenu> getMenuList() {
		return menuList;
	}
	public void setMenuList(ArrayList<ToolbarMenu> menuList) {
		this.menuList = menuList;
	}
	
	

	/**
	 * A non-static inner class, so each instance is tied to a ContentToolBar and is created as
	 * toolBar.new ToolbarMenu().
	 */
	public class ToolbarMenu {
		private String img;
		private String alt;
		private ArrayList<ToolbarButton> buttonList = new ArrayList<ToolbarButton>();

		public String getImg() {
			return img;
		}

		public void setImg(String img) {
			this.img = img;
		}

		public ArrayList<ToolbarButton> getButtonList() {
			return buttonList;
		}

		public void setButtonList(ArrayList<ToolbarButton> buttonList) {
			this.buttonList = buttonList;
		}

		public String getAlt() {
			return alt;
		}

		public void setAlt(String alt) {
			this.alt = alt;
		}
		
	}

	/**
	 * Also a non-static inner class, created through an enclosing toolbar. type is a free string;
	 * nothing here checks it against the BUTTON_TYPE constants.
	 */
	public class ToolbarButton {
		private String type;
		private String img;
		private String alt;
		private String href;
		private String id;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getImg() {
			return img;
		}

		public void setImg(String img) {
			this.img = img;
		}

		public String getAlt() {
			return alt;
		}

		public void setAlt(String alt) {
			this.alt = alt;
		}

		public String getHref() {
			return href;
		}

		public void setHref(String href) {
			this.href = href;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
		
		

	}

}
