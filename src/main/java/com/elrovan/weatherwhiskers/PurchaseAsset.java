package com.elrovan.weatherwhiskers;

public class PurchaseAsset {
	
	private String previewImage;
	private String previewImageName;
	
	/**
	 * The getter name uses a lowercase "p", unlike its setter.
	 */
	public String getpreviewImage() {
		return previewImage;
	}

	public void setPreviewImage(String previewImage) {
		this.previewImage = previewImage;
	}
	
	public String getPreviewImageName() {
		return previewImageName;
	}

	public void setPreviewImageName(String previewImageName) {
		this.previewImageName = previewImageName;
	}
}
