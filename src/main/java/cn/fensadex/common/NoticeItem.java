/*
 * One scheduled notice: title, optional url, text, and due time in whole epoch minutes.
 */
package cn.fensadex.common;

class NoticeItem {


	final NoticeScheduler owner;
	public String title;
	public String url;
	public String text;
	public int time;

	NoticeItem(NoticeScheduler owner) {
		this.owner = owner;
	}
	


}
