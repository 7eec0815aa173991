/*
 * Pages a ViewPager through banner images, one full-width page per image, and turns a tap on an
 * image into navigation. instantiateItem inflates a page, hands the image URL to the optional
 * image loader and attaches a click handler that reads the tapped image's action and identifier.
 * Each handled action opens a list screen when the identifier is null or empty and a detail screen
 * otherwise, pushed onto the host activity. BLOG taps read the blog list given to the
 * three-argument constructor, and setImageLoader must be called before pages are built for images
 * to load.
 */
package foodie.mock.foodie4mock.home;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.foodie.Foodie.R;

import foodie.blog.BlogDetailFragment;
import foodie.blog.BlogListFragment;
import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.categories.CategoriesPageFragment;
import foodie.mock.foodie4mock.categories.HomeShelfFragment;
import foodie.mock.foodie4mock.categories.OfferCategoriesFragment;
import foodie.mock.foodie4mock.models.Blog;
import foodie.mock.foodie4mock.product.NewProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailFragment;
import foodie.mock.foodie4mock.recipe.RecipeDetailFragment;
import foodie.mock.foodie4mock.recipes.RecipeCategoriesFragment;
import foodie.mock.foodie4mock.store.StoreFragment;
import foodie.mock.foodie4mock.stores.StoreListNearestFragment;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends PagerAdapter {

    /**
     * Source of the page count and of each page's image, action and identifier; it is read again
     * at tap time, so entries must keep their positions while pages are shown.
     */
    protected Banner banner = null;
    protected MasterFragmentActivity root = null;
    /**
     * Stays null until setImageLoader is called; pages are then still built and clickable but no
     * image is requested.
     */
    protected ImageLoader imageLoader = null;
    /**
     * Only the three-argument constructor sets this; BLOG taps copy it or search it by slug.
     */
    protected List<Blog> blogList = null;

    public BannerAdapter(MasterFragmentActivity root, Banner banner) {
        this.root = root;
        this.banner = banner;
    }

    public BannerAdapter(MasterFragmentActivity root, Banner banner,
                         List<Blog> blogList) {
        this.root = root;
        this.banner = banner;
        this.blogList = blogList;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        // One page per banner image, read from the banner each time the pager asks.
        return banner.getImages().size();
    }

    /**
     * The position itself serves as the id, so page 3 has id 3.
     */
    public long getItemId(int pos) {
        return (long) pos;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        // attachToRoot is false because the page is added to the pager explicitly at the end of
        // this method.
        View page = root.getLayoutInflater().inflate(R.layout.banner_view,
                collection, false);

        ImageView img = (ImageView) page.findViewById(R.id.banner_img);

        // Without a loader the ImageView keeps whatever the layout gives it; the two 130 arguments
        // are passed through as they stand.
        if (imageLoader != null)
            imageLoader.DisplayImage(
                    banner.getImages().get(position).getUrl(), root, img, 130,
                    130);

        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The image is looked up by the captured position when the tap happens, not when
                // the page is created.
                BannerImage bi = banner.getImages().get(position);

                String id = bi.getIdentifier();

                Bundle args = new Bundle();

                // Images whose action_type was not recognised carry a null action, so a tap on
                // them does nothing, not even the event log.
                if (bi.getAction() != null) {
                    // Logged once per tap on any image that has an action, before dispatching on
                    // it.
                    root.agent.logEvent("Banner  - Tapped");

                    switch (bi.getAction()) {

                        case BLOG:
                            // An empty identifier opens the whole blog list; it is copied into an
                            // ArrayList because putParcelableArrayList takes only that type.
                            if (id == null || id.length() == 0) {
                                Fragment f = new BlogListFragment();
                                args.putParcelableArrayList("posts",
                                        new ArrayList<Blog>(blogList));

                                f.setArguments(args);
                                root.pushFragment(f, "blogs");
                            } else {
                                Fragment f = new BlogDetailFragment();

                                // Linear search by slug where the first match wins; if no slug
                                // matches, the detail screen is pushed with no title or content in
                                // its arguments.
                                for (int i = 0; i < blogList.size(); i++) {
                                    Blog bg = blogList.get(i);
                                    if (id.contentEquals(bg.getSlug())) {
                                        args.putString("title", bg.getTitle());

                                        args.putString("content",
                                                bg.getHtmlContent());
                                        break;
                                    }
                                }

                                f.setArguments(args);
                                root.pushFragment(f, "blog");
                            }

                            break;
                        // CAMPAIGN taps are logged but open no screen.
                        case CAMPAIGN:

                            break;
                        case ENTRY:
                            // Without an identifier the home shelf opens for entry types "PT,KT";
                            // with one, the identifier is passed as the product EAN.
                            if (id == null || id.length() == 0) {
                                Fragment f;
                                args.putString("entry_type", "PT,KT");
                                f = new HomeShelfFragment();
                                f.setArguments(args);
                                root.pushFragment(f, "homeshelf");
                            } else {
                                Fragment f = new ProductDetailFragment();
                                // When the expandable menu feature is on, the newer product detail
                                // screen replaces the default one, under the same back-stack tag.
                                if (AppConfig.getInstance().isFunctionEnabled(
                                        AppConfig.EXPANDABLE_MENU)) {
                                    f = new NewProductDetailFragment();
                                }
                                args.putString("ean", id);

                                f.setArguments(args);
                                root.pushFragment(f, "productdetailcard");
                            }
                            break;
                        case OFFER:
                            // OFFER without an identifier opens the offer categories; with one it
                            // opens product detail exactly as ENTRY does.
                            if (id == null || id.length() == 0) {
                                Fragment f;

                                f = new OfferCategoriesFragment();
                                args.putString("entry_type", "PT,KT");

                                f.setArguments(args);
                                root.pushFragment(f, "offers");
                            } else {
                                Fragment f = new ProductDetailFragment();
                                if (AppConfig.getInstance().isFunctionEnabled(
                                        AppConfig.EXPANDABLE_MENU)) {
                                    f = new NewProductDetailFragment();
                                }

                                args.putString("ean", id);

                                f.setArguments(args);
                                root.pushFragment(f, "productdetailcard");
                            }
                            break;
                        case RECIPE:
                            // RECIPE without an identifier opens the recipe categories; otherwise
                            // the identifier is passed as the recipe guid.
                            if (id == null || id.length() == 0) {
                                Fragment f = new RecipeCategoriesFragment();
                                root.pushFragment(f, "recipecategories");
                            } else {
                                Fragment f = new RecipeDetailFragment();
                                args.putString("guid", id);

                                f.setArguments(args);
                                root.pushFragment(f, "recipe");
                            }
                            break;
                        case STORE:
                            // STORE without an identifier opens the nearest-store list; otherwise
                            // the identifier is passed as the store guid.
                            if (id == null || id.length() == 0) {
                                Fragment f = new StoreListNearestFragment();
                                root.pushFragment(f, "storelist");
                            } else {
                                Fragment f = new StoreFragment();
                                args.putString("guid", id);
                                f.setArguments(args);
                                root.pushFragment(f, "store");
                            }
                            break;
                        case COLLECTION:
                            // Without an identifier the categories page opens at category 0; with
                            // one, the custom set with that static id opens 20 items per page.
                            // Both use the tag "customSet".
                            if (id == null || id.length() == 0) {
                                Fragment f = new CategoriesPageFragment();
                                args.putString("entry_type", "PT,KT");
                                args.putInt("category_id", 0);
                                f.setArguments(args);
                                root.pushFragment(f, "customSet");

                            } else {
                                // Any exception while building or pushing the collection screen is
                                // printed and the tap is dropped.
                                try {

                                    Fragment f = new ProductCustomtSetFragment();

                                    args.putString(
                                            "custom_entry_set_static_id", id);
                                    args.putInt("page_size", 20);

                                    f.setArguments(args);
                                    root.pushFragment(f, "customSet");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        ((ViewPager) collection).addView(page);

        return page;
    }

    @Override
    public float getPageWidth(int position) {
        // Each banner page fills the full pager width, whereas CollectionEntriesAdapter uses 0.7.
        return 1f;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes the page view that instantiateItem added to the pager.
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the same view it adds to the pager.
        return view == object;
    }
}
