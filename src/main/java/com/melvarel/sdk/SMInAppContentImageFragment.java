package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows image content.
 *<br>This class provides methods to build a <code>SMInAppContentImageFragment</code> instance.
 *<br>Once created, the <code>SMInAppContentImageFragment</code> can be shown in full screen or as a child view.<br>
 * Show this fragment in full screen to display an image in a pop-up.<br><br>
 * Note that the content is an image only.
 */
public class SMInAppContentImageFragment extends SMInAppContentFragment implements View.OnTouchListener {

    /**
     * Instantiates a new <code>SMInAppContentImageFragment</code> instance.
     * @param category the category of the content
     * @return a new <code>SMInAppContentImageFragment</code> instance
     */
    public static SMInAppContentImageFragment newInstance(String category) {
        SMInAppContentImageFragment fragment = null;
        try{
            if (category != null) {
                fragment = new SMInAppContentImageFragment();
                // Image fragments always request exactly one content.
                SMInAppContentFragment.initFragment(fragment, SMContentType.Image, category, 1);
            } else {
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
            }
        } catch (Exception e){
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
        }

        return fragment;
    }

    /**@ignore
     *
     */
    @Override
    View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);

        // Only the first content is displayed; in asynchronous mode the list is empty here and the
        // view stays blank until bindContentView.
        if(hasContent()) {
            showContent(view, contents.get(0));
        }

        return view;
    }

    private void showContent(View view, SMInAppContent content) {
        SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);
        // A bitmap, when present, is shown in the ImageView with the web view hidden.
        // Otherwise the body is loaded into the web view.
        if(content.image != null) {
            ImageView imageView = view.findViewById(R.id.sm_inappcontent_image_view);
            webView.setVisibility(View.GONE);
            imageView.setImageBitmap(content.image);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnTouchListener(this);
        } else {
            webView.loadImage(content.content.toString());
            webView.setOnTouchListener(this);
        }

        // The content counts as opened as soon as it is shown.
        trackContentOpened(content);
    }

    /**@ignore
     *
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reacts to the finger release only, and follows only the first link.
        if(event.getAction() == MotionEvent.ACTION_UP && hasContent()) {
            SMInAppContent content = contents.get(0);
            if(content.links != null && content.links.length > 0) {
                ButtonFactory buttonFactory = createButtonFactory();
                buttonFactory.onButtonClick(content.links[0], content);
            }
        };

        // Returns true for every event, so the touched view does no touch handling of its own.
        return true;
    }

    /**@ignore
     *
     */
    @Override
    void bindContentView(View view) {
        // Rebinding shows the content as creating the view does.
        if(hasContent() && contents.get(0) != null) {
            showContent(view, contents.get(0));
        }
    }
}
