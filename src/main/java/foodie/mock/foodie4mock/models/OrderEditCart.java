/*
 * Cart used while editing an order; addItem changes only the local product list, calls resync and
 * returns no API task.
 */
package foodie.mock.foodie4mock.models;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.cart.CartApiTask;
import foodie.mock.foodie4mock.cart.CartTaskManager;

import java.util.Date;

public class OrderEditCart extends Cart {
    public OrderEditCart(Activity act) {
        super(act);
    }

    @Override
    public CartApiTask addItem(ProductItem product, CartTaskManager.CartTaskManagerListener listener) throws Exception {
        ProductItem cartItem = findCartItem(product);
        Bundle params = resolveParams(product, cartItem);

        float new_amount = 1.0f;
        if (cartItem != null) {
            float change = cartItem.isMeasured() ? 0.1f : 1.0f;
            new_amount = Util.round(cartItem.getAmount() + change, 2);
        } else new_amount = product.isMeasured() ? product.getAvgQuantity() : 1.0f;

        params.putFloat("amount", new_amount);

        product.setAmount(new_amount);
        if (cartItem == null) {
            cartItem = product.clone();
            cartItem.setAmount(new_amount);

            //set purchase date
            cartItem.setUpdatedAt(new Date());

            product_list.add(cartItem);
        } else {
            cartItem.setAmount(new_amount);
        }

        resync();
        return null;
    }
}
