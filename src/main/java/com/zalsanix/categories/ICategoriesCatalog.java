/*
 * Lets callers ask a catalog to open its only category directly.
 */
package com.zalsanix.categories;

public interface ICategoriesCatalog {
	public void openCategoryIfSingle();
}
