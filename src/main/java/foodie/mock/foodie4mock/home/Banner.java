/*
 * Plain state for the rotating home banner: its images, how many seconds each one stays, and the
 * index of the image shown now, which callers advance with setCurrentImage.
 */
package foodie.mock.foodie4mock.home;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen banner: its images, shown in turn every speed seconds.
 */
public class Banner {

	public enum BannerType {
		CAROUSEL,
		FADE
	}

	public enum BannerOrientation {
		PORTRAIT,
		HORIZONTAL
	}

	/**
	 * Seconds each image stays, until setSpeed gives another value.
	 */
	private int speed = 10;
	private BannerType type;
	private BannerOrientation orientation;
	private List<BannerImage> images = new ArrayList<BannerImage>();
	/**
	 * Starts at 0, the first image; setImages leaves it unchanged.
	 */
	private int currentImage = 0;

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setType(BannerType type) {
		this.type = type;
	}

	public void setOrientation(BannerOrientation orientation) {
		this.orientation = orientation;
	}

	public List<BannerImage> getImages() {
		return images;
	}

	public void setImages(List<BannerImage> images) {
		this.images = images;
	}

	/**
	 * Index of the image shown now.
	 */
	public int getCurrentImage() {
		return currentImage;
	}

	public void setCurrentImage(int currentImage) {
		this.currentImage = currentImage;
	}
}
