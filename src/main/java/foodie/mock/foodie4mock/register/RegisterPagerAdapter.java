/*
 * Supplies the four registration pages to a ViewPager and acts as their shared controller. Each
 * page gets this adapter through setController, and the form values end up in its public fields.
 * Its page-change listener lets the user move forward only when the current page validates. On a
 * valid move into the store page it starts a delivery-availability check and an
 * address-to-location lookup from the collected address, and both report back to the store page's
 * listeners. The constructor fills the page and title lists through init, so getItem and
 * getPageTitle work as soon as it returns.
 */
package foodie.mock.foodie4mock.register;

import android.app.Fragment;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.checkout.CheckDeliveryAvailabilityTask;
import foodie.mock.foodie4mock.checkout.ContactInfo;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.util.AddressToLocationTask;

import java.util.ArrayList;
import java.util.List;

public class RegisterPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Indexed by the BASIC_INFO..FINISH constants, which match the order init adds the pages in.
	 */
	private List<RegisterBaseFragment> m_fragments;
	private List<CharSequence> m_titles;
	
	private CheckDeliveryAvailabilityTask task;
	private AddressToLocationTask locationTask;
	
	public static final int BASIC_INFO = 0;
	public static final int ADDRESS = 1;
	public static final int STORE = 2;
	public static final int FINISH = 3;
	
	/* Data from forms */
	public String email = null;
	public String name = null;
	public String lastname = null;
	public String ssn = null;
	public String pw = null;
	public String street = null;
	public String building = null;
	public String zip = null;
	public String city = null;
	public String phone = null;
	public StoreItem store = null;

    /**
     * getCount reports this value while getItem and getPageTitle index the lists directly, so it
     * must equal the number of pages and titles init adds.
     */
    final int PAGE_COUNT = 4;
    private MasterFragmentActivity root;
    
    /**
     * Index of the last page the listener accepted; it starts at 0 to match the pager's initial
     * item.
     */
    public int currentPage = 0;
    public ViewPager pager; 
    
    private PageChangeListener pageListener;
	
	public RegisterPagerAdapter(MasterFragmentActivity act, ViewPager pager) {
		super(act.getFragmentManager());
		
		m_fragments = new ArrayList<RegisterBaseFragment>(PAGE_COUNT);
		m_titles = new ArrayList<CharSequence>(PAGE_COUNT);
		
		root = act;
		this.pager = pager;
		
		pageListener = new PageChangeListener();
		
		this.pager.setOnPageChangeListener(pageListener);
		
		init();
	}
    
    public void init() {
		m_fragments.add(new InputBasicInfoFragment());
		m_fragments.add(new InputAddressFragment());
		m_fragments.add(new InputStoreFragment());
		m_fragments.add(new InputFinishFragment());
		
		for(int i = 0; i < m_fragments.size(); i++) {
			m_fragments.get(i).setController(this);
		}
		
		m_titles.add(root.getText(R.string.reg_basic_info));
		m_titles.add(root.getText(R.string.reg_address));
		m_titles.add(root.getText(R.string.reg_store));
		m_titles.add(root.getText(R.string.reg_finish));
	}

	@Override
	public Fragment getItem(int pos) {
		// Returns the same instance each time, so any state a page keeps in its fields lives with
		// this adapter.
		return m_fragments.get(pos);
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
	
	@Override
	public CharSequence getPageTitle(int pos) {
		return m_titles.get(pos);
	}
	
	/**
	 * The cast of the STORE entry relies on init putting InputStoreFragment at index 2. Any
	 * exception while creating or starting either task is only logged, and the store page then
	 * gets no callback.
	 */
	public void executeStoreTask() {
		ContactInfo contact = new ContactInfo();
		contact.name = name;
		contact.street = street;
		contact.apt = building;
		contact.zip = zip;
		contact.city = city;
		contact.country = "";
		contact.email = email;
		contact.phone = phone;
		
		try {
			task = new CheckDeliveryAvailabilityTask(root, contact, ((InputStoreFragment) m_fragments.get(STORE)).listener);
			task.execute();
			
			locationTask = new AddressToLocationTask(contact, ((InputStoreFragment) m_fragments.get(STORE)).locationListener);
			locationTask.execute();
			
		} catch (Exception e) {
			Log.d("register","check store availability exception");
			e.printStackTrace();
		}
	}
	
	class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			root.hideSoftInput(true);
			
			// Check that current fragment contents are valid
			if(!m_fragments.get(currentPage).validate() && (position > currentPage)) {
				pager.setCurrentItem(currentPage, true);
			}
			else {
				if(m_fragments.get(currentPage).validate()) {
					m_fragments.get(currentPage).sendDataToController();
					
					// Position 2 is STORE, so both lookups run again on each valid entry to the
					// store page.
					if(position == 2) {
						executeStoreTask();
					}
				}
				// Move to the selected page
				currentPage = position;
			}
		}
	}
}
