/*
 * Shows a saved shopping list chosen by its guid and lets the user activate or delete it.
 * onCreateView builds the view once and starts a CartPreviewTask that fills previewCart, with this
 * fragment as its listener. onComplete then builds the row adapter, shows the name, price and
 * count, and wires the two buttons. Buttons and options menu both go through the inner OnUseCart
 * and OnRemoveCart classes, which post the cart's guid to an action endpoint and act on the
 * result. Removal asks for confirmation first; activation does not.
 */
package foodie.mock.foodie4mock.cart;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.SwipeDetector;
import foodie.mock.foodie4mock.models.Cart;
import foodie.util.AnalyticsAgent;

import org.json.JSONObject;

public class CartPreviewFragment extends Fragment
        implements CartApiTask.CartApiListener,
        ImageLoader.ImageLoaderListener {

    /**
     * Hosting activity, set in onCreate and again in onCreateView; it supplies resources, the
     * image cache, analytics and fragment navigation.
     */
    private MasterFragmentActivity root = null;
    private View mainView = null;
    private ListView listView = null;
    private View progressLoader;
    private LinearLayout cartInfo;
    private TextView cartName;
    private TextView totalPrice;
    private TextView totalAmount;
    private CartRowAdapter adapter;

    private SwipeDetector swipeDetector;
    private CartPreviewTask task;
    public Button removeCart;
    private Button useCart;
    private TextView loaderText;

    /**
     * Filled by CartPreviewTask before onComplete runs; the inner action classes read its guid.
     */
    private Cart previewCart = null;
    private String cartGuid;

    ImageLoader imageLoader = null;
    AnalyticsAgent agent;


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.root = (MasterFragmentActivity) getActivity();
        setHasOptionsMenu(true);

        // Runs after root is set, because initImageLoader reads its resources and image cache.
        initImageLoader();
    }

    public void initImageLoader() {
        // The placeholder is a light-gray shape the size of a row image, shown until each image
        // arrives. Images then fade in, and entries with no picture get the fallback drawable.
        ShapeDrawable loader = new ShapeDrawable();
        loader.setIntrinsicHeight( CartRowAdapter.IMAGE_HEIGHT );
        loader.setIntrinsicWidth( CartRowAdapter.IMAGE_WIDTH );
        loader.getPaint().setColor( root.getResources().getColor( R.color.light_gray ) );
        imageLoader = new ImageLoader( root, this, root.getImageMemoryCache() );
        imageLoader.setLoaderDrawable( loader );
        imageLoader.setAnimationResource( R.anim.fadein );
        imageLoader.setNoImageResource( R.drawable.entry_no_image );
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup group,
                              Bundle saved ) {
        root = (MasterFragmentActivity) this.getActivity();
        // The analytics agent is read only here, so the action classes that log events work only
        // after the view has been created.
        agent=root.agent;
        // The view and its loaded data are kept across calls, so returning to this fragment reuses
        // them without a second request.
        if ( this.mainView == null ) {
            // Arguments must contain "cart_guid"; it is the guid sent to the preview endpoint.
            this.cartGuid = getArguments().getString("cart_guid");

            this.mainView = inflater.inflate(R.layout.preview_cart_view, group, false );
            this.listView = (ListView) this.mainView.findViewById( R.id.list_view );
            this.progressLoader = this.mainView.findViewById( R.id.progressloader );
            this.cartInfo = (LinearLayout) this.mainView.findViewById( R.id.cart_info );
            this.cartName = (TextView) this.mainView.findViewById( R.id.cart_name );
            this.useCart = (Button) this.mainView.findViewById( R.id.use_cart );
            this.removeCart = (Button) this.mainView.findViewById( R.id.remove_cart );
            this.totalAmount = (TextView) this.mainView.findViewById( R.id.cart_total_amount );
            this.totalPrice = ( TextView ) this.mainView.findViewById( R.id.cart_total_price );
            this.loaderText = ( TextView ) this.mainView.findViewById( R.id.loadertext );

            this.loaderText.setText( R.string.load_shopping_list );

            try {
                Bundle params = new Bundle();
                this.previewCart = new Cart( root );
                params.putString( "guid", this.cartGuid );
                this.task = new CartPreviewTask( root,
                			                 	 this.previewCart,
                        				 	 	 params,
                        				 	 	 this );
                // Results come back through this fragment's onComplete.
                this.task.execute();
            } 
            catch (Exception e) {

                // If the task cannot be created, the spinner is hidden and an error replaces the
                // loader text.
                Log.e("cart", "failed in opening the saved carts");
                this.showError( this.mainView, this.root.getString( R.string.error_perform_action ));
            }
        }

        // The title is set on every call, not only the first.
        root.getActionBar().setTitle( R.string.saved_shoppinglists );

        return this.mainView;

    }

    /**
     * Hides the spinner and shows the message in the error colour in place of the loader text.
     */
    private void showError( View view, String text ) {
        this.progressLoader.setVisibility( View.GONE );
        this.loaderText.setText( text );
        this.loaderText.setTextColor( root.getResources().getColor( R.color.errortext ) );
    }

    /**
     * Nothing is needed when the preview response starts being handled; onComplete hides the
     * loader.
     */
    @Override
    public void onQueryStart( boolean bgquery ) {

    }

    /**
     * Everything shown is read from previewCart, which CartPreviewTask has already filled, so the
     * JSON arguments are not needed here.
     */
    @Override
    public void onComplete( boolean successful, JSONObject response, JSONObject json ) {


    	this.progressLoader.setVisibility( View.GONE );

        if (successful) {
         	
            // Looks up a row adapter class by name through AppConfig and builds it with the
            // (activity, layout, items, flag) constructor. Any failure, including a null class, is
            // caught here and the plain CartRowAdapter is used instead.
            Class dynamicClass=AppConfig.loadDynamicClass("cart.CartRowAdapter");
        	 Class[] cArg = new Class[4];
        	    cArg[0] = MasterFragmentActivity.class;
        	    cArg[1] = int.class;
        	    cArg[2] = Object.class;
        	    cArg[3] = boolean.class;
        	    
        	    CartRowAdapter adapter=null;
        	    try {
					adapter = (CartRowAdapter) dynamicClass.getDeclaredConstructor(cArg).
						newInstance(this.root, R.layout.cart_row, this.previewCart.getProductList(), true);
				} catch (Exception e) {
					e.printStackTrace();
				} 
            if(adapter==null)
            	adapter = new CartRowAdapter(
					this.root, R.layout.cart_row, this.previewCart.getProductList(), true);
            adapter.setImageLoader(imageLoader);
            
            this.listView.setAdapter( adapter );

            // A count of exactly 1 takes the singular string; 0, or 2 and up, take the plural one.
            int i=previewCart.getTotalItems()==1 ? R.string.product_count : R.string.products_count;

            this.cartName.setText( this.previewCart.getName() );
            this.totalPrice.setText( this.previewCart.getDisplayableTotalPrice() );
            this.totalAmount.setText( this.root.getString(
            		i,
                    this.previewCart.getTotalItems()) );
        
            // Swipe detection on the info panel, with clipping turned off so its children may draw
            // past the panel's bounds.
            this.swipeDetector = new SwipeDetector( null, 180, 140 );
            this.cartInfo.setClipChildren( false );
            this.cartInfo.setClipToPadding( false );
            this.cartInfo.setOnTouchListener( this.swipeDetector );
            // Buttons get listeners only after a successful load, so until then tapping them does
            // nothing.
            this.useCart.setOnClickListener(new OnUseCart());
            this.removeCart.setOnClickListener(new OnRemoveCart());
        }
        else{
            // On failure the panel stays empty and the loader text shows the error.
            this.showError( this.mainView,
                			this.root.getString( R.string.error_perform_action ) );
        }
    }

    /**
     * CartPreviewTask's response handling never calls this, so it stays empty.
     */
    @Override
    public void onHaveUpdate() {

    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater ) {

        inflater.inflate(
                R.menu.preview_cart_menu,
                menu );
        super.onCreateOptionsMenu( menu, inflater );

    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        int itemId = item.getItemId();

        // The menu mirrors the buttons: activation runs at once, removal asks first.
        if ( itemId == R.id.use_cart )
            new OnUseCart().execute();

        else if ( itemId == R.id.remove_cart )
        	new OnRemoveCart().confirm();

        // Every item is reported as handled, including ones not matched above.
        return true;
    }
    
    
    /**
     * Deletes the saved list after a yes/cancel dialog; it is both the button's click listener and
     * the listener for the remove request.
     */
    private class OnRemoveCart implements
            View.OnClickListener,
            ActionApiListener {

        private AlertDialog dialog;
        ActionApiTask remove_task;


        /**
         * Logs the event, then posts the loaded cart's guid to the remove endpoint. If the task
         * cannot be created, a toast reports the error and no request is sent.
         */
        public void execute() {
            agent.logEvent("Shopping List - Saved List Removed");
            String func = "/api/shopping_list/remove_saved";
            Bundle params = new Bundle();
            params.putString( "guid", previewCart.getGuid() );

            try {
                this.remove_task = new ActionApiTask( root, func, params, this );
                this.remove_task.execute();
            }
            catch ( Exception e ) {
                Toast.makeText(
                        root,
                        R.string.error_perform_action,
                        Toast.LENGTH_LONG )
                        .show();
            }
        }

        public void confirm() {

            // Only the positive button calls execute; cancelling just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder( root );
            builder.setMessage( R.string.remove_cart_confirm )
                    .setPositiveButton(
                            R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id ) {
                                    execute();
                                }
                            })
                    .setNegativeButton(
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id ) {
                                    // user cancelled so do nothing
                                }
                            });
            this.dialog = builder.create();
            this.dialog.show();
        }


        @Override
        public void onClick( View v ) {

            this.confirm();
        }

        /**
         * Covers the content with the loader on a translucent background while the request runs.
         */
        @Override
        public void onQueryStart( boolean bgquery ) {
            progressLoader.setBackgroundColor(root.getResources().getColor(R.color.white_transparent));
            progressLoader.setVisibility( View.VISIBLE );
            loaderText.setText(R.string.removing_cart);
        }

        @Override
        public void onComplete( boolean successful ) {

        	progressLoader.setVisibility(View.GONE);

            if ( successful ) {

                // Leaves this preview first. If the saved-list fragment is still held by the
                // fragment manager, the cart is then removed from it, so that list drops the entry
                // without reloading.
                root.popFragment(false);

        		 PreviewCartListFragment frag = (PreviewCartListFragment)root.getFragmentManager().findFragmentByTag( PreviewCartListFragment.TAG );
        		 if(frag!=null)
                     frag.removeCart(previewCart);

                Toast.makeText(
                        root,
                        R.string.cart_removed,
                        Toast.LENGTH_LONG )
                        .show();
            }
            else {
                Toast.makeText(
                        root,
                        R.string.error_perform_action,
                        Toast.LENGTH_LONG )
                        .show();
            }
        }
    }



	/**
	 * Activates the saved list; the button calls execute directly, with no confirmation.
	 */
	private class OnUseCart implements
			View.OnClickListener,
			ActionApiListener {

		ActionApiTask use_task;
		

		public OnUseCart() {

		}

		public void execute() {
            agent.logEvent("Shopping List - Saved list loaded");
			// Same pattern as removal: the loaded cart's guid goes to the activate endpoint, and a
			// toast appears if the task cannot be created.
			String func = "/api/shopping_list/activate_saved";
			Bundle params = new Bundle();
			params.putString( "guid", previewCart.getGuid() );
				
			try {
				this.use_task = new ActionApiTask( root, func, params, this );
				this.use_task.execute();
			}  
			catch (Exception e) {
				Toast.makeText( 
						root,
						R.string.error_perform_action, 
						Toast.LENGTH_LONG )
					 .show();
			}
		}
		
		@Override
		public void onClick( View v ) {
            this.execute();
		}

		@Override
		public void onQueryStart( boolean bgquery ) {
			progressLoader.setBackgroundColor(root.getResources().getColor(R.color.white_transparent));
			progressLoader.setVisibility( View.VISIBLE );
			loaderText.setText(R.string.activating_cart);

		}

		@Override
		public void onComplete( boolean successful ) {
			progressLoader.setVisibility(View.GONE);
			
			if ( successful ) {
				// Pops two back-stack levels, leaving both this preview and the screen below it,
				// then confirms with a toast.
				root.popFragment(false);
				root.popFragment(false);
				Toast.makeText(
						root, 
						R.string.cart_replaced, 
						Toast.LENGTH_LONG )
					 .show();
			}
			else {
				Toast.makeText( 
						root, 
						R.string.error_perform_action, 
						Toast.LENGTH_LONG )
					 .show();
			}
		}
	}



	/**
	 * Releases the image loader when cleanup is requested; skipped if it was never created.
	 */
	@Override
	public void clean() {

        if ( imageLoader != null )
            imageLoader.clean();
	}
}
