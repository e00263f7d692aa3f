/*
 * Mutable plan holder with getters and setters only; prices and days are 0 and info is null until
 * they are set, and no field is validated.
 */
package com.solnerel.data;

/** One VIP plan of the buy page: Alipay price, WeChat price, struck-through old price, days and label. */
public class PriceItem {
	private float price, altPrice, oldPrice;
	private int days;
	private String info;

	public float getPrice() { return price; }
	public void setPrice(float price) { this.price = price; }
	public float getAltPrice() { return altPrice; }
	public void setAltPrice(float altPrice) { this.altPrice = altPrice; }
	public float getOldPrice() { return oldPrice; }
	public void setOldPrice(float oldPrice) { this.oldPrice = oldPrice; }
	public int getDays() { return days; }
	public void setDays(int days) { this.days = days; }
	public String getInfo() { return info; }
	public void setInfo(String info) { this.info = info; }
}
