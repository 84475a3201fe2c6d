package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Shows Html content.
 *<br>This class provides methods to build a <code>SMInAppContentHtmlFragment</code> instance.
 *<br>Once created, the <code>SMInAppContentHtmlFragment</code>
 * can be shown in full screen or as a child view.<br><br>
 * The class handles and displays Html content in a list.
 */
public class SMInAppContentHtmlFragment extends SMInAppContentFragment {

    /**@ignore  
     *
     */
    LinearLayoutManager createLayoutManager(Context context, int orientation, boolean reverseLayout){
            return new LinearLayoutManager(context, orientation, reverseLayout);
        }

    /**@ignore  
    *
    */
    IACHtmlLayoutAdapter createAdapter(Activity context, SMInAppContentHtmlFragment fragment, ArrayList<SMInAppContent> contents){
            return new IACHtmlLayoutAdapter(context, fragment, contents);
        }

    /**
     * Instantiates a new <code>SMInAppContentHtmlFragment</code> instance with
     * default values.
     * @param category the category of the content
     * @return a new <code>SMInAppContentHtmlFragment</code> instance
     */
    public static SMInAppContentHtmlFragment newInstance(String category) {
        // -1 requests all contents of the category.
        return SMInAppContentHtmlFragment.newInstance(category, -1);
    }

    /**
     * Instantiates a new <code>SMInAppContentHtmlFragment</code> instance with
     * the specified count to show in the fragment's view.
     * @param category the category of the content
     * @param count the count of the content that will be displayed in the view (-1 if all the contents are to be shown)
     * @return a new <code>SMInAppContentHtmlFragment</code> instance
     */
    public static SMInAppContentHtmlFragment newInstance(String category, int count) {
        // Returns null when an argument is invalid or initialization throws, so callers must check
        // the result.
        SMInAppContentHtmlFragment fragment = null;
        try{
            if (category != null) {
                // Accepts -1 (all) or any positive count. 0 and values below -1 are rejected.
                if (count >= -1 && count != 0) {
                    fragment = new SMInAppContentHtmlFragment();
                    SMInAppContentFragment.initFragment(fragment, SMContentType.Html, category, count);
                } else {
                    SMLog.d("SM_SDK", "Argument 'count' is invalid");
                }
            } else {
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
        }

        return fragment;
    }

    /**@ignore
     *
     */
    @Override
    View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_sm_inappcontent_recycler_view, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.sm_inappcontent_recycler_view);
        LinearLayoutManager layoutManager = createLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // The adapter gets the current list. In asynchronous mode that list is still empty here,
        // and bindContentView installs a new adapter once loading finishes.
        IACHtmlLayoutAdapter adapter = createAdapter(getActivity(), this, contents);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        return view;
    }

    /**@ignore
     *
     */
    @Override
    void bindContentView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.sm_inappcontent_recycler_view);
        // A fresh adapter is built around the current list rather than updating the existing one,
        // so the rows always match contents.
        IACHtmlLayoutAdapter adapter = createAdapter(getActivity(), this, contents);
        recyclerView.setAdapter(adapter);
    }
}
