/*
 * Data holder for one blog post that can also travel through a Parcel. writeToParcel and the
 * Parcel constructor write and read the fields in one fixed order, and CREATOR is what Android
 * calls to rebuild a post on the receiving side.
 */
package foodie.mock.foodie4mock.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A blog post. Parcelable, because the home screen hands its posts to the blog list in a Bundle.
 */
public class Blog implements Parcelable {
	private String title = "";
	private String html_content = "";
	private String image_url = "";
	/**
	 * Dimensions of the post image, both 0 until set.
	 */
	private int image_width, image_height;
	private Date date, modified;
	/**
	 * Banners open a post by its slug.
	 */
	private String slug = "";

	public Blog() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHtmlContent() {
		return html_content;
	}

	public void setHtmlContent(String html_content) {
		this.html_content = html_content;
	}

	public String getImageUrl() {
		return image_url;
	}

	public void setImageUrl(String image_url) {
		this.image_url = image_url;
	}

	public int getImageWidth() {
		return image_width;
	}

	public void setImageWidth(int image_width) {
		this.image_width = image_width;
	}

	public int getImageHeight() {
		return image_height;
	}

	public void setImageHeight(int image_height) {
		this.image_height = image_height;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	@Override
	public int describeContents() {
		// No field is a file descriptor, so no special contents are flagged.
		return 0;
	}

	/**
	 * Dates travel as milliseconds, -1 standing for none.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(html_content);
		out.writeString(image_url);
		out.writeInt(image_width);
		out.writeInt(image_height);
		// Writes in the same order the Parcel constructor reads. A new field must go in the same
		// place in both methods, or every later field is read from the wrong slot.
		out.writeLong(date != null ? date.getTime() : -1);
		out.writeLong(modified != null ? modified.getTime() : -1);
		out.writeString(slug);
	}

	protected Blog(Parcel in) {
		title = in.readString();
		html_content = in.readString();
		image_url = in.readString();
		image_width = in.readInt();
		image_height = in.readInt();
		long time = in.readLong();
		date = time != -1 ? new Date(time) : null;
		time = in.readLong();
		modified = time != -1 ? new Date(time) : null;
		slug = in.readString();
	}

	public static final Parcelable.Creator<Blog> CREATOR = new Parcelable.Creator<Blog>() {
		@Override
		public Blog createFromParcel(Parcel in) {
			return new Blog(in);
		}

		@Override
		public Blog[] newArray(int size) {
			// Lets Android allocate arrays of posts, for example when reading a list of them back
			// out of a Bundle.
			return new Blog[size];
		}
	};
}
