/*
 * Shows offer categories from /api/entry/ads as an expandable list. customCategoryConvert rebuilds
 * a two-level tree from the flat list of received children, using the group named ads_root.
 * onQueryComplete then adds custom entries to the tree's children, sorts them and binds them to
 * ProductsCategoryWithOffersAdapter. A follow-up CategoryInfoTask fetches category info, which the
 * second onQueryComplete turns into image GUIDs before refreshing the adapter. Tapping a group
 * with fewer than two children, or any child, opens a ProductAdsFragment for that category.
 */
package foodie.mock.foodie4mock.categories;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.util.CacheUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class OfferCategoriesFragment extends ProductCategoriesFragment implements CategoryInfoTask.CategoryInfoListener {

    @Override
    protected String getFunction() {
        return "/api/entry/ads";
    }

    @Override
    protected Bundle createCategoryArguments(String category_id) {
        // Categories only are requested, and the id is sent unless it is 0, which leaves the
        // request without a category_id.
        Bundle params = new Bundle();
        params.putBoolean("only_categories", true);
        if (!category_id.contentEquals("0")) {
            params.putString("category_id", category_id);
        }
        return params;
    }

    @Override
    protected ProductGroup customCategoryConvert(ProductGroup category, boolean toplevel) {

        // The group named ads_root lists the ids of its level-1 children, and each of those lists
        // the ids of its level-2 children. Ids are compared as strings, so an ads_root listing 12
        // attaches the level-1 group whose id is "12". Without ads_root the method returns null.
        List<ProductGroup> all_children = category.getChildren();
        ProductGroup root = null;
        for (int i = 0 ; i < all_children.size() ; i++) {
            ProductGroup pg = all_children.get(i);
            if (pg.getName().contentEquals("ads_root")) {
                root = pg;
                break;
            }
        }
        if (root == null) {
            return null;
        }

        List<Integer> childIdList = root.getChildIdList();
        // Each listed id is checked against every child; the level check keeps a group of another
        // level with the same id from being attached here.
        for (int i=0; i< childIdList.size(); i++) {
            for (int j=0; j< all_children.size(); j++) {
                if (all_children.get(j).getId().contentEquals("" + String.valueOf(childIdList.get(i)))
                    && all_children.get(j).getLevel() == 1) {
                    root.addChild(all_children.get(j));
                }
            }
        }

        for (int i=0; i < root.getChildren().size(); i++) {
            List<Integer> childIdList2 = root.getChildren().get(i).getChildIdList();
            for (int j=0; j< childIdList2.size(); j++) {
                for (int k=0; k< all_children.size(); k++) {
                    if (all_children.get(k).getId().contentEquals("" + String.valueOf(childIdList2.get(j)))
                        && all_children.get(k).getLevel() == 2) {
                        root.getChildren().get(i).addChild(all_children.get(k));
                    }
                }
            }
        }

        return root;
    }

    @Override
    public void onQueryComplete(boolean success, ProductGroup category, boolean toplevel) {
        if (success) {
            root.agent.logEvent("Products - Category Offers Opened");
            layout.findViewById(R.id.progressloader).setVisibility(View.GONE);
            ProductGroup cat;
            try {
                // A null result makes cat.getChildren throw, so a reply without ads_root ends in
                // the no-items view.
                cat = customCategoryConvert(category, true);
                children = cat.getChildren();
            } catch (Exception e) {
                layout.findViewById(R.id.noitems).setVisibility(View.VISIBLE);
                return;
            }
            topList = new ArrayList<ProductGroup>(children);

            // Add special categories
            topList = addCustomCategories(topList);

            Collections.sort(topList);

            layout.findViewById(R.id.progressloader).setVisibility(View.GONE);
            listView = (ExpandableListView) layout.findViewById(R.id.product_exp_list);
            listView.setSelector(R.drawable.listview_selector);
            oAdapter = new ProductsCategoryWithOffersAdapter(root, topList);
            oAdapter.setImageLoader(imageLoader);
            if (listView != null) listView.setAdapter(oAdapter);
            oAdapter.updateList(topList);
            oAdapter.notifyDataSetChanged();

            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                    // Site specific calls
                    if (customGroupClick(topList.get(groupPosition).getId())) return true;

                    // The position of a collapsed group is recorded in expPositions, once per
                    // position.
                    if (!parent.isGroupExpanded(groupPosition) &&
                            !expPositions.contains(groupPosition)) {
                        expPositions.add(Integer.valueOf(groupPosition));
                    }
                    // A group with fewer than two children by both counts opens directly as a
                    // product list; returning true keeps the list from expanding it.
                    if (topList.get(groupPosition).getNumChildren() < 2 &&
                            topList.get(groupPosition).getChildren().size() < 2) {
                        ProductAdsFragment frag = new ProductAdsFragment();
                        // The fragment's own arguments bundle is modified and passed on, so
                        // category_ids and show_items also stay set on this fragment.
                        Bundle args = getArguments();
                        args.putString("category_ids", topList.get(groupPosition).getId());
                        args.putBoolean("show_items", topList.get(groupPosition).isShowItems());
                        frag.setArguments(args);
                        frag.setHasOptionsMenu(true);
                        root.agent.logEvent("Products - Sub Category Opened");
                        root.pushFragment(frag, "productlist");
                        root.getActionBar().setTitle(Util.capitalize(topList.get(groupPosition).getName()));
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Clicks are turned off while the fragment is pushed; returning false leaves
                    // default child handling to the list.
                    listView.setClickable(false);
                    Bundle args = getArguments();
                    args.putString("category_ids", topList.get(groupPosition).getChildren().get(childPosition).getId());
                    ProductAdsFragment frag = new ProductAdsFragment();
                    frag.setArguments(args);
                    root.pushFragment(frag, "productlist");
                    listView.setClickable(true);
                    return false;
                }

            });

            try {
                Bundle params = new Bundle();
                String idstring ="";
                // Top category ids are joined with commas, e.g. ids 3 and 7 give "3,7", so one
                // request covers every category.
                for (int i=0; i<topList.size(); i++) {
                    if (i>0) {idstring += ",";}
                    idstring += topList.get(i).getId();
                }
                params.putString("category_ids", idstring);
                String lang = root.getCurrentUser().getSelectedStoreCountry();
                if (lang.equals("")) {
                    lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
                }
                params.putString("language", lang);
                CategoryInfoTask infoTask = new CategoryInfoTask(root, "/api/entry/category_info", params, listener);
                // Cached for 24 hours under DOMAIN, with a key built from the function, params,
                // store GUID and tenant id, so a different language or store gets its own entry.
                CacheInfo cacheInfo = new CacheInfo();
                cacheInfo.cachedHours = 24;
                cacheInfo.namespace = DOMAIN;
                cacheInfo.cacheKey = CacheUtil.generateCacheKey("/api/entry/category_info", params, root.getCurrentUser().getStoreGuid(), root.getAppPreferences().getInt("tenant_id",0));
                infoTask.setCacheInfo(cacheInfo);
                infoTask.execute();
            } catch (Exception e) {
                // If the info request cannot be started, the error is only printed and the list
                // stays without images.
                e.printStackTrace();
            }
        } else {
            // On failure the progress bar is hidden, and the error text is shown if the layout has
            // the loader text view.
            Resources res = root.getResources();
            layout.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
            TextView tv = (TextView) layout.findViewById(R.id.loadertext);
            if (tv != null) {
                tv.setText(res.getText(R.string.error_perform_action));
                tv.setTextColor(res.getColor(R.color.errortext));
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onQueryComplete(boolean success, HashMap<Integer, String> result) {
        // Each top category is matched by its id parsed as an integer; groups missing from the map
        // keep their current image.
        for (int i=0 ; i < topList.size() ; i++) {
            ProductGroup pg = topList.get(i);
            if (result.containsKey(Integer.parseInt(pg.getId()))) {
                pg.setImageGuid(result.get(Integer.parseInt(pg.getId())));
            }
        }
        oAdapter.notifyDataSetChanged();
    }
}
