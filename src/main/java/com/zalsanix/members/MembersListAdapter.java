/*
 * List adapter for member rows. Each row is built around a MemberCellModel that is stored as the
 * row view's tag and owns the row's child views. getView uses the luxury layout only when the card
 * is luxury and the member offers a luxury discount. It reuses a recycled row only if that row's
 * model has the same luxury state, and otherwise builds a new row. Fonts, the gradient text shader
 * and the luxury-themed context are created once in the constructor and shared by all rows, while
 * thumbnails are read from each member and kept in a per-adapter cache keyed by member id.
 */
package com.zalsanix.members;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalsanix.DiscountConfigurator;
import com.zalsanix.R;
import com.zalsanix.model.Image;
import com.zalsanix.model.Member;
import com.zalsanix.utils.LuxuryUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;

public class MembersListAdapter implements ListAdapter {

    /**
     * Weak values let the cache drop bitmaps once nothing else references them; a concurrency
     * level of 1 sizes the cache for access from a single thread.
     */
    private final Cache<Integer, Bitmap> memberIdToImageCache = CacheBuilder
            .newBuilder()
            .weakValues()
            .concurrencyLevel(1)
            .build();

    protected final Context context;
    private final List<Member> members;
    private final UIAttributesFactory uiAttributesFactory;

    private final Typeface boldFont;
    private final Typeface europeBoldFont;
    /**
     * One shader is shared by every discount text view; CLAMP extends the bitmap's edge pixels
     * beyond its bounds.
     */
    private final Shader textGradientShader;

    /**
     * Context themed with the luxury style, used to inflate luxury rows so that their views pick
     * up that theme.
     */
    private final Context luxuryContext;
    private final boolean isCardLuxury;

    public MembersListAdapter(Context context, List<Member> members) {
        this.context = Preconditions.checkNotNull(context);
        this.members = Preconditions.checkNotNull(members);

        this.uiAttributesFactory = new UIAttributesFactory(context);
        boldFont = uiAttributesFactory.createBoldFont();
        europeBoldFont = uiAttributesFactory.createEuropeBoldFont();
        textGradientShader = createTextGradientShader(context);

        luxuryContext = new ContextThemeWrapper(context, R.style.AppTheme_Luxury);
        // Read once at construction and then used for every row this adapter binds.
        isCardLuxury = LuxuryUtils.getCardIsLuxury(context);
    }

    private BitmapShader createTextGradientShader(Context context) {
        Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.text_gradient);
        return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Member getItem(int i) {
        return members.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, and hasStableIds reports false because these ids shift
        // whenever the list changes.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Member member = members.get(position);
        // Example: a luxury card and a member with a luxury discount give a luxury row, while a
        // regular card gives a regular row for every member.
        boolean isLuxury = isCardLuxury && member.isLuxuryDiscountAvailable();

        MemberCellModel model;
        if(view == null) {
            model = new MemberCellModel(isLuxury);
            view = model.getItemView();
        } else {
            // Rows made by this adapter carry their model as the tag, which the MemberCellModel
            // constructor sets.
            model = (MemberCellModel) view.getTag();
            // A row in the other luxury state is replaced because its views were inflated under a
            // different theme, and reusing it would keep the wrong look.
            if (model.isLuxury() != isLuxury) {
                model = new MemberCellModel(isLuxury);
                view = model.getItemView();
            }
        }

        model.setMember(member);

        return view;
    }

    @Override
    public int getItemViewType(int i) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return members.isEmpty();
    }

    /**
     * Checks the cache first. On a miss it takes the member's thumbnail bitmap and caches it only
     * when the bitmap is non-null, so a member with no image is looked up again on the next bind.
     * It returns absent when no bitmap is found.
     */
    private Optional<Bitmap> getImageForMember(Member member) {
        Bitmap bitmap = memberIdToImageCache.getIfPresent(member.getId());
        if (bitmap == null) {
            Image image = member.getThumbnailImage();
            if (image != null) {
                bitmap = image.getBitmap();
                if (bitmap != null) {
                    memberIdToImageCache.put(member.getId(), bitmap);
                }
            }
        }

        return Optional.fromNullable(bitmap);
    }

    /**
     * Holds the views of one row and binds a member to them; one model is created per inflated row
     * and kept as that row's tag.
     */
    private class MemberCellModel {

        private final boolean luxury;
        private final View itemView;
        private final ImageView image;
        private final TextView name;
        private final TextView discount;
        private final TextView discountShadow;
        private final View discountFrame;
        private final TextView smallDiscount;
        private final TextView smallDiscountShadow;
        private final View smallDiscountFrame;
        private final View offerFlag;
        private final View eventFlag;

        private final DiscountConfigurator discountConfigurator;

        public MemberCellModel(boolean luxury) {
            this.luxury = luxury;
            // The luxury flag chooses which context inflates the row, and that context's theme
            // decides the row's styling.
            itemView = LayoutInflater.from(luxury ? luxuryContext : context).inflate(R.layout.view_member_menu_item, null, false);
            itemView.setTag(this);

            image = (ImageView) itemView.findViewById(R.id.iconImageView);
            name = (TextView) itemView.findViewById(R.id.nameTextView);
            discount = (TextView) itemView.findViewById(R.id.discountTextView);
            discountShadow = (TextView) itemView.findViewById(R.id.discountShadowTextView);
            discountFrame = itemView.findViewById(R.id.discountFrame);
            smallDiscount = (TextView) itemView.findViewById(R.id.smallDiscountTextView);
            smallDiscountShadow = (TextView) itemView.findViewById(R.id.smallDiscountShadowTextView);
            smallDiscountFrame = itemView.findViewById(R.id.smallDiscountFrame);
            offerFlag = itemView.findViewById(R.id.offerFlagView);
            eventFlag = itemView.findViewById(R.id.eventFlagView);

            // The configurator receives both the regular and the small discount views, and
            // setMember drives it once per bound member.
            discountConfigurator = new DiscountConfigurator(uiAttributesFactory, discount, discountShadow, discountFrame,
                    smallDiscount, smallDiscountShadow, smallDiscountFrame);

            setupFonts();
        }

        public boolean isLuxury() {
            return luxury;
        }

        public View getItemView() {
            return itemView;
        }

        public void setMember(Member member) {
            Optional<Bitmap> imageOrNone = getImageForMember(member);
            // For a member with no bitmap this sets null, which clears a recycled row so the
            // previous member's picture is not left behind.
            image.setImageBitmap(imageOrNone.orNull());

            name.setText(member.getName());

            discountConfigurator.configureDiscountForMember(member);

            // Both flags are set on every bind, to visible or gone, because the row may be
            // recycled from a member with different flags.
            int flagVisibility = member.hasOffers() ? View.VISIBLE : View.GONE;
            offerFlag.setVisibility(flagVisibility);

            flagVisibility = member.hasEvents() ? View.VISIBLE : View.GONE;
            eventFlag.setVisibility(flagVisibility);
        }

        private void setupFonts() {
            name.setTypeface(boldFont);

            // The gradient is applied through the text paint's shader, so the discount text is
            // painted with the bitmap rather than a flat colour; the shadow views keep plain text.
            discount.getPaint().setShader(textGradientShader);
            discount.setTypeface(europeBoldFont);
            discountShadow.setTypeface(europeBoldFont);

            smallDiscount.getPaint().setShader(textGradientShader);
            smallDiscount.setTypeface(europeBoldFont);
            smallDiscountShadow.setTypeface(europeBoldFont);
        }
    };
}
