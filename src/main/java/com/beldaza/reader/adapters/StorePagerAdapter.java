/*
 * Supplies the store's tab pages and titles to a view pager, with two fixed sets. The standard set
 * holds a layout display page, a categories page and a languages page, and the magazine set holds
 * a layout display page and a magazine categories page. Both sets are built in the constructor.
 * The magazine flag, set only there, makes getItem, getCount and getPageTitle read from the same
 * set, so position, count and title stay aligned.
 */
package com.beldaza.reader.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.fragments.StoreCategoriesFragment;
import com.beldaza.reader.fragments.StoreCategoriesMagazineFragment;
import com.beldaza.reader.fragments.StoreLanguagesFragment;
import com.beldaza.reader.fragments.StoreLayoutDisplayFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Clase PagerAdapter para las tabs de la tienda
 */
public class StorePagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private final ArrayList<String> titles = new ArrayList<String>();
    private final ArrayList<Fragment> magazineFragments = new ArrayList<Fragment>();
    private final ArrayList<String> magazineTitles = new ArrayList<String>();
    private boolean premium;
    private boolean magazine;

    /**
     * Constructor
     *
     * @param fm         FragmentManager
     * @param premium    mostrar los menus para Premium
     */
    public StorePagerAdapter(Context context, FragmentManager fm, boolean premium, boolean magazine) {
        // Both tab sets are created eagerly, even though getItem only ever returns pages from the
        // one matching magazine.
        super(fm);
        this.context = context;
        this.premium = premium;
        this.magazine = magazine;

        // Titles pair by index with fragments, so the two lists must keep the same order and
        // length.
        titles.addAll(Arrays.asList(
                this.context.getString(AppResources.StringRes.store_tab_highlighted_male),
                this.context.getString(AppResources.StringRes.store_tab_genres),
                this.context.getString(AppResources.StringRes.store_tab_languages)
        ));

        // Each page receives the premium flag; the layout display page also gets its content key
        // and the magazine flag.
        fragments.addAll(Arrays.asList(
                StoreLayoutDisplayFragment.newInstance("device.shop.highlight", this.premium, this.magazine),
                StoreCategoriesFragment.newInstance(this.premium),
                StoreLanguagesFragment.newInstance(this.premium)
        ));


        // Magazine titles pair by index with magazineFragments, two tabs against three in the
        // standard set.
        magazineTitles.addAll(Arrays.asList(
                this.context.getString(AppResources.StringRes.store_tab_highlighted_female),
                this.context.getString(AppResources.StringRes.store_tab_categories)
        ));

        magazineFragments.addAll(Arrays.asList(
                StoreLayoutDisplayFragment.newInstance("device.android.premium.magazines.highlights", this.premium, this.magazine),
                StoreCategoriesMagazineFragment.newInstance("device.magazines.categories", this.premium, this.magazine)
        ));
    }

    @Override
    public Fragment getItem(int position) {
        // Positions come from the pager and run from 0 to getCount() minus one; a position beyond
        // the active set throws IndexOutOfBoundsException.
        return magazine ? magazineFragments.get(position) : fragments.get(position);
    }

    @Override
    public int getCount() {
        return magazine ? magazineFragments.size() : fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return magazine ? magazineTitles.get(position) : titles.get(position);
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isMagazine() {
        return magazine;
    }
}
