/*
 * Presents leaf and composite categories, stored in two ORMLite tables, as a single category
 * store. Lookups try the leaf table first and then the composite one, and deletes go to the table
 * that matches the object's class. List queries run the same city-and-type query on both tables
 * and concatenate the results. createCategoriesQuery builds that shared base: a join to the city
 * with the given id, ascending orderno, and type equal to the given type, ending in a Where that
 * callers extend with and().
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.City;
import com.zalsanix.model.category.Category;
import com.zalsanix.model.category.CompositeCategory;
import com.zalsanix.model.category.LeafCategory;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class CategoryDao {
	private final DatabaseHelper dbHelper;
	private final RuntimeExceptionDao<LeafCategory, Integer> leafCategoryDao;
	private final RuntimeExceptionDao<CompositeCategory, Integer> compositeCategoryDao;

	public CategoryDao(DatabaseHelper dbHelper, RuntimeExceptionDao<LeafCategory, Integer> leafCategoryDao, RuntimeExceptionDao<CompositeCategory, Integer> compositeCategoryDao) {
		this.dbHelper = dbHelper;
		this.leafCategoryDao = leafCategoryDao;
		this.compositeCategoryDao = compositeCategoryDao;
	}

	public boolean idExists(Integer id) {
		// Short-circuits, so the composite table is checked only when no leaf has this id.
		return leafCategoryDao.idExists(id) || compositeCategoryDao.idExists(id);
	}

	public Category queryForId(Integer categoryId) {
		// If both tables hold the same id, the leaf row is returned; null comes back only when
		// neither has it.
		Category category = leafCategoryDao.queryForId(categoryId);
		if (category == null) {
			category = compositeCategoryDao.queryForId(categoryId);
		}

		return category;
	}

	public void delete(Category category) {
		// Any category that is not a LeafCategory is deleted from the composite table by its id.
		if (category instanceof LeafCategory) {
			leafCategoryDao.deleteById(category.getId());
		} else {
			compositeCategoryDao.deleteById(category.getId());
		}
	}

	public Iterable<Category> getRootCategories(int cityId, Category.Type type) throws SQLException {
		// Only leaf categories are filtered to those without a parent; every composite of this
		// city and type counts as a root.
		List<LeafCategory> leafCategories = createCategoriesQuery(cityId, type, leafCategoryDao).and().isNull("parent").query();
		List<CompositeCategory> compositeCategories = createCategoriesQuery(cityId, type, compositeCategoryDao).query();

		//noinspection unchecked
		return Iterables.concat(leafCategories, compositeCategories);
	}

	/**
	 * Returns leaves first, then composites; the orderno ordering holds within each group, not
	 * across the combined result.
	 */
	public Iterable<Category> getCategories(int cityId, Category.Type type, List<Integer> categoryIdsToInclude) throws SQLException {
		//noinspection unchecked
		return Iterables.concat(getCategories(cityId, type, categoryIdsToInclude, leafCategoryDao),
								getCategories(cityId, type, categoryIdsToInclude, compositeCategoryDao));
	}

	public Iterable<Category> getAllCategoriesOfCity(int cityId, Category.Type type, Iterable<Integer> categoryIdsToExclude) throws SQLException {
		//noinspection unchecked
		return Iterables.concat(getAllCategoriesOfCity(cityId, type, categoryIdsToExclude, leafCategoryDao),
								getAllCategoriesOfCity(cityId, type, categoryIdsToExclude, compositeCategoryDao));
	}

	private <T extends Category> List<T> getCategories(int cityId, Category.Type type, List<Integer> categoryIdsToInclude, RuntimeExceptionDao<T, Integer> dao) throws SQLException {
		// The IN list narrows the base query: with ids 3 and 7, only categories 3 and 7 of this
		// city and type are returned, if they exist.
		return createCategoriesQuery(cityId, type, dao).and().in("id", categoryIdsToInclude).query();
	}

	private <T extends Category> Iterable<T> getAllCategoriesOfCity(int cityId, Category.Type type, Iterable<Integer> categoryIdsToExclude, RuntimeExceptionDao<T, Integer> dao) throws SQLException {
		// NOT IN drops the excluded ids; every other category of this city and type is returned.
		return createCategoriesQuery(cityId, type, dao).and().notIn("id", categoryIdsToExclude).query();
	}

	private <T extends Category> Where<T, Integer> createCategoriesQuery(int cityId, Category.Type type, RuntimeExceptionDao<T, Integer> dao) throws SQLException {
		QueryBuilder<City, Integer> cityQueryBuilder = dbHelper.getCityDao().queryBuilder();
		cityQueryBuilder.where().idEq(cityId);
		// orderBy is set on the builder before where(), so the returned Where still queries in
		// ascending orderno. The type condition is the first clause, and callers add theirs after
		// and().
		return dao.queryBuilder().join(cityQueryBuilder).orderBy("orderno", true).where().eq("type", type);
	}
}
