/*
 * Supplies a ViewPager's pages for one tab group, chosen by a Utility.TAB_TYPE, with the titles
 * array fixing both the page count and the page titles. getItem builds a new fragment for a (type,
 * position) pair. instantiateItem lets FragmentPagerAdapter either reuse an already attached
 * fragment or call getItem, then casts the result to the class getItem uses for that slot.
 * getItemPosition returns POSITION_NONE so that notifyDataSetChanged makes the pager rebuild its
 * pages.
 */
package com.teltetec.babaoti.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.teltetec.babaoti.fragment.DepartmentSearchFragment;
import com.teltetec.babaoti.fragment.ExerciseFolderFragment;
import com.teltetec.babaoti.fragment.MyAttentionFragment;
import com.teltetec.babaoti.fragment.MyDocumentDownloadFragment;
import com.teltetec.babaoti.fragment.MyDocumentFavoritesFragment;
import com.teltetec.babaoti.fragment.MyDocumentFolderFragment;
import com.teltetec.babaoti.fragment.MyMissionFragment;
import com.teltetec.babaoti.fragment.NoticeFragment;
import com.teltetec.babaoti.fragment.QACenterFragment;
import com.teltetec.babaoti.fragment.QARewardFragment;
import com.teltetec.babaoti.fragment.QBCenterFragment;
import com.teltetec.babaoti.fragment.UserCenterFragment;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.Utility;

/**
 * A {@link android.support.v13.app.FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SlidingFragmentAdapter extends FragmentPagerAdapter {

    private static final String TAG = SlidingFragmentAdapter.class.getSimpleName();
    /**
     * Selects which position-to-fragment table both getItem and instantiateItem use; it must agree
     * with the titles array.
     */
    private Utility.TAB_TYPE type;
    /**
     * Its length is the page count, so the pager asks only for positions below titles.length.
     */
    private String [] titles = null;
    public SlidingFragmentAdapter(FragmentManager fm, String [] tablist, Utility.TAB_TYPE type)
    {
        super(fm);
        titles = tablist;
        this.type = type;
    }

    @Override
    public Fragment getItem(int position) {
        // The title is read for every position, though several pages ignore it: the CENTER pages,
        // the first three QA pages and the first two ATTENTION pages.
        String title = titles[position];
        Fragment fragment =  null;

        ALog.d(TAG, "Sliding Fragment adapter get item " + title);

        switch (type)
        {
            // Positions 0, 1 and 2 map to folder, download and favorites fragments, each given its
            // tab title; any other position leaves fragment null.
            case DOCUMENT:
                switch (position)
                {
                    case 0:
                        fragment = MyDocumentFolderFragment.newInstance(title);
                        break;
                    case 1:
                        fragment = MyDocumentDownloadFragment.newInstance(title);
                        break;
                    case 2:
                        fragment = MyDocumentFavoritesFragment.newInstance(title);
                        break;
                }
                break;
            // Positions 0 and 1 use the same fragment class with the fixed arguments "attention"
            // and "recommend"; position 2 is a department search given its title.
            case ATTENTION:
                switch (position)
                {
                    case 0:
                        fragment = MyAttentionFragment.newInstance("attention");
                        break;
                    case 1:
                        fragment = MyAttentionFragment.newInstance("recommend");
                        break;
                    case 2:
                        fragment = DepartmentSearchFragment.newInstance(title);;
                        break;
                    default:;
                }
                break;
            // The first three pages are QARewardFragment variants chosen by its type constants;
            // position 3 is QACenterFragment.
            case QA:
                switch (position)
                {
                    case 0:
                        fragment = QARewardFragment.newInstance(QARewardFragment.TYPE_ANSWERING);
                        break;
                    case 1:
                        fragment = QARewardFragment.newInstance(QARewardFragment.TYPE_HEIGHT);
                        break;
                    case 2:
                        fragment = QARewardFragment.newInstance(QARewardFragment.TYPE_ANSWERED);
                        break;
                    case 3:
                        fragment = QACenterFragment.newInstance(title);
                        break;
                    default:;
                }
                break;
            // Two pages: an exercise folder and a question bank center, each given its title.
            case QB:
                switch (position)
                {
                    case 0:
                        fragment = ExerciseFolderFragment.newInstance(title);
                        break;
                    case 1:
                        fragment = QBCenterFragment.newInstance(title);
                        break;
                    default:;
                }
                break;
            // These factories take no arguments, so the titles only label the tabs.
            case CENTER:
                switch (position)
                {
                    case 0:
                        fragment = UserCenterFragment.newInstance();
                        break;
                    case 1:
                        fragment = MyMissionFragment.newInstance();
                        break;
                    case 2:
                        fragment = NoticeFragment.newInstance();
                        break;
                    default:;
                }
                break;
            // Any other TAB_TYPE value gets a folder fragment for every position.
            default:
                fragment = MyDocumentFolderFragment.newInstance(title);
                break;
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ALog.e(TAG,"position/=" + position);
        Fragment f = null;
        switch (type)
        {
            case DOCUMENT:
                switch (position) {
                    case 0:
                        ALog.e(TAG,"position66666/=" + position);
                        f = (MyDocumentFolderFragment) super.instantiateItem(container, position);
                    break;
                    case 1:
                        f = (MyDocumentDownloadFragment) super.instantiateItem(container, position);
                        break;
                    case 2:
                        f= (MyDocumentFavoritesFragment) super.instantiateItem(container, position);
                        break;
                    default:
                }
                break;
            case ATTENTION:
                switch (position)
                {
                    case 0:
                        f = (MyAttentionFragment) super.instantiateItem(container, position);
                        break;
                    case 1:
                        f = (MyAttentionFragment) super.instantiateItem(container, position);
                        break;
                    case 2:
                        f = (DepartmentSearchFragment) super.instantiateItem(container, position);
                        break;
                    default:;
                }
                break;
            case QA:
                switch (position)
                {
                    case 0:
                        f = (QARewardFragment) super.instantiateItem(container, position);
                        break;
                    case 1:
                        f = (QARewardFragment) super.instantiateItem(container, position);
                        break;
                    case 2:
                        f = (QARewardFragment) super.instantiateItem(container, position);
                        break;
                    case 3:
                        f = (QACenterFragment) super.instantiateItem(container, position);
                        break;
                    default:;
                }
                break;
            case QB:
                switch (position)
                {
                    case 0:
                        f = (ExerciseFolderFragment) super.instantiateItem(container, position);
                        break;
                    case 1:
                        f = (QBCenterFragment) super.instantiateItem(container, position);
                        break;
                    default:;
                }
                break;
            case CENTER:
                switch (position)
                {
                    case 0:
                        f = (UserCenterFragment) super.instantiateItem(container, position);
                        break;
                    case 1:
                        f = (MyMissionFragment) super.instantiateItem(container, position);
                        break;
                    case 2:
                        f = (NoticeFragment) super.instantiateItem(container, position);
                        break;
                    default:;
                }
                break;

            default:
                f = (MyDocumentFolderFragment)super.instantiateItem(container, position);
                break;
        }
        return f;
    }

    /**
     * Reports every page as changed, so notifyDataSetChanged makes the pager remove its pages and
     * instantiate them again instead of keeping them.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Tab titles come straight from the array passed to the constructor, indexed by position.
        return titles[position];
    }

    @Override
    public int getCount() {

        return titles.length;
    }


}
