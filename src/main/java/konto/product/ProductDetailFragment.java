/*
 * Customizes the inherited product detail screen. It shows the campaign end date in a highlighted
 * bar and the EAN, ranks nutrition entries into a fixed order and formats them, leaves the
 * not-deliverable view untouched, and shows an alcohol warning banner. generateNutritions gives
 * each entry an order from 0 to 9 and sorts the list in place. sortNutrition renders one entry per
 * call and stores a kJ value in energyValue, so that value is prefixed onto the kcal row if the kJ
 * entry is handled first.
 */
package konto.product;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import ee.lordalio.eprisma.R;

import foodie.mock.foodie4mock.models.ProductItem;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ProductDetailFragment extends foodie.mock.foodie4mock.product.ProductDetailFragment {

    @Override
    protected void showCampaignView() {
        // For alcohol products the original price is hidden whether or not a campaign exists.
        if (product.getContainsAlcohol())
            productPriceOriginal.setVisibility(View.GONE);
        // The bar appears only when both dates are set, although only the end date is printed.
        if (product.getCampaign_start() != null
                && product.getCampaign_end() != null) {

            View campaignBar = infoPane.findViewById(R.id.campaign_date);
            TextView campaignDate = (TextView) infoPane.findViewById(R.id.product_date);

            campaignBar.setVisibility(View.VISIBLE);
            // The pattern prints day.month.four-digit year, and Locale.US fixes the digits used.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy",
                    Locale.US);
            campaignDate.setText(root.getResources().getString(R.string.product_campaign) + " " + dateFormat.format(product.getCampaign_end()));
            campaignDate.setBackgroundResource(R.color.highlight);
            campaignDate.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void showEan() {
        TextView ean = (TextView) descView.findViewById(R.id.ean);
        ean.setText(product.getEan());
        ean.setVisibility(View.VISIBLE);

        TextView originTitle = (TextView) descView.findViewById(fi.foodie.Foodie.R.id.product_ean_title);
        originTitle.setVisibility(View.VISIBLE);

    }


    @Override
    protected void generateNutritions(View view, List<ProductItem.Nutrition> nutritions) {
        for (ProductItem.Nutrition nutrition : nutritions) {
            // kJ is matched by name but kcal by unit, so any entry whose unit is kcal gets order 1
            // unless its name is kj.
            if (nutrition.name.equalsIgnoreCase("kj")) {
                nutrition.order = 0;
            } else {
                if (nutrition.unit.equalsIgnoreCase("kcal")) {
                    nutrition.order = 1;
                } else {
                    if (nutrition.name.equalsIgnoreCase("fat")) {
                        nutrition.order = 2;
                    } else {
                        if (nutrition.name.equalsIgnoreCase("fat_saturated")) {
                            nutrition.order = 3;
                        } else {
                            if (nutrition.name.equalsIgnoreCase("carbohydrate")) {
                                nutrition.order = 4;
                            } else {
                                if (nutrition.name.equalsIgnoreCase("sugar")) {
                                    nutrition.order = 5;
                                } else {
                                    if (nutrition.name.equalsIgnoreCase("fiber")) {
                                        nutrition.order = 6;
                                    } else {
                                        if (nutrition.name.equalsIgnoreCase("protein")) {
                                            nutrition.order = 7;
                                        } else {
                                            if (nutrition.name
                                                    .equalsIgnoreCase("salt_percentage")) {
                                                nutrition.order = 8;
                                            } else {
                                                // Any other name, for example sodium, gets 9 and
                                                // sorts after all the named ones.
                                                nutrition.order = 9;
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

            /* order nutritions */
        Collections.sort(nutritions, new Comparator<ProductItem.Nutrition>() {
            @Override
            public int compare(ProductItem.Nutrition lhs,
                               ProductItem.Nutrition rhs) {
                // Orders lie in 0..9, so the difference cannot overflow. Collections.sort is
                // stable, so entries with equal order keep their incoming order.
                return lhs.order - rhs.order;
            }
        });
    }

    @Override
    protected void setAdditionalNutritions(ProductItem.Nutrition nutrition) {
        if (nutrition.name.equalsIgnoreCase("sugar")) {
            nutrition_name.setText(getResources().getString(fi.foodie.Foodie.R.string.nutrition_sugar_for_gda));
        } else if (nutrition.name.equalsIgnoreCase("fat_saturated")) {
            nutrition_name.setText(getResources().getString(fi.foodie.Foodie.R.string.nutrition_fat_saturated_for_gda));
        } else if (nutrition.name.equalsIgnoreCase("carbohydrate")) {
            nutrition_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            nutrition_name.setText(getResources().getString(fi.foodie.Foodie.R.string.nutrition_carbohydrate));
        }
        // This branch matches kcal by name, and "%.0f" rounds the amount to a whole number, so
        // 123.6 becomes "124kcal".
        if (nutrition.name.equalsIgnoreCase("kcal"))
            nutrition_amount.setText(String.format("%.0f", nutrition.amount) + "kcal");
        else {
            // Going through Float.toString rounds the decimal form the user would see: 0.35f is
            // stored just below 0.35, but "0.35" rounds half-up to 0.4 instead of 0.3. The unit is
            // appended with no space.
            BigDecimal bd = new BigDecimal(Float.toString(nutrition.amount)).setScale(
                    1, BigDecimal.ROUND_HALF_UP);
            nutrition_amount.setText(bd + nutrition.unit);

        }
    }

    /**
     * Left empty, so the not_deliverable view is not changed here.
     */
    @Override
    protected void setNotDeliverable(View not_deliverable) {
    }


    @Override
    protected void sortNutrition(ProductItem.Nutrition nutrition) {
        // "#.##" prints at most two decimals and drops trailing zeros, so 1500.0 prints "1500" and
        // 3.5 prints "3.5".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        if (nutrition.unit.equalsIgnoreCase("kj")) {
            String unit = "kJ";
            // A kJ entry adds no row of its own and only appears when a later kcal row prepends
            // it, as in "1500 kJ | 360 kcal".
            energyValue = decimalFormat.format(nutrition.amount) + " " + unit + " | ";
        } else {
            if (nutrition.unit.equalsIgnoreCase("kcal")) {
                amountView.setText(energyValue
                        + decimalFormat.format(nutrition.amount) + " "
                        + (nutrition.unit));
                nutrientList.addView(view);
            } else {
                // Do not show sodium as standalone nutrition
                if (!nutrition.name.equalsIgnoreCase("sodium")) {
                    amountView.setText(decimalFormat.format(nutrition.amount) + " "
                            + nutrition.unit);
                    nutrientList.addView(view);
                }
            }
        }
    }

    @Override
    protected void showAlcoholWarning() {
        TextView alcoholWarning = (TextView) mainView.findViewById(R.id.alcohol_warning);
        // toUpperCase uses the default locale.
        alcoholWarning.setText(root.getResources().getString(R.string.alcohol_warning).toUpperCase());
        alcoholWarning.setTextColor(Color.BLACK);
        alcoholWarning.setBackgroundResource(R.drawable.alcohol_warning_background);
        alcoholWarning.setGravity(Gravity.CENTER);
        alcoholWarning.setVisibility(View.VISIBLE);
    }

}
