package foodie.catalogue;

/**
 * A published catalogue of the catalogue service: its document name (docID), title, document id
 * (imgID, which names its cover image) and publisher. Once the embed list has been read, the item
 * also knows the embed configuration that shows it.
 */
public class CatalogueItem {
	protected static final String VIEWER_BASE = "https://catalogues.example/";
	protected static final String IMAGE_BASE = "https://image.catalogues.example/";

	private String docID;
	private String title;
	private String imgID;
	private String username;
	private String dataConfigID;
	private String documentID;

	public String getDocID() {
		return docID;
	}

	public void setDocID(String docID) {
		this.docID = docID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setImgID(String imgID) {
		this.imgID = imgID;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setDataConfigID(String dataConfigID) {
		this.dataConfigID = dataConfigID;
	}

	public void setDocumentID(String documentID) {
		this.documentID = documentID;
	}

	/**
	 * The cover page thumbnail.
	 */
	public String getImageUrl() {
		return System.getProperty("foodie.catalogue_image_url", IMAGE_BASE) + imgID + "/jpg/page_1_thumb_large.jpg";
	}

	/**
	 * The embed viewer when an embed configuration is known, otherwise the document's own page.
	 */
	public String getCatalogueUrl() {
		if (dataConfigID != null) {
			return VIEWER_BASE + "embed.html?d=" + documentID + "&u=" + username + "#" + dataConfigID;
		}
		return VIEWER_BASE + username + "/docs/" + docID;
	}
}
