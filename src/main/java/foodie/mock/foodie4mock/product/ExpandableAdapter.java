/*
 * Feeds an expandable list with one group per entry in the fragment's names collection, and each
 * group holds exactly one child. The group row shows a localized title that the fragment's
 * swedishTrigger returns for a key picked from the section name. The child row is a content view
 * built by the matching fragment method. Both view methods walk names up to the requested position
 * and match the name case-insensitively. Group ids are positions, so names must keep its order
 * while the list is shown.
 */
package foodie.mock.foodie4mock.product;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;

//binds the product detail sections of the fragment to the expandable list views
    class ExpandableAdapter extends BaseExpandableListAdapter {
        MasterFragmentActivity root;
        LayoutInflater layoutInflater;
        /**
         * Supplies the section list (names) and the title and content builders. Every view method
         * reads it at call time.
         */
        NewProductDetailFragment fragment;

        public ExpandableAdapter(MasterFragmentActivity root, LayoutInflater layoutInflater, NewProductDetailFragment fragment) {
            this.root = root;
            this.layoutInflater = layoutInflater;
            this.fragment = fragment;
        }

        @Override
        public int getGroupCount() {
            // The count follows names.size() on every call, so added or removed names show up on
            // the next refresh.
            return fragment.names.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every section has a single child, which is the whole content view for that section.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The single child is reached only through its group, so no child object is returned
            // and its id is always 0.
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            // Ids equal positions, so they stay stable only while names is not reordered.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Inflated without a parent. A recycled convertView skips this step and keeps its
                // layout.
                convertView = layoutInflater.inflate(R.layout.expandable_list_group, null);

            }
            TextView txtView = (TextView) convertView.findViewById(R.id.listTitle);
            int pos = 0;
            // names is walked with a counter rather than indexed, and the entry whose count equals
            // groupPosition is used. For example, groupPosition 2 picks the third name.
            for (String name : fragment.names) {
                if (groupPosition == pos) {
                    // Section names map to different title keys: Warnings to precautions,
                    // Manufacturer to origin, Properties to product_properties, Nutrients to
                    // nutrition and Alternatives to product_alternatives.
                    if (name.equalsIgnoreCase("Features")) {
                        txtView.setText(fragment.swedishTrigger("features"));
                    } else if (name.equalsIgnoreCase("Warnings")) {
                        txtView.setText(fragment.swedishTrigger("precautions"));
                    } else if (name.equalsIgnoreCase("Manufacturer")) {
                        txtView.setText(fragment.swedishTrigger("origin"));
                    } else if (name.equalsIgnoreCase("Properties")) {
                        txtView.setText(fragment.swedishTrigger("product_properties"));
                    } else if (name.equalsIgnoreCase("Nutrients")) {
                        txtView.setText(fragment.swedishTrigger("nutrition"));
                    } else if (name.equalsIgnoreCase("Alternatives")) {
                        txtView.setText(fragment.swedishTrigger("product_alternatives"));
                    }
                    txtView.setTextSize(15);
                }
                pos++;
            }
            convertView.invalidate();
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The passed convertView is not reused. For a matched section it is replaced with a
            // fresh view from the fragment's builder.
            int pos = 0;
            for (String name : fragment.names) {
                if (groupPosition == pos) {
                    if (name.equalsIgnoreCase("Features")) {
                        try {
                            // If building the features content throws, an empty view is shown.
                            convertView = fragment.generateFeaturesContent();

                        } catch (Exception e) {
                            convertView = new View(parent.getContext());
                        }
                    } else if (name.equalsIgnoreCase("Warnings")) {
                        convertView = fragment.showWarnings();

                    } else if (name.equalsIgnoreCase("Manufacturer")) {
                        convertView = fragment.showManufacturerInfo();
                    } else if (name.equalsIgnoreCase("Properties")) {
                        convertView = fragment.showPropertiesInfo();
                    } else if (name.equalsIgnoreCase("Nutrients")) {
                        convertView = fragment.generateNutrientContent();
                    } else if (name.equalsIgnoreCase("Alternatives")) {
                        convertView = fragment.generateAlternativesContent();
                    }
                }
                pos++;
            }
            convertView.invalidate();
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets child rows receive clicks.
            return true;
        }
    }
