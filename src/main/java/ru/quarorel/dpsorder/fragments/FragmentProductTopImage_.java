/*
 * Builds the view for FragmentProductTopImage from item_product_top_image, reads the src string
 * from the fragment arguments and binds the top_image view. onCreate registers this instance with
 * its own notifier and injects src, and onCreateView stores the root. onViewCreated triggers
 * onViewChanged, which finds the image, attaches the click handler and calls initFragment.
 * onDestroyView clears the root and the image field, and the nested builder writes src into the
 * arguments that onCreate reads.
 */
package ru.quarorel.dpsorder.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.quarorel.dpsorder.R;

public final class FragmentProductTopImage_
        extends FragmentProductTopImage
        implements HasViews, OnViewChangedListener
{

    public final static String SRC_ARG = "src";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current for a moment so the registration in init_ targets
        // it; the previous notifier is restored after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Returns null before onCreateView and after onDestroyView, when no root is stored.
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewCreated = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates only when the parent supplied no view; attachToRoot is false because the
        // fragment manager adds the view to the container.
        if (viewCreated == null) {
            viewCreated = (View) inflater.inflate(R.layout.item_product_top_image, container, false);
        }
        contentView_ = viewCreated;
        return viewCreated;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        topImage = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(SRC_ARG)) {
                // Missing arguments or key leave src unchanged; a null value stored under the key
                // sets src to null, which initFragment treats as empty.
                src = args.getString(SRC_ARG);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentProductTopImage_.FragmentBuilder_ builder() {
        return new FragmentProductTopImage_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        topImage = (ImageView) hasViews.internalFindViewById(R.id.top_image);
        if (topImage!= null) {
            topImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductTopImage_.this.topImage();
                }

            }
            );
        }
        // Runs after topImage is bound and its listener set, so initFragment can load into it.
        this.initFragment();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentProductTopImage_.FragmentBuilder_, FragmentProductTopImage>
    {


        @Override
        public FragmentProductTopImage build() {
            FragmentProductTopImage_ fragment_ = new FragmentProductTopImage_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Example: builder().src(path).build() yields a fragment whose onCreate sets src to that
         * path; a second call overwrites the first.
         */
        public FragmentProductTopImage_.FragmentBuilder_ src(String src) {
            args.putString(SRC_ARG, src);
            return this;
        }

    }

}
