package com.melvarel.sdk;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Represents an In App Content fragment.
 *<br>
 * Content is displayed corresponding to a specific category.<br>
 *<br>
 * Instances of <code>SMInAppContentFragment</code> are created
 * by calling one of the <code>newInstance()</code> methods of the subclasses.
 *<br>
 * Once the fragment is created, it can be shown
 * by calling one of the <code>show()</code> methods, or
 * it can be added to the <code>FragmentManager</code>,
 * for example as part of an activity layout.
 */
abstract class SMInAppContentFragment extends DialogFragment {

    /**
     * Keys under which onSaveInstanceState stores the full-screen flag and the content list;
     * onCreateView reads them back with the same keys.
     */
    final String contentKey = "Content";
    final String fullScreenKey = "IsFullScreen";
    boolean fullScreen = false;
    /**
     * Mirrors the "ContentCount" argument. onCreateView overwrites it from the arguments, so the
     * bundle value takes precedence.
     */
    int contentCount = 1;
    String contentCategory = null;
    SMContentType contentType = null;
    ArrayList<SMInAppContent> contents = null;
    private WebServiceManager webServiceManager;

    public SMInAppContentFragment() {
    }

    /**
     * A new InAppContentManager is created on every call; none is kept between loads.
     */
    InAppContentManager createContentManager(){
        return new InAppContentManager();
    }

    ButtonFactory createButtonFactory(){
        return new ButtonFactory(getActivity());
    }

    /**
     * Created lazily and then reused. It needs getActivity(), so it is valid only while the
     * fragment is attached.
     */
    WebServiceManager getWebServiceManager() {
        if (webServiceManager==null)
            webServiceManager = new WebServiceManager(getActivity());

        return webServiceManager;
    }

    SMEventPushOpened createPushOpenedEvent(String notificationId, Hashtable<String, String> customData, SMInAppContent.DisplayMode displayMode){
        return new SMEventPushOpened(notificationId, customData, displayMode);
    }

    /**
     * Initializes the fragment with the type, the category and the count of the content
     */
    static void initFragment(SMInAppContentFragment fragment, SMContentType contentType, String category, int count){
        // The arguments bundle carries type, category and count. onCreateView reads them back from
        // it, so they survive when the framework recreates the fragment with the no-argument
        // constructor and initFragment is not called.
        Bundle bundle = new Bundle();
        bundle.putInt("ContentType", contentType.getValue());
        bundle.putString("ContentCategory", category);
        bundle.putInt("ContentCount", count);

        fragment.setArguments(bundle);
        fragment.contentCount = count;
        fragment.contentCategory = category;
        fragment.contentType = contentType;
        // In asynchronous mode the list starts empty and is filled later by onViewCreated or by
        // show(FragmentManager, String). Otherwise it is loaded synchronously here.
        if(SMManager.loadCacheAsynchronously) {
            fragment.contents = new ArrayList<>();
        }
        else {
            fragment.contents = fragment.createContentManager().getContents(category, contentType, count);
        }
    }

