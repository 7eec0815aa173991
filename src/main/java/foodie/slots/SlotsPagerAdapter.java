/*
 * Supplies a ViewPager with the slot pages: a SlotsFragment for home delivery and one for pick-up,
 * as chosen by the flags given to setData, or else a single loader or no-slots page. setData has
 * to run before init, because init reads the flags and pickup_location_id. init and
 * showNoDeliveryAvailable both begin with removeLoader, which removes the entry at index 0, so a
 * page such as the loader must already be present when they run. PAGE_COUNT, m_fragments and
 * m_titles change together, and init hands each SlotsFragment this adapter so the page can call
 * back.
 */
package foodie.slots;

import android.app.Activity;
import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.StoreItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SlotsPagerAdapter extends FragmentStatePagerAdapter
{

  /**
   * Decides whether init builds the home-delivery page; pickandgo does the same for the pick-up
   * page.
   */
  private boolean deliverable;
  private boolean pickandgo;

  /**
   * Passed to the pick-up page as its pickup_location_id argument.
   */
  public String pickup_location_id;

  /**
   * Pick-up locations, reordered in place by sortLocations.
   */
  public List<StoreItem> locList;

  /**
   * Returned by getCount, so it must equal m_fragments.size() or getItem is asked for an index
   * that is not there; every method that adds or removes pages resets it.
   */
  int PAGE_COUNT = 2;
  private List<Fragment> m_fragments = new ArrayList<>(PAGE_COUNT);
  /**
   * Parallel to m_fragments: the title at index i belongs to the page at index i.
   */
  private List<CharSequence> m_titles = new ArrayList<>(PAGE_COUNT);

  private MasterFragmentActivity root;

  /**
   * The activity must be a MasterFragmentActivity, whose getText supplies the page titles; any
   * other type fails the cast here.
   */
  public SlotsPagerAdapter(Activity act, Fragment f, ViewPager v)
  {
    super(act.getFragmentManager());
    root = ((MasterFragmentActivity) (act));
  }

  public void setData(boolean deliverable, boolean pickandgo, List<StoreItem> locList, String pickup_location_id)
  {
    this.deliverable = deliverable;
    this.pickandgo = pickandgo;

    this.pickup_location_id = pickup_location_id;

    this.locList = locList;
  }

  /**
   * Reference point read by DistanceComparator and set by sortLocations.
   */
  Location loc;

  /**
   * Sorts locList nearest first by straight-line distance from myloc. With a null myloc or fewer
   * than two locations the order stays as it was, though loc is still overwritten.
   */
  public void sortLocations(Location myloc) throws Exception
  {

    loc = myloc;
    if ((locList != null) && (locList.size() >= 2))
    {
      if (myloc != null)
      {
        Collections.sort(locList, new DistanceComparator());
      }
    }
  }

  @Override
  public int getCount()
  {
    return PAGE_COUNT;
  }

  @Override
  public Fragment getItem(int position)
  {
    return m_fragments.get(position);
  }

  @Override
  public CharSequence getPageTitle(int position)
  {
    return m_titles.get(position);
  }

  /**
   * Example: deliverable true and pickandgo false gives PAGE_COUNT 1 with only the delivery page;
   * both true gives delivery at index 0 and pick-up at index 1.
   */
  public void init()
  {
    removeLoader();

    PAGE_COUNT = 0;
    if (deliverable)
    {
      PAGE_COUNT += 1;
      Fragment f = new SlotsFragment();
      ((BaseFoodieFragment) f).useActionBar(false);

      Bundle delAttr = new Bundle();
      // Tells the SlotsFragment which mode it serves; the pick-up page below gets false plus the
      // location id.
      delAttr.putBoolean("delivery", true);

      ((BaseFoodieFragment) f).setArguments(delAttr);

      m_titles.add(root.getText(R.string.home_delivery));
      m_fragments.add(f);
    }

    if (pickandgo)
    {
      PAGE_COUNT += 1;
      Fragment f = new SlotsFragment();
      ((BaseFoodieFragment) f).useActionBar(false);

      Bundle delAttr = new Bundle();
      delAttr.putBoolean("delivery", false);
      delAttr.putString("pickup_location_id", pickup_location_id);

      ((BaseFoodieFragment) f).setArguments(delAttr);

      m_titles.add(root.getText(R.string.collect_and_go));
      m_fragments.add(f);
    }

    // Other page types are skipped.
    for (int i = 0; i < m_fragments.size(); i++)
    {
      if (m_fragments.get(i) instanceof SlotsFragment)
      {
        ((SlotsFragment) m_fragments.get(i)).setController(this);
      }
    }

  }

  /**
   * Replaces the loader with one untitled NoSlotsFragment page.
   */
  public void showNoDeliveryAvailable()
  {
    removeLoader();

    PAGE_COUNT = 1;
    Fragment f = new NoSlotsFragment();
    ((BaseFoodieFragment) f).useActionBar(false);

    m_titles.add("");
    m_fragments.add(f);
  }

  /**
   * Appends an untitled loading page; PAGE_COUNT is set to 1, so it is meant to be the only page.
   */
  public void addLoader()
  {
    PAGE_COUNT = 1;
    Fragment f = new LoaderFragment();
    ((BaseFoodieFragment) f).useActionBar(false);

    m_titles.add("");
    m_fragments.add(f);
  }

  /**
   * Drops the first page and title, sets the count to zero and tells the pager to rebuild; callers
   * add their new pages after this.
   */
  public void removeLoader()
  {
    PAGE_COUNT = 0;
    m_titles.remove(0);
    m_fragments.remove(0);
    notifyDataSetChanged();
  }

  public static class LoaderFragment extends BaseFoodieFragment
  {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
      View v = inflater.inflate(R.layout.generic_loader, null);
      TextView txt = (TextView) v.findViewById(R.id.loadertext);
      txt.setVisibility(View.VISIBLE);
      txt.setText(R.string.loading);
      return v;
    }

  }

  /**
   * Reuses the loader layout but hides its progress bar and shows the no-pickup message in the
   * error colour.
   */
  public static class NoSlotsFragment extends BaseFoodieFragment
  {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
      View v = inflater.inflate(R.layout.generic_loader, null);

      TextView txt = (TextView) v.findViewById(R.id.loadertext);
      v.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);

      txt.setVisibility(View.VISIBLE);
      txt.setText(R.string.no_pickup_available);
      txt.setTextColor(getResources().getColor(R.color.errortext));
      return v;
    }

  }

  /**
   * Runs cardCheck and then refresh, with the same flag, on each SlotsFragment page; loader and
   * no-slots pages are left alone.
   */
  public void refreshFragments(boolean refreshCards)
  {
    for (int i = 0; i < m_fragments.size(); i++)
    {
      if (m_fragments.get(i) instanceof SlotsFragment)
      {
        SlotsFragment sl = (SlotsFragment) m_fragments.get(i);
        sl.cardCheck(refreshCards);
        sl.refresh(refreshCards);
      }
    }
  }

  /**
   * An inner class because it reads the adapter's loc field, which must be non-null; sortLocations
   * checks that before sorting.
   */
  public class DistanceComparator implements Comparator<StoreItem>
  {

    @Override
    public int compare(StoreItem storeA, StoreItem storeB)
    {

      Location a = new Location("a");
      a.setLatitude(storeA.getPickupLat());
      a.setLongitude(storeA.getPickupLon());
      // distanceTo gives metres; a store 500 m away sorts ahead of one 2 km away because compareTo
      // returns a negative value.
      Float distanceToA = Float.valueOf(loc.distanceTo(a));

      Location b = new Location("b");
      b.setLatitude(storeB.getPickupLat());
      b.setLongitude(storeB.getPickupLon());
      Float distanceToB = loc.distanceTo(b);

      return distanceToA.compareTo(distanceToB);

    }
  }

}
