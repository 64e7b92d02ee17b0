/*
 * Plain data holder for one home-page ad: its image address, the link it opens and a description,
 * each set through a setter.
 */
package Index;

/**
 * 首页广告图：图片地址、链接和说明
 */
public class AdXmlItem {
	private String imgUrl;
	private String linkTo;
	private String description;

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getLinkTo() {
		return linkTo;
	}

	public void setLinkTo(String linkTo) {
		this.linkTo = linkTo;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
