/*
 * Holds one pack preview image and its name, filled by Packs.updatePackList from each
 * "previewImages" entry's previewImage and previewName fields.
 */
package com.elrovan.weatherwhiskers;

public class PurchaseAsset {
	
	private String previewImage;
	private String previewImageName;
	
	public String getPreviewImage() {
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
