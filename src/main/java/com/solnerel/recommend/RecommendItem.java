/*
 * A plain holder for six strings with getter and setter pairs; nothing is validated and every
 * field stays null until it is set. Tests compare getPackageName with the running app's package.
 */
package com.solnerel.recommend;

/** One recommended app from the recommend XML's pinfo entry. */
public class RecommendItem {
	private String mode, name, purl, packageName, picUrl, info;

	public void setMode(String mode) { this.mode = mode; }
	public String getMode() { return mode; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setPurl(String purl) { this.purl = purl; }
	public String getPurl() { return purl; }
	public void setPackageName(String packageName) { this.packageName = packageName; }
	public String getPackageName() { return packageName; }
	public void setPicUrl(String picUrl) { this.picUrl = picUrl; }
	public String getPicUrl() { return picUrl; }
	public void setInfo(String info) { this.info = info; }
	public String getInfo() { return info; }
}
