/*
 * Helpers for category lists: a comparator by order number, builders for the synthetic "all
 * members" and "all offers" leaf categories, and id collection. The synthetic categories take
 * their names and PNG icons from app resources.
 */
package com.zalsanix.persistence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalsanix.R;
import com.zalsanix.model.Image;
import com.zalsanix.model.category.Category;
import com.zalsanix.model.category.CompositeCategory;
import com.zalsanix.model.category.LeafCategory;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class CategoriesUtils {

  public static final Comparator<Category> CATEGORIES_ORDERING_COMPARATOR = new Comparator<Category>() {
    @Override
    public int compare(Category c1, Category c2) {
      // Sorts ascending by orderno; equal numbers compare as 0, so a stable sort keeps their input
      // order.
      return new Integer(c1.getOrderno()).compareTo(c2.getOrderno());
    }
  };

  public static LeafCategory createAllMembersCategory(int cityId, Context context) {
    final LeafCategory category = new LeafCategory();
    category.setId(Category.ALL_MEMBERS_CATEGORY_ID);
    category.setName(context.getString(R.string.all_members_category_name));
    // The icon image reuses the category id as its own id.
    Image image = createImage(Category.ALL_MEMBERS_CATEGORY_ID, R.drawable.all_members_category_icon, context);
    category.setThumbnailImage(image);
    return category;
  }

  public static LeafCategory createAllOffersCategory(int cityId, Context context) {
    final LeafCategory category = new LeafCategory();
    category.setId(Category.ALL_OFFERS_CATEGORY_ID);
    category.setName(context.getString(R.string.all_offers_category_name));
    Image image = createImage(Category.ALL_OFFERS_CATEGORY_ID, R.drawable.all_offers_category_icon, context);
    category.setThumbnailImage(image);
    return category;
  }

  /**
   * Decodes the drawable into a Bitmap and re-encodes it as PNG bytes, so the image carries inline
   * data that matches its "image/png" content type; PNG is lossless, so the quality value of 100
   * has no effect.
   */
  private static Image createImage(int id, int iconId, Context context) {
    final Image image = new Image();
    image.setId(id);
    image.setContentType("image/png");
    Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconId);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
    image.setData(stream.toByteArray());
    return image;
  }

  /**
   * Returns the ids of the leaf subcategories of each composite first, then the ids of every given
   * category, including the composites themselves. Example: composite 10 with leaves 11 and 12,
   * plus leaf 20, gives [11, 12, 10, 20]. Duplicates are kept, and categories is iterated twice,
   * so it must be re-iterable.
   */
  public static List<Integer> collectCategoriesIds(Iterable<? extends Category> categories) {
    final Function<? super Category, Integer> categoryToIdFunction = new Function<Category, Integer>() {
      @Override
      public Integer apply(Category category) {
        return category.getId();
      }
    };
    return FluentIterable
        .from(categories)
        .filter(Predicates.instanceOf(CompositeCategory.class))
        .transformAndConcat(new Function<Category, Iterable<Integer>>() {
          @Override
          public Iterable<Integer> apply(Category input) {
            final Collection<LeafCategory> subcategories = ((CompositeCategory) input).getSubcategories();
            return Iterables.transform(subcategories, categoryToIdFunction);
          }
        })
        .append(Iterables.transform(categories, categoryToIdFunction))
        .toList();
  }
}
