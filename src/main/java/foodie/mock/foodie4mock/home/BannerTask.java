/*
 * Turns a banner API reply into a Banner and reports it to a BannerListener. onPostExecute checks
 * meta.status, then reads body.content.raw_data, a JSON document stored as a string, which
 * parseRawData decodes, retrying after unwrapping quotes and escapes. Speed, type, orientation and
 * images are read with defaults, and each image's action_type text maps onto a BannerAction. Every
 * failure path reports (false, null) and success reports (true, banner); the GET and POST
 * subclasses supply the URL and body.
 */
package foodie.mock.foodie4mock.home;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.home.Banner.BannerOrientation;
import foodie.mock.foodie4mock.home.Banner.BannerType;
import foodie.mock.foodie4mock.home.BannerImage.BannerAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BannerTask extends ApiTask {

    /**
     * Set in the constructor; a null listener means onPostExecute discards the reply.
     */
    BannerListener listener;
    MasterFragmentActivity root;

    /**
     * Both arguments are cast, so a context that is not a MasterFragmentActivity or a listener
     * that is not a BannerListener throws here.
     */
    public BannerTask(Activity context, String function, Bundle params,
                      ApiListener listener) throws Exception {
        this.listener = (BannerListener) listener;
        this.root = (MasterFragmentActivity) context;
    }

    /**
     * Returns the object parsed directly, otherwise the object from the unquoted retry, otherwise
     * null; a value that parses but is not an object, such as an array, also falls through to the
     * retry.
     */
    protected JSONObject parseRawData(String raw_data) {
        JSONObject object = null;

        try {
            JSONTokener jtok = new JSONTokener(raw_data);
            object = (JSONObject) jtok.nextValue();

            return object;

        } catch (Exception e) {

            // Retry after stripping surrounding quotes and resolving escape sequences
            if (raw_data.charAt(0) == '"') {
                raw_data = raw_data.substring(1);
            }

            if (raw_data.charAt(raw_data.length() - 1) == '"') {
                raw_data = raw_data.substring(0, raw_data.length() - 1);
            }

            // For example, "{\"speed\":20}" wrapped in quotes becomes {"speed":20} once the quotes
            // are gone and the escape sequences are resolved.
            try {
                raw_data = (String) new JSONTokener("\"" + raw_data + "\"").nextValue();

                JSONTokener jtok = new JSONTokener(raw_data);
                object = (JSONObject) jtok.nextValue();
            } catch (Exception ex) {

            }

            // Null here means both attempts failed, which onPostExecute reports as failure.
            return object;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            // A null result, from a request that produced no reply, is reported as failure without
            // parsing.
            if (result == null) {
                listener.onQueryFinish(false, null);
            } else {
                JSONTokener jtok;
                try {

                    jtok = new JSONTokener(result);
                    JSONObject object = (JSONObject) jtok.nextValue();

                    JSONObject meta = object.getJSONObject("meta");

                    int status = meta.getInt("status");

                    Banner banner = new Banner();

                    // Any status other than 200 is reported as (false, null).
                    if (status == 200) {
                        JSONObject body = object.getJSONObject("body");

                        JSONObject content = body.getJSONObject("content");

                        String raw_data = content.getString("raw_data");

                        JSONObject parsedData = parseRawData(raw_data);

                        if (parsedData == null) {
                            listener.onQueryFinish(false, null);

                            return;
                        }

                        // Speed is clamped to 10..60: 5 becomes 10, 90 becomes 60 and a missing
                        // value gives 10.
                        banner.setSpeed(parsedData.optInt("speed", 10));

                        if (banner.getSpeed() > 60)
                            banner.setSpeed(60);

                        if (banner.getSpeed() < 10)
                            banner.setSpeed(10);

                        // Type values other than "carousel" and "fade" leave the banner's type
                        // unset.
                        String type = parsedData.optString("type", "carousel");

                        if (type.contentEquals("carousel"))
                            banner.setType(BannerType.CAROUSEL);
                        else if (type.contentEquals("fade"))
                            banner.setType(BannerType.FADE);

                        // Anything other than exactly "portrait" becomes HORIZONTAL, e.g.
                        // "landscape".
                        String orientation = parsedData.optString(
                                "orientation", "portrait");

                        banner.setOrientation(orientation
                                .contentEquals("portrait") ? BannerOrientation.PORTRAIT
                                : BannerOrientation.HORIZONTAL);

                        // A missing images array throws, which the catch below reports as failure.
                        JSONArray imageArray = parsedData.getJSONArray("images");

                        List<BannerImage> bannerImages = new ArrayList<BannerImage>();

                        for (int i = 0; i < imageArray.length(); i++) {
                            JSONObject obj = imageArray.getJSONObject(i);

                            BannerImage bi = new BannerImage();

                            bi.setDef(obj.optBoolean("default", true));
                            bi.setTitle(obj.optString("title", ""));
                            bi.setUrl(obj.optString("url", ""));

                            // Each known action_type string maps to one action; missing or unknown
                            // text gives a null action, which BannerAdapter ignores on tap.
                            String action = obj.optString("action_type", "");

                            if (action.contentEquals("offer")) {

                                bi.setAction(BannerAction.OFFER);

                            } else if (action.contentEquals("campaign")) {

                                bi.setAction(BannerAction.CAMPAIGN);

                            } else if (action.contentEquals("recipe")) {

                                bi.setAction(BannerAction.RECIPE);

                            } else if (action.contentEquals("entry")) {

                                bi.setAction(BannerAction.ENTRY);

                            } else if (action.contentEquals("store")) {

                                bi.setAction(BannerAction.STORE);

                            } else if (action.contentEquals("blog")) {

                                bi.setAction(BannerAction.BLOG);

                            } else if (action.contentEquals("collection")) {

                                bi.setAction(BannerAction.COLLECTION);

                            } else {

                                bi.setAction(null);

                            }

                            // optString without a default yields an empty string for a missing
                            // identifier, which sends taps down the list-screen branch.
                            bi.setIdentifier(obj
                                    .optString("identifier"));

                            bannerImages.add(bi);
                        }

                        banner.setImages(bannerImages);

                        listener.onQueryFinish(true, banner);

                    } else {

                        listener.onQueryFinish(false, null);

                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Any parse error, such as a missing meta or body key, is printed and reported
                    // as failure.
                    listener.onQueryFinish(false, null);
                }
            }
        }
    }

    /**
     * The banner is non-null only when result is true.
     */
    public interface BannerListener extends ApiListener {
        public void onQueryFinish(boolean result, Banner banner);
    }

    @Override
    public boolean isSessionValid(String result) throws JSONException {
        return true;
    }

}
