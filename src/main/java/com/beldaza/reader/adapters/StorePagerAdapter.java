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
    private final ArrayList<Fragment> premiumFragments = new ArrayList<Fragment>();
    private final ArrayList<String> premiumTitles = new ArrayList<String>();
    private boolean sharedFlag;
    private boolean premium;

    /**
     * Constructor
     *
     * @param fm         FragmentManager
     * @param premium    mostrar los menus para Premium
     */
    public StorePagerAdapter(Context context, FragmentManager fm, boolean sharedFlag, boolean premium) {
        super(fm);
        this.context = context;
        this.sharedFlag = sharedFlag;
        this.premium = premium;

        // Titles and fragments are read by the same index, so the order of the three titles must
        // match the order of the three fragments.
        titles.addAll(Arrays.asList(
                this.context.getString(AppResources.StringRes.store_tab_highlighted_male),
                this.context.getString(AppResources.StringRes.store_tab_genres),
                this.context.getString(AppResources.StringRes.store_tab_languages)
        ));

        fragments.addAll(Arrays.asList(
                StoreLayoutDisplayFragment.newInstance("device.shop.highlight", this.sharedFlag, this.premium),
                StoreCategoriesFragment.newInstance(this.sharedFlag),
                StoreLanguagesFragment.newInstance(this.sharedFlag)
        ));


        // Premium titles pair by index with premiumFragments, two tabs against three in the
        // standard set.
        premiumTitles.addAll(Arrays.asList(
                this.context.getString(AppResources.StringRes.store_tab_highlighted_female),
                this.context.getString(AppResources.StringRes.store_tab_categories)
        ));

        premiumFragments.addAll(Arrays.asList(
                StoreLayoutDisplayFragment.newInstance("device.android.premium.magazines.highlights", this.sharedFlag, this.premium),
                StoreCategoriesMagazineFragment.newInstance("device.magazines.categories", this.sharedFlag, this.premium)
        ));
    }

    @Override
    public Fragment getItem(int position) {
        // getItem, getCount and getPageTitle must all switch on the same flag so positions stay
        // inside the list in use.
        return premium ? premiumFragments.get(position) : fragments.get(position);
    }

    @Override
    public int getCount() {
        return premium ? premiumFragments.size() : fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return premium ? premiumTitles.get(position) : titles.get(position);
    }

    public boolean getSharedFlag() {
        return sharedFlag;
    }

    public boolean getPremium() {
        return premium;
    }
}
