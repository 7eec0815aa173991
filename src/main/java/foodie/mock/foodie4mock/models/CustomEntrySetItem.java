package foodie.mock.foodie4mock.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A product collection shown on the home screen. The set list gives its texts and image; the
 * products arrive by a second request and are matched to the set by id.
 */
public class CustomEntrySetItem {
	private int id;
	private String static_id = "";
	private String image_url = "";
	private String title = "";
	private String body_text = "";
	private int sequence_num;
	private int num_results, tot_results;
	private ArrayList<ProductItem> products = new ArrayList<ProductItem>();
	private List<String> prod_images = new ArrayList<String>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStaticId() {
		return static_id;
	}

	public void setStaticId(String static_id) {
		this.static_id = static_id;
	}

	public String getImageUrl() {
		return image_url;
	}

	public void setImageUrl(String image_url) {
		this.image_url = image_url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBodyText() {
		return body_text;
	}

	public void setBodyText(String body_text) {
		this.body_text = body_text;
	}

	public void setSequenceNum(int sequence_num) {
		this.sequence_num = sequence_num;
	}

	public void setNum_results(int num_results) {
		this.num_results = num_results;
	}

	public void setTot_results(int tot_results) {
		this.tot_results = tot_results;
	}

	public ArrayList<ProductItem> getProductsList() {
		return products;
	}

	public void setProductsList(ArrayList<ProductItem> products) {
		this.products = products;
	}

	/**
	 * Image URLs of the set's products, for the collection's preview.
	 */
	public List<String> getProdImagesList() {
		return prod_images;
	}

	public void setProdImagesList(List<String> prod_images) {
		this.prod_images = prod_images;
	}
}
