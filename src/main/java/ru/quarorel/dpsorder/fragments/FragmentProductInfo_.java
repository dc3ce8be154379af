/*
 * Builds the product screen for FragmentProductInfo from the activity_single_product layout,
 * injects the integer product id from the fragment arguments, binds the view fields and routes
 * their clicks to the parent's handlers. onCreate registers this fragment with its own view-change
 * notifier and reads the arguments, and onCreateView inflates and stores the root. onViewCreated
 * then fires onViewChanged, which looks up each view, attaches click listeners and finally calls
 * initFragment. onDestroyView clears the root and the view fields and sets viewDestroyed_, which
 * scrollToExtra and initPrice check so they skip work once the view is gone. A nested builder
 * stores the id in the arguments bundle that onCreate later reads.
 */
package ru.quarorel.dpsorder.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.quarorel.dpsorder.R;

/**
 * Implements HasViews so onViewChanged can look up views through internalFindViewById, and
 * OnViewChangedListener so the notifier can call it back.
 */
@SuppressLint("NonConstantResourceId")
public final class FragmentProductInfo_
        extends FragmentProductInfo
        implements HasViews, OnViewChangedListener
{

    /**
     * Argument key shared by the builder's id(int), which writes it, and injectFragmentArguments_,
     * which reads it, so both sides must use the same key.
     */
    public final static String ID_ARG = "id";
    /**
     * Notifier owned by this instance: onCreate makes it the current one while registering, and
     * onViewCreated uses it to trigger onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned by onCreateView; it is null before that and after onDestroyView, and
     * internalFindViewById then returns null.
     */
    private View contentView_;
    /**
     * Starts true so the guarded calls do nothing before the first view exists; it is volatile and
     * is also read by the delayed task posted in scrollToExtra.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration inside init_ attaches this
        // listener to it rather than to whichever notifier was current; the previous one is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so id is already set from the arguments when the parent's
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Reads the field once so the null check and the lookup use the same view.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        // Unchecked cast: the caller's expected type decides T, so a wrong type fails with
        // ClassCastException at the caller's assignment.
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the parent takes precedence; the layout is inflated only when the
        // parent returns null.
        View viewCreated = super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            viewCreated = (View) inflater.inflate(R.layout.activity_single_product, container, false);
        }
        contentView_ = viewCreated;
        // Cleared here so initPrice and the delayed scrollToExtra task work again for the new
        // view.
        viewDestroyed_ = false;
        return viewCreated;
    }

    @Override
    public void onDestroyView() {
        // The parent's onDestroyView runs first, while the views are still bound; afterwards no
        // detached view stays reachable from the fragment's fields.
        super.onDestroyView();
        contentView_ = null;
        in_count = null;
        pizzaPrice = null;
        title_pizza = null;
        description = null;
        topImageLeft = null;
        topPager = null;
        topImageRight = null;
        price_conteiner = null;
        countLayout = null;
        into_busket = null;
        into_busket_buttom = null;
        basket = null;
        plus = null;
        minus = null;
        count = null;
        header = null;
        label = null;
        label2 = null;
        image_open_layout = null;
        description_layout = null;
        addedToBasket = null;
        extraDescription_layout = null;
        counter_layout = null;
        price_layout = null;
        also_try_layout = null;
        aditional_la = null;
        extra_description = null;
        extra_image = null;
        right_btn = null;
        left_btn = null;
        pager = null;
        pizzaSize = null;
        scrollView = null;
        // Set last; from now on initPrice returns without work and a pending scrollToExtra task
        // skips its call.
        viewDestroyed_ = true;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier swapped in by onCreate, which is the one that later calls
        // onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // With no arguments or no id key, id keeps whatever value it already had.
        if (args!= null) {
            if (args.containsKey(ID_ARG)) {
                id = args.getInt(ID_ARG);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only once the root view is stored, so internalFindViewById can
        // resolve the ids.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Example: builder().id(7).build() returns a fragment whose arguments hold 7 under ID_ARG, and
     * its onCreate then sets id to 7.
     */
    public static FragmentProductInfo_.FragmentBuilder_ builder() {
        return new FragmentProductInfo_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null when the layout has no view with that id, so the listeners
        // below are attached only to views that were found.
        in_count = (TextView) hasViews.internalFindViewById(R.id.in_count);
        pizzaPrice = (TextView) hasViews.internalFindViewById(R.id.pizzaPrice);
        title_pizza = (TextView) hasViews.internalFindViewById(R.id.title_pizza);
        description = (TextView) hasViews.internalFindViewById(R.id.description);
        topImageLeft = (ImageButton) hasViews.internalFindViewById(R.id.top_image_left);
        topPager = (ViewPager) hasViews.internalFindViewById(R.id.top_pager);
        topImageRight = (ImageButton) hasViews.internalFindViewById(R.id.top_image_right);
        price_conteiner = (LinearLayout) hasViews.internalFindViewById(R.id.price_conteiner);
        countLayout = (LinearLayout) hasViews.internalFindViewById(R.id.countLayout);
        into_busket = (Button) hasViews.internalFindViewById(R.id.into_busket);
        into_busket_buttom = (Button) hasViews.internalFindViewById(R.id.into_busket_buttom);
        basket = (LinearLayout) hasViews.internalFindViewById(R.id.basket);
        plus = (Button) hasViews.internalFindViewById(R.id.plus);
        minus = (Button) hasViews.internalFindViewById(R.id.minus);
        count = (TextView) hasViews.internalFindViewById(R.id.count);
        header = (TextView) hasViews.internalFindViewById(R.id.header);
        label = (TextView) hasViews.internalFindViewById(R.id.label);
        label2 = (TextView) hasViews.internalFindViewById(R.id.label2);
        image_open_layout = (FrameLayout) hasViews.internalFindViewById(R.id.image_open_layout);
        description_layout = (LinearLayout) hasViews.internalFindViewById(R.id.description_layout);
        addedToBasket = (LinearLayout) hasViews.internalFindViewById(R.id.added_to_basket);
        extraDescription_layout = (LinearLayout) hasViews.internalFindViewById(R.id.extraDescription_layout);
        counter_layout = (FrameLayout) hasViews.internalFindViewById(R.id.counter_layout);
        price_layout = (LinearLayout) hasViews.internalFindViewById(R.id.price_layout);
        also_try_layout = (LinearLayout) hasViews.internalFindViewById(R.id.also_try_layout);
        aditional_la = (View) hasViews.internalFindViewById(R.id.aditional_la);
        extra_description = (TextView) hasViews.internalFindViewById(R.id.extra_description);
        extra_image = (ImageView) hasViews.internalFindViewById(R.id.extra_image);
        right_btn = (ImageButton) hasViews.internalFindViewById(R.id.right_btn);
        left_btn = (ImageButton) hasViews.internalFindViewById(R.id.left_btn);
        pager = (ViewPager) hasViews.internalFindViewById(R.id.pager);
        pizzaSize = (TextView) hasViews.internalFindViewById(R.id.pizzaSize);
        scrollView = (ParallaxScrollView) hasViews.internalFindViewById(R.id.scrollView);
        // The share view has no field, so it is kept only long enough to attach its listener.
        View view_share = hasViews.internalFindViewById(R.id.share);
        if (price_conteiner!= null) {
            price_conteiner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.priceContainer();
                }

            }
            );
        }
        if (plus!= null) {
            plus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.plus();
                }

            }
            );
        }
        if (minus!= null) {
            minus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.minus();
                }

            }
            );
        }
        if (right_btn!= null) {
            right_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.clickRightBtn();
                }

            }
            );
        }
        if (left_btn!= null) {
            left_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.clickLeftBtn();
                }

            }
            );
        }
        if (topImageLeft!= null) {
            topImageLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.clickTopLeftButton();
                }

            }
            );
        }
        if (topImageRight!= null) {
            topImageRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.clickTopRightButton();
                }

            }
            );
        }
        if (aditional_la!= null) {
            aditional_la.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.additionalLayout();
                }

            }
            );
        }
        if (into_busket!= null) {
            into_busket.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.addToBasket();
                }

            }
            );
        }
        if (view_share!= null) {
            view_share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.share();
                }

            }
            );
        }
        if (image_open_layout!= null) {
            image_open_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FragmentProductInfo_.this.image_open_layout();
                }

            }
            );
        }
        // Called after the fields are bound and the listeners attached, so initFragment can use
        // the views.
        this.initFragment();
    }

    @Override
    void scrollToExtra() {
        // Posts the parent's scrollToExtra to the UI thread with a 300 ms delay instead of running
        // it at once.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                // The view may have been destroyed during the delay; the check skips the call
                // then, since the fields are null after onDestroyView.
                if (!viewDestroyed_) {
                    FragmentProductInfo_.super.scrollToExtra();
                }
            }

        }
        , 300L);
    }

    @Override
    void initPrice() {
        // Runs the parent's initPrice only while a view exists; before onCreateView or after
        // onDestroyView the call does nothing.
        if (!viewDestroyed_) {
            super.initPrice();
        }
    }

    /**
     * Collects arguments in the args bundle inherited from FragmentBuilder and hands them to a new
     * fragment in build.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentProductInfo_.FragmentBuilder_, FragmentProductInfo>
    {


        @Override
        public FragmentProductInfo build() {
            // Creates this subclass so the lifecycle overrides above, including argument
            // injection, take effect, though the declared return type is the parent.
            FragmentProductInfo_ fragment_ = new FragmentProductInfo_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stores the id under ID_ARG; calling it again overwrites the earlier value.
         */
        public FragmentProductInfo_.FragmentBuilder_ id(int id) {
            args.putInt(ID_ARG, id);
            return this;
        }

    }

}
