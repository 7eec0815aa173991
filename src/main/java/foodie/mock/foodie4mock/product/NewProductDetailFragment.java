package foodie.mock.foodie4mock.product;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.models.ProductItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Product detail whose sections (nutrients or features, warnings, manufacturer, properties and
 * alternatives) are the groups of an expandable list instead of tabs. The product info heads the
 * list, which fills the card's tab area.
 */
public class NewProductDetailFragment extends ProductDetailFragment {

	/**
	 * The sections in screen order, by the names ExpandableAdapter knows.
	 */
	protected List<String> names = new ArrayList<String>();

	@Override
	public void generateTabsContent() {
		names = new ArrayList<String>();
		boolean isProduct = product.getType().equals(ProductItem.ProductType.PT_PRODUCT);
		names.add(isProduct ? "Nutrients" : "Features");
		if (hasText(product.getHazards()) || hasText(product.getPrecautions())) {
			names.add("Warnings");
		}
		if (hasText(product.getManufacturers()) || hasText(product.getProducers()) || hasText(product.getDistributors())) {
			names.add("Manufacturer");
		}
		if (product.hasProperties()) {
			names.add("Properties");
		}
		if (!product.isUserItem()) {
			names.add("Alternatives");
		}

		TabHost cardTabs = mainView.getTabHost();

		newSection();
		View info = detach(isProduct ? generateInfoContent() : generateKTInfoContent());

		final ExpandableListView list = new ExpandableListView(root);
		list.addHeaderView(info, null, false);
		list.setAdapter(new ExpandableAdapter(root, root.getLayoutInflater(), this));

		// The card scrolls its tab area; stretched to that area, the list scrolls itself.
		((ScrollView) mainView.findViewById(R.id.inner_scroller)).setFillViewport(true);

		TabHost.TabSpec spec = cardTabs.newTabSpec(INFO_TAG);
		spec.setIndicator(root.getString(R.string.info));
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return list;
			}
		});
		cardTabs.addTab(spec);
	}

	/**
	 * The title of a section, from the string resource of that name.
	 */
	public String swedishTrigger(String key) {
		return root.getString(root.getResources().getIdentifier(key, "string", root.getPackageName()));
	}

	@Override
	public View generateNutrientContent() {
		newSection();
		return detach(super.generateNutrientContent());
	}

	@Override
	public View generateFeaturesContent() throws Exception {
		newSection();
		return detach(super.generateFeaturesContent());
	}

	@Override
	public View generateAlternativesContent() {
		newSection();
		return detach(super.generateAlternativesContent());
	}

	public View showWarnings() {
		return textSection(product.getHazards(), product.getPrecautions());
	}

	public View showManufacturerInfo() {
		return textSection(product.getManufacturers(), product.getProducers(), product.getDistributors());
	}

	/**
	 * Weights, measures and storage temperatures; a value whose unit is empty is left out.
	 */
	public View showPropertiesInfo() {
		LinearLayout rows = new LinearLayout(root);
		rows.setOrientation(LinearLayout.VERTICAL);
		addProperty(rows, R.string.net_weight, product.getNetWeight(), product.getNetWeightUnit());
		addProperty(rows, R.string.gross_weight, product.getGrossWeight(), product.getGrossWeightUnit());
		addProperty(rows, R.string.height, product.getHeight(), product.getHeightUnit());
		addProperty(rows, R.string.width, product.getWidth(), product.getWidthUnit());
		addProperty(rows, R.string.depth, product.getDepth(), product.getDepthUnit());
		addProperty(rows, R.string.temperature_storage_min, product.getTempStorageMin(), product.getTempUnit());
		addProperty(rows, R.string.temperature_storage_max, product.getTempStorageMax(), product.getTempUnit());
		return rows;
	}

	private void addProperty(LinearLayout rows, int name, int value, String unit) {
		if (unit == null || unit.isEmpty()) {
			return;
		}
		View row = root.getLayoutInflater().inflate(R.layout.product_feature_row, rows, false);
		((TextView) row.findViewById(R.id.name)).setText(name);
		((TextView) row.findViewById(R.id.value)).setText(value + " " + unit);
		rows.addView(row);
	}

	/**
	 * The given texts, the empty ones left out, one to a line.
	 */
	private View textSection(String... texts) {
		StringBuilder text = new StringBuilder();
		for (String part : texts) {
			if (hasText(part)) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(part.trim());
			}
		}
		TextView view = new TextView(root);
		view.setText(text.length() > 0 ? text : root.getText(R.string.no_info));
		view.setTextColor(root.getResources().getColor(R.color.black));
		return view;
	}

	private boolean hasText(String text) {
		return text != null && text.trim().length() > 0;
	}

	/**
	 * The base class builds each section into tabHost's content frame. Each section here gets a
	 * frame of its own, in a throwaway TabHost, so that the frame can become a row of the list.
	 */
	private void newSection() {
		TabHost host = new TabHost(root);
		TabWidget tabs = new TabWidget(root);
		tabs.setId(android.R.id.tabs);
		FrameLayout content = new FrameLayout(root);
		content.setId(android.R.id.tabcontent);
		host.addView(tabs);
		host.addView(content);
		host.setup();
		tabHost = host;
	}

	private View detach(View content) {
		((ViewGroup) content.getParent()).removeView(content);
		return content;
	}
}
