/*
 * Map balloon for one member: it shows the member's name, discount and thumbnail, and opens the
 * member's details on the catalog tab when tapped. When the member is luxury but the card is not,
 * the balloon runs in inactive mode. It then swaps in a layout whose button asks the
 * LuxuryActivationManager to activate the card, and taps on the balloon do nothing. The
 * constructor stores its inputs, then calls postViewInitialize, which reads the views from model;
 * the thumbnail is loaded only when the balloon is about to show.
 */
package com.zalsanix.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.DiscountConfigurator;
import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.luxury.LuxuryActivationManager;
import com.zalsanix.members.MemberDetailsFragment;
import com.zalsanix.model.Image;
import com.zalsanix.model.Member;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.BorderImageView;
import com.zalsanix.utils.LuxuryUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MemberBalloon extends Balloon {
    private final static String TAG = "MemberBalloon";

    private final Member member;
    private final DatabaseHelper dbHelper;
    private final TabsFragmentActivity tabsFragmentActivity;
    private final UIAttributesFactory uiAttributesFactory;
    /**
     * True when the member is luxury and the card is not; fixed for the balloon's lifetime and
     * checked by both view setup and click handling.
     */
    private final boolean isInactiveMode;
    private final LuxuryActivationManager luxuryActivationManager;

    private final Context context;
    private TextView nameTextView;
    private TextView discountTextView;
    private TextView discountShadowTextView;
    private View discountFrame;
    private TextView smallDiscountTextView;
    private TextView smallDiscountShadowTextView;
    private View smallDiscountFrame;
    private BorderImageView iconImageView;
    private View separator;

    public MemberBalloon(Activity activity, Context context, GeoPoint geoPoint, Member member,
                         DatabaseHelper dbHelper, boolean cardIsLuxury, LuxuryActivationManager activationManager) {
        super(Preconditions.checkNotNull(context), Preconditions.checkNotNull(geoPoint));
        this.member = Preconditions.checkNotNull(member);
        tabsFragmentActivity = (TabsFragmentActivity) activity;
        this.dbHelper = Preconditions.checkNotNull(dbHelper);
        luxuryActivationManager = activationManager;
        // context and uiAttributesFactory must be assigned before postViewInitialize, which reads
        // both; moving that call above them would fail on null fields.
        this.context = context;
        isInactiveMode = !cardIsLuxury && member.isLuxury();
        uiAttributesFactory = new UIAttributesFactory(context);
        postViewInitialize();
    }

    @Override
    protected void onBalloonClicked() {
        if (!isInactiveMode) {
            MemberDetailsFragment memberDetailsFragment =
                    new MemberDetailsFragment(member, member.getCity().getId(), Optional.absent(), NavigationSource.MAP);
            tabsFragmentActivity.showAsInitialFragmentOnAnotherTab(TabsFragmentActivity.CATALOG_TAG, memberDetailsFragment);
        }
    }

    @Override
    public void inflateView(Context context) {
        // In inactive mode postViewInitialize overwrites model with the inactive layout.
        model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_member_balloon, null);
    }

    private void postViewInitialize() {
        // Inactive mode replaces whatever model held and builds the inactive layout here, so none
        // of the view fields below are looked up and they stay null.
        if (isInactiveMode) {
            model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_inactive_balloon, null);
            Button activateButton = (Button) model.findViewById(R.id.activateButton);
            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    luxuryActivationManager.tryToActivateCard();
                }
            });
        } else {
            // The active branch relies on model already holding the member layout when the
            // constructor reaches this call.
            nameTextView = (TextView) model.findViewById(R.id.nameTextView);
            discountTextView = (TextView) model.findViewById(R.id.discountTextView);
            discountShadowTextView = (TextView) model.findViewById(R.id.discountShadowTextView);
            discountFrame = model.findViewById(R.id.discountFrame);

            smallDiscountTextView = (TextView) model.findViewById(R.id.smallDiscountTextView);
            smallDiscountShadowTextView = (TextView) model.findViewById(R.id.smallDiscountShadowTextView);
            smallDiscountFrame = model.findViewById(R.id.smallDiscountFrame);
            iconImageView = (BorderImageView) model.findViewById(R.id.iconImageView);
            separator = model.findViewById(R.id.separator);

            nameTextView.setText(member.getName());
            setupFonts(context);

            configureForLuxuryIfNeeded();
            // DiscountConfigurator gets both the large and the small discount views with their
            // shadows and frames; configureDiscountForMember sets them from the member.
            DiscountConfigurator configurator = new DiscountConfigurator(uiAttributesFactory, discountTextView,
                    discountShadowTextView, discountFrame, smallDiscountTextView, smallDiscountShadowTextView, smallDiscountFrame);
            configurator.configureDiscountForMember(member);
        }
    }

    private void configureForLuxuryIfNeeded() {
        // Recolours the icon border, name and separator only when the member has a non-empty
        // luxury discount and LuxuryUtils reports a luxury card for the context; the cardIsLuxury
        // argument is not consulted here.
        if (!Strings.isNullOrEmpty(member.getLuxuryDiscount())) {
            if (LuxuryUtils.getCardIsLuxury(context)) {
                iconImageView.setBorderColor(context.getResources().getColor(R.color.luxury_border_color));
                nameTextView.setTextColor(context.getResources().getColor(R.color.luxury_text_color));
                separator.setBackgroundColor(context.getResources().getColor(R.color.luxury_text_color));
            }
        }
    }

    private void setupFonts(Context context) {
        // One clamped gradient shader is shared by the large and small discount paints; the shadow
        // views keep their plain paint, so only the front text shows the gradient.
        Bitmap gradientBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.text_gradient);
        Shader gradientShader = new BitmapShader(gradientBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        nameTextView.setTypeface(uiAttributesFactory.createBoldFont());
        discountTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
        discountShadowTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
        discountTextView.getPaint().setShader(gradientShader);

        smallDiscountTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
        smallDiscountShadowTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
        smallDiscountTextView.getPaint().setShader(gradientShader);
    }

    @Override
    protected void onBalloonWillShow() {
        // The thumbnail is fetched by id on first show and cached on the member, so later shows
        // reuse it without a query.
        if (member.getThumbnailImage() == null) {
            member.setThumbnailImage(dbHelper.getImageHelper().queryForId(member.getThumbnailImageId()));
        }

        Image thumbnailImage = member.getThumbnailImage();
        if (thumbnailImage != null) {
            ImageView logoImageView = getLogoImageView();
            logoImageView.setImageBitmap(thumbnailImage.getBitmap());
        } else {
            // A missing image is only logged; no exception is thrown and no logo is set.
            Log.e(TAG, "thumbnail image is missing for member with id: " + member.getId());
        }
    }

    @Override
    protected void onBalloonWillHide() {

    }

    private BorderImageView getLogoImageView() {
        return (BorderImageView) model.findViewById(R.id.iconImageView);
    }

    // ranks equal to any other balloon, so comparisons agree both ways
    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
