/*
 * Plain data holder describing one notification: id, texts, an icon and background URL, a message
 * type code and text colours. Fields are public and also reachable through getters and setters.
 * Every setter returns this so calls can be chained, e.g. new NotifyBean().setId(x).setTitle(y).
 */
package com.dordania.notify;

public class NotifyBean {
	
	public String id;
	public String title;
	public String content;
	public String defaultIcon = null;
	
	public String urlBackground;

	public String msgType;
	public int titleColor = 0xFFFFFFFF;
	public int contentColor = 0xFFFFFFFF;
	
	public NotifyBean(){}
	
	/**
	 * Leaves id, defaultIcon and msgType null and keeps both colours at their defaults.
	 */
	public NotifyBean(String title, String content, String urlBackground) {
		this.title = title;
		this.content = content;
		this.urlBackground = urlBackground;
	}

	public String getId() {
		return id;
	}

	public NotifyBean setId(String id) {
		this.id = id;
		return this;
	}
	
	public String getTitle() {
		return title;
	}

	public NotifyBean setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getContent() {
		return content;
	}

	public NotifyBean setContent(String content) {
		this.content = content;
		return this;
	}

	public String getDefaultIcon() {
		return defaultIcon;
	}

	public NotifyBean setDefaultIcon(String defaultIcon) {
		this.defaultIcon = defaultIcon;
		return this;
	}

	public String getUrlBackground() {
		return urlBackground;
	}

	public NotifyBean setUrlBackground(String urlBackground) {
		this.urlBackground = urlBackground;
		return this;
	}
	
	public int getTitleColor() {
		return titleColor;
	}

	public NotifyBean setTitleColor(int titleColor) {
		this.titleColor = titleColor;
		return this;
	}

	public int getContentColor() {
		return contentColor;
	}

	public NotifyBean setContentColor(int contentColor) {
		this.contentColor = contentColor;
		return this;
	}
	
	public String getMsgType() {
		return msgType;
	}

	public NotifyBean setMsgType(String msgType) {
		this.msgType = msgType;
		return this;
	}
	
	/**
	 * String codes for msgType; setMsgType accepts any string, not only these.
	 */
	public static class MsgType {
		public static final String Default = "1";

		public static final String JustImg = "2";

		public static final String TxtAndImg = "3";
	}

	/**
	 * String fields are wrapped in single quotes, so null prints as 'null'; colours print as
	 * signed ints, so the default 0xFFFFFFFF shows as -1.
	 */
	@Override
	public String toString() {
		return "NotifyBean{" +
				"id='" + id + '\'' +
				", title='" + title + '\'' +
				", content='" + content + '\'' +
				", defaultIcon='" + defaultIcon + '\'' +
				", urlBackground='" + urlBackground + '\'' +
				", msgType='" + msgType + '\'' +
				", titleColor=" + titleColor +
				", contentColor=" + contentColor +
				'}';
	}
}
