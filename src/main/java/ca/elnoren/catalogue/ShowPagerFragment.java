/*
 * Pages through entries one at a time, each page a ShowFragment built from one id of the list. The
 * adapter records which id is shown, either from setPrimaryItem as the user swipes or from
 * setSelected when the selection is set from outside. Swipes are reported to the parent
 * CatalogueFragment through onPageSelected, while selectedChanged detaches the page listener
 * around its own move so the change is not echoed back. listChanged swaps in a new adapter and
 * reselects the id shown before. When the current page implements GetTitleInterface, its title
 * goes to an optional TitleListener.
 */
package ca.elnoren.catalogue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ShowPagerFragment extends Fragment implements ViewPager.OnPageChangeListener {
    interface GetTitleInterface {
        String getActionbarTitle();
    }

    private static final String TAG = "ShowPagerFragment";

    private ShowAdapter adapter;
    private ViewPager mViewPager;
    private TitleListener titleListener = null;

    public class ShowAdapter extends FragmentStatePagerAdapter {
        /**
         * The fragment last made primary by the pager; null until the first setPrimaryItem call.
         */
        private Fragment current = null;
        private String[] idList;
        private String selectedId;

        public ShowAdapter(FragmentManager fm, String[] idList) {
            super(fm);
            this.idList = idList;
        }

        @Override
        public int getCount() {
            return idList.length;
        }

        public String getCurrentTitle() {
            String title = null;
            if (this.current instanceof GetTitleInterface)
                title = ((GetTitleInterface) this.current).getActionbarTitle();
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            return ShowFragment.newInstance(this.idList[position]);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page on
            // notifyDataSetChanged, so setDataset leaves no pages showing the old list's ids.
            return POSITION_NONE;
        }

        public String getSelected() {
            return this.selectedId;
        }

        public int getSelectedPosition() {
            // Linear search; gives -1 when selectedId is null or not in the list.
            for (int i=0; i<this.idList.length; i++) {
                if (this.idList[i].equals(this.selectedId))
                    return i;
            }
            return -1;
        }

        public String idAt(int position) {
            return idList[position];
        }

        public void setDataset(String[] idList) {
            this.idList = idList;
            notifyDataSetChanged();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // A position beyond the end of a list that has shrunk gives a null selection instead
            // of an index error.
            this.selectedId = position < this.idList.length ? this.idList[position] : null;
            this.current = (Fragment) object;

            if (titleListener != null && (this.current instanceof GetTitleInterface))
                titleListener.titleChanged(((GetTitleInterface) this.current).getActionbarTitle());
        }

        public int setSelected(String id) {
            this.selectedId = id;

            return getSelectedPosition();
        }
    }

    public static ShowPagerFragment newInstance(String[] idList, String start) {
        ShowPagerFragment f = new ShowPagerFragment();
        Bundle args = new Bundle();
        args.putStringArray("idList", idList);
        args.putString("start", start);
        f.setArguments(args);
        return f;
    }

    public void listChanged(String[] idList) {
        Log.d(TAG, "listChanged");
        String oldSelected = null;

        // The old id is taken before the adapter is replaced, so the same entry can be reselected
        // in the new list.
        if (this.adapter != null)
            oldSelected = this.adapter.getSelected();

        if (mViewPager != null) {
            this.adapter = new ShowAdapter(getChildFragmentManager(), idList);
            mViewPager.setAdapter(this.adapter);
            selectedChanged(oldSelected);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle args = this.getArguments();

        // Relies on onCreateView having set mViewPager already.
        this.adapter = new ShowAdapter(getChildFragmentManager(), args.getStringArray("idList"));
        mViewPager.setAdapter(this.adapter);

        String s = args.getString("start");
        // The start id is turned into its position in the list to open on that page.
        mViewPager.setCurrentItem(this.adapter.setSelected(s));

        // The listener is attached only after the first setCurrentItem, so the opening page is not
        // reported to the parent as a selection.
        mViewPager.setOnPageChangeListener(this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewPager = (ViewPager) inflater.inflate(R.layout.show_pager, null);
        return mViewPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int index) {
        Log.d(TAG, "onPageSelected: " + index);

        CatalogueFragment f = (CatalogueFragment) getParentFragment();
        if (f != null)
            f.selectedChanged(this.adapter.idAt(index), null, false);
    }

    public void selectedChanged(String id) {
        if (mViewPager != null) {
            // Without detaching, setCurrentItem would fire onPageSelected and call the parent's
            // selectedChanged back with the id it just sent.
            this.mViewPager.setOnPageChangeListener(null);
            mViewPager.setCurrentItem(this.adapter.setSelected(id));
            this.mViewPager.setOnPageChangeListener(this);
        }
    }

    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }
}
