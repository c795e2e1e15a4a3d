/*
 * Holds one goods entry: name, img, price and url, all plain strings.
 */
package com.garrivik.bean;

public class Goods {
	private String name;
	private String img;
	/**
	 * price is text, so no arithmetic, rounding or currency handling happens here.
	 */
	private String price;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
