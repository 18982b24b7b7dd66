/*
 * Plain holder for one cat asset's image paths, symbol font, color code and commentary texts, all
 * kept as strings. The no-argument constructor leaves every field null. Each setter stores its
 * value unchanged and each getter returns it, so callers fill an instance field by field before
 * reading it.
 */
package com.elrovan.weatherwhiskers;

public class Asset {
    private String catBgImagePortrait;
    private String catBgImageLandscape;
    private String catHeadImage;
    private String widgetSymbolImage;
    private String symbolFont;
    private String colorCode;
    private String commentary;
    private String widgetCommentary;
    
    public Asset() {};

	public String getCatBgImagePortrait() {
		return catBgImagePortrait;
	}

	public void setCatBgImagePortrait(String catBgImagePortrait) {
		this.catBgImagePortrait = catBgImagePortrait;
	}

	public String getCatBgImageLandscape() {
		return catBgImageLandscape;
	}

	public void setCatBgImageLandscape(String catBgImageLandscape) {
		this.catBgImageLandscape = catBgImageLandscape;
	}

	public String getCatHeadImage() {
		return catHeadImage;
	}

	public void setCatHeadImage(String catHeadImage) {
		this.catHeadImage = catHeadImage;
	}
	
	public String getWidgetSymbolImage() {
		return widgetSymbolImage;
	}

	public void setWidgetSymbolImage(String widgetSymbolImage) {
		this.widgetSymbolImage = widgetSymbolImage;
	}
	
	public String getSymbolFont() {
		return symbolFont;
	}

	public void setSymbolFont(String symbolFont) {
		this.symbolFont = symbolFont;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public String getCommentary() {
		return commentary;
	}

	public void setCommentary(String commentary) {
		this.commentary = commentary;
	}

	public String getWidgetCommentary() {
		return widgetCommentary;
	}

	public void setWidgetCommentary(String widgetCommentary) {
		this.widgetCommentary = widgetCommentary;
	}

}
