/*
 * Adapts the shared category loader to member categories. It fixes the category type to MEMBER and
 * supplies two hooks: one deletes a city's member categories except the ids to keep, and one adds
 * a single generated 'all members' category.
 */
package com.zalsanix.persistence.ws.members;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.CategoriesUtils;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.AbstractCategoriesLoadingTask;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MembersCategoriesLoadingTask extends AbstractCategoriesLoadingTask {

	private static final String TAG = "MembersCategoriesLoadingTask";
	
	public MembersCategoriesLoadingTask(Context context, DatabaseHelper dbHelper, int cityId, 
			Optional<List<Integer>> categoryIds) {
		super(context, dbHelper, cityId, categoryIds, Category.Type.MEMBER, TAG);
	}

	@Override
	protected void deleteAllCategoriesFromCity(int cityId,
			Iterable<Integer> categoriesIdsToKeep) {
		// The whole deletion is delegated to the combined DAO, which receives the ids to keep
		// unchanged.
		this.getDbHelper().getCombinedDao().deleteAllMembersCategoriesFromCity(cityId, categoriesIdsToKeep);

	}

	@Override
	protected List<Category> createAdditionalCategories(int cityId) {
		// The list returned holds only this one category and cannot be modified.
		Category category = CategoriesUtils.createAllMembersCategory(cityId, getContext());
		Log.d(loggingTag, "'all members' category was created");
		return ImmutableList.of(category);
	}
}