    /**
     * Programmatically creates the fragment's view and binds the contents to it.
     * @param inflater
     * @param container
     * @return fragment's view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments set by initFragment; the fields are re-derived from them on every
        // view creation.
        Bundle args = getArguments();
        SMContentType contentType = SMContentType.fromInteger(args.getInt("ContentType"));
        String category = args.getString("ContentCategory");
        int contentCount = args.getInt("ContentCount");

        this.contentType = contentType;
        this.contentCount = contentCount;
        contentCategory = category;

        // Contents come back from the bundle only in synchronous mode, matching
        // onSaveInstanceState, which stores them only then. In asynchronous mode they start empty
        // and onViewCreated reloads them.
        if(savedInstanceState != null) {
            //Restore the previous state of the fragment.
            this.fullScreen = savedInstanceState.getBoolean(fullScreenKey);
            if(!SMManager.loadCacheAsynchronously){
                this.contents = (ArrayList<SMInAppContent>) savedInstanceState.getSerializable(contentKey);
            } else {
                this.contents = new ArrayList<>();
            }
        }

        View view = null;

        // When fromInteger yields null, no view is built and null is returned.
        if (contentType!=null){
            try {
                view = createContentView(inflater, container);

                // fullScreen is set only by the show methods, so the close button appears only in
                // dialog mode.
                if(fullScreen){
                    ImageButton closeButton = view.findViewById(R.id.sm_close_button);
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SMInAppContentFragment.this.dismiss();
                        }
                    });
                }
            } catch (Exception e) {
                // Layout errors are logged rather than thrown; if createContentView throws, null
                // is returned.
                SMLog.e("SM_SDK", getString(R.string.sm_error_iac_creating_fragment_layout), e);
            }
        } else {
            SMLog.d("SM_SDK", getString(R.string.sm_iac_no_content, contentCategory));
        }

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Loads only in asynchronous mode and only when nothing is held yet. The callback rebinds
        // the view once the contents arrive.
        if(!hasContent() && SMManager.loadCacheAsynchronously) {
            createContentManager().loadContents(contentCategory, contentType, contentCount, new GlobalCallback() {
                @Override
                public void onAfterProcess(Object result) {
                    contents = (ArrayList<SMInAppContent>) result;
                    if(view != null) {
                        bindContentView(view);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(fullScreenKey, fullScreen);
        // Contents are serialized only in synchronous mode; asynchronous mode reloads them instead
        // of restoring them.
        if(!SMManager.loadCacheAsynchronously) {
            outState.putSerializable(contentKey, contents);
        }

        // Calls DialogFragment.onSaveInstanceState after the fragment's own keys are written.
        saveStateToBundle(outState);
    }

    /**@ignore
     *
     */
    void saveStateToBundle(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the <code>SMInAppContentFragment</code> in full screen as a dialog.<br>When the contents are loaded asynchronously, the display of the <code>SMInAppContentFragment</code> is asynchronous.<br>Do not use this method if you want to show this fragment as a child component of a view.
     * @param fragmentManager the <code>FragmentManager</code> to use to show the fragment
     * @param tag the tag to use to show the fragment
     */
    @Override
    public void show(final FragmentManager fragmentManager, final String tag) {
        fullScreen = true;
        // The style has to be set before the dialog is created, which happens after super.show.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.SMFullScreenDialog);

        // In asynchronous mode the dialog appears only after loading finishes, and only if
        // something was loaded. Otherwise the failure is only logged.
        if(SMManager.loadCacheAsynchronously) {
            SMInAppContentFragment fragment = this;

            createContentManager().loadContents(contentCategory, contentType, contentCount, new GlobalCallback() {
                @Override
                public void onAfterProcess(Object result) {
                    contents = (ArrayList<SMInAppContent>) result;
                    if (hasContent()) {
                        showAsDialog(fragmentManager, tag);
                    } else {
                        String message = String.format("No content for the category \"%s\"", fragment.contentCategory);
                        SMLog.d("SM_SDK", message);
                    }
                }
            });
        } else if (hasContent()) {
            showAsDialog(fragmentManager, tag);
        } else {
            String message = String.format("No content for the category \"%s\"", contentCategory);
            SMLog.d("SM_SDK", message);
        }
    }

    /**
     * Shows the SMInAppContentFragment full screen.
     *<br>The <code>show</code> method adds the
     * fragment to the layout through the <code>FragmentTransaction</code> and
     * shows it on the full screen.
     *<br>Do not use this method if you want to show
     * this fragment as a child component of a view.
     *<br>If you commit the <code>fragmentTransaction</code> (through
     * its <code>commit()</code> method),
     * you shouldn't use the <code>fragmentTransaction</code> anymore.
     * @param fragmentTransaction the <code>FragmentTransaction</code> to use to show the fragment
     * @param tag the tag to use to show the fragment
     * @return the identifier of the commit, or -1 when there is no content
     */
    @Override
    public int show(FragmentTransaction fragmentTransaction, String tag) {
        // -1 is returned when nothing is committed.
        int ret = -1;
        if(SMManager.loadCacheAsynchronously) {
            // getContents returns the list directly, so the commit id can be returned from this
            // call even in asynchronous mode.
            contents = createContentManager().getContents(contentCategory, contentType, contentCount);
        }
        if (hasContent()) {
            // The full-screen flag and style are applied only when there is content to show.
            this.fullScreen = true;
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.SMFullScreenDialog);
            ret = showInTransaction(fragmentTransaction, tag);
        } else {
            String message = String.format("No content for the category \"%s\"", contentCategory);
            SMLog.d("SM_SDK", message);
        }

        return ret;
    }

    /**@ignore
     *
     */
    void showAsDialog(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

    /**@ignore
     *
     */
    int showInTransaction(android.app.FragmentTransaction fragmentTransaction, String tag) {
        return super.show(fragmentTransaction, tag);
    }

    /**@ignore
     *
     */
    abstract View createContentView(LayoutInflater inflater, ViewGroup container);
    /**@ignore
     *
     */
    abstract  void bindContentView(View view);

    /**
     * Indicates whether the fragment has content.
     * @return true if the fragment has at least one content
     */
    public boolean hasContent() {
        // A null list and an empty list both count as having no content.
        return contents != null && contents.size() > 0;
    }

    /**
     * Indicates the category of the content for which the fragment is gonna get the contents.
     * @return the category of the content
     */
    public String getContentCategory() {
        return contentCategory;
    }

    /**
     * Indicates the type of the content for which the fragment is gonna get the contents.
     * @return the type of the content
     */
    public SMContentType getContentType() {
        return contentType;
    }

    /**
     * Gets the count of contents currently held by the fragment.
     * @return the count of content
     */
    public int getContentCount() {
        // This is the number actually held, which can be lower than the requested contentCount,
        // and 0 when nothing is loaded.
        return contents == null ? 0 : contents.size();
    }

    /**
     * Refreshes the content.
     * This method loads the contents of the category and, when they differ from the current ones, replaces them and rebinds the visible view.
     */
    public void refresh() {
        try {
            createContentManager().loadContents(contentCategory, contentType, contentCount, new GlobalCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public void onAfterProcess(Object result) {
                    ArrayList<SMInAppContent> newContent = (ArrayList<SMInAppContent>) result;

                    // A null result, or a list equal element by element to the current one, leaves
                    // both the contents and the view untouched.
                    if (newContent != null && !newContent.equals(contents)){
                        contents = newContent;

                        // A new empty list is stored but not rebound, and a hidden fragment is not
                        // rebound.
                        if (isVisible() && hasContent()) {
                            View view = getView();
                            if (view != null)
                                bindContentView(view);
                        }
                    }
                }
            });
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while refreshing the In App Content", e);
        }
    }

    /**
     * The opened event is sent and the content marked as displayed only while content.seen is
     * false.
     */
    void trackContentOpened(SMInAppContent content) {
        if(!content.seen){
            SMEventPushOpened event = createPushOpenedEvent(content.messageId, content.customData, content.displayMode);
            getWebServiceManager().sendEvent(event);
            createContentManager().markAsDisplayed(content);
        }
    }
}
